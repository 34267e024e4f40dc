/*
 * Logs the user into the academic system with student ID, password and captcha. loadCaptcha
 * fetches a captcha image asynchronously, keeps the first Set-Cookie value as cookie, and passes
 * the image bytes to handler, which draws them on the UI thread. attemptLogin validates the form
 * and starts LoginTask, which posts the credentials with that same cookie and blocks on a latch
 * until the network callback answers. On success the new session cookie is written to
 * Session.json, which GetExaminationLocationActivity reads, the remember-password preferences are
 * updated and the activity finishes. On failure a message is shown and a fresh captcha is loaded.
 */
package com.fendabex.GlutCT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fendabex.GlutCT.config.Constants;
import com.fendabex.GlutCT.net.FileUtil;
import com.fendabex.GlutCT.net.HttpUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * 登陆界面,异步登陆
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * 应用上下文
     */
    private static Context appContext;


    //验证码图片缓冲 Handler
    public Handler handler;

    //保存 Session Cookie
    public String cookie;


    //保存密码
    private SharedPreferences preferences;
    /**
     * Obtained from preferences inside the login callback; it writes the remember_password,
     * student_id and password keys.
     */
    private SharedPreferences.Editor preferencesEditor;

    //登录任务
    private LoginTask loginTask = null;

    //UI 引用
    private AutoCompleteTextView studentCodeField;
    private EditText passwordField;
    private EditText verifyCodeField;
    private CheckBox rememberCheckBox;
    private ImageView captchaView;

    private View progressView;
    private View formView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        //初始化 View
        initViews();

        //获取上下文
        appContext = getApplicationContext();

        //点击登陆按钮
        Button signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Home-as-up is handled in onOptionsItemSelected, which maps it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 点击验证码图片刷新
        captchaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });


        // Saved values are restored only when remember_password is true; every successful login
        // rewrites all three keys.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //从系统中获取保存的密码
        if (preferences.getBoolean("remember_password", false)) {
            studentCodeField.setText(preferences.getString("student_id", ""));
            passwordField.setText(preferences.getString("password", ""));
            rememberCheckBox.setChecked(true);
        }

        //加载验证码
        loadCaptcha();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called before any listener is set, since those listeners and the restore code use these
     * fields.
     */
    private void initViews() {
        captchaView = findViewById(R.id.IV_verify_code);
        studentCodeField = findViewById(R.id.student_code);
        passwordField = findViewById(R.id.password);
        verifyCodeField = findViewById(R.id.verify_code);
        rememberCheckBox = findViewById(R.id.remember_password);

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * 尝试登陆表单指定的帐号
     * 错误提示将以取消登陆和字段焦点的形式显示
     */
    private void attemptLogin() {
        // Only one LoginTask runs at a time; loginTask is cleared again in onLoginResult or
        // onCancelled.
        if (loginTask != null) {
            return;
        }

        // 重设错误
        studentCodeField.setError(null);
        passwordField.setError(null);
        verifyCodeField.setError(null);

        String studentID = studentCodeField.getText().toString();
        String password = passwordField.getText().toString();
        String verifyCode = verifyCodeField.getText().toString();

        // Each failing check overwrites focusView, so focus lands on the last failing field in the
        // order password, student ID, captcha.
        boolean cancel = false;
        View focusView = null;

        // 检查密码是否有效
        if (!isPasswordValid(password)) {
            // An empty password fails this check too; the required-field error set just below then
            // replaces this message.
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // 检查是否为空
        // 检查密码
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        // 检查学号
        if (TextUtils.isEmpty(studentID)) {
            studentCodeField.setError(getString(R.string.error_field_required));
            focusView = studentCodeField;
            cancel = true;
        } else if (!isDigitsOnly(studentID)) {
            studentCodeField.setError(getString(R.string.error_invalid_email));
            focusView = studentCodeField;
            cancel = true;
        }

        // 检查验证码
        if (TextUtils.isEmpty(verifyCode)) {
            verifyCodeField.setError(getString(R.string.error_field_required));
            focusView = verifyCodeField;
            cancel = true;
        } else if (!isDigitsOnly(verifyCode)) {
            verifyCodeField.setError(getString(R.string.error_invalid_email));
            focusView = verifyCodeField;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // 有错误的情况下不会进行登录,而是让用户焦点对准错误的表单，并提示错误信息
            focusView.requestFocus();
        } else {
            showProgress(true);
            // Passes the cookie from the latest captcha response; it stays null until some captcha
            // response has arrived.
            loginTask = new LoginTask(studentID, password, verifyCode, cookie);
            loginTask.execute((Void) null);
        }

    }


    /**
     * 异步加载验证码
     */
    private void loadCaptcha() {
        // The reply carries both the captcha image and the session cookie that the login must
        // reuse.
        HttpUtil.getAsync(Constants.serverAddress + "/academic/getCaptcha.do", "", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Headers headers = response.headers();
                // The body is read fully into memory. The callback runs on an OkHttp thread, so
                // the bytes travel through handler before being drawn.
                byte[] returnedBytes = response.body().bytes();
                // Only the first Set-Cookie header is used, cut at its first semicolon:
                // "NAME=value; Path=/" becomes "NAME=value".
                List<String> cookies = headers.values("Set-Cookie");

                //提取所需的 Session ID
                cookie = cookies.get(0).substring(0, cookies.get(0).indexOf(";"));
                Log.d("LoginActivity", "onResponse: session cookie received");

                //线程通信
                Message message = handler.obtainMessage();
                message.obj = returnedBytes;
                // 1 is the only what code that handleMessage acts on.
                message.what = 1;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 判断完全由数字组成的字符串
     *
     * @param string 带检查的字符串
     * @return boolean
     */

    private boolean isDigitsOnly(String string) {
        // Null, empty and whitespace-only strings are rejected first, because ^[0-9]*$ alone would
        // accept an empty string; "12a" fails the regex.
        if (string == null || "".equals(string.trim())) {
            return false;
        }

        String regEx = "^[0-9]*$";
        return string.matches(regEx);
    }

    /**
     * 判断密码合法性
     *
     * @param password 输入的密码字符串
     * @return boolean
     */
    private boolean isPasswordValid(String password) {
        // Five characters pass and four fail; an empty string fails here and also the required
        // check in attemptLogin.
        return password.length() > 4;
    }

    /**
     * 显示加载模态窗口.动画部分
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Same fade swap as in the exam query screen: the form hides while the spinner shows,
            // and onAnimationEnd reapplies the final visibility.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 登陆异步任务
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The form values are captured when the task is created, so later edits do not change the
         * request.
         */
        private final String studentId;
        private final String password;
        private final String captcha;

        /**
         * Both flags are written on the OkHttp callback thread and read after the latch releases;
         * serverResponded chooses which failure toast onLoginResult shows.
         */
        private boolean loginSucceeded = false; //登陆验证结果
        private boolean serverResponded = false; //服务器返回 (用于判断服务是否可用)


        LoginTask(String studentID, String password, String verifyCode, String cookie) {
            this.studentId = studentID;
            this.password = password;
            this.captcha = verifyCode;
            LoginActivity.this.cookie = cookie; //保存Cookie
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Released once by either callback branch, which turns the asynchronous post into a
            // blocking call inside doInBackground.
            final CountDownLatch answered = new CountDownLatch(1);

            // Sends the three form fields with the captcha session cookie followed by an extra x=1
            // pair.
            HttpUtil.postAsync(Constants.serverAddress + "/academic/j_acegi_security_check",
                    new FormBody.Builder()
                            .add("j_username", studentId)
                            .add("j_password", password)
                            .add("j_captcha", captcha)
                            .build(),
                    cookie + ";" + "x=1;",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Network failure leaves both flags false, so onLoginResult shows the
                            // connection message.
                            loginSucceeded = false;
                            serverResponded = false;
                            //网络错误 断网或者服务器繁忙时抛出
                            e.printStackTrace();
                            answered.countDown();
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Any HTTP answer counts as the server responding, whatever its
                            // status, so a later failure is reported as wrong credentials.
                            serverResponded = true;
                            Headers headers = response.headers();
                            List<String> locations = headers.values("Location");

                            //检查登录是否成功
                            if (locations.size() > 0) {
                                // A Location header without "error" counts as accepted; with no
                                // Location header, loginSucceeded keeps its initial false.
                                loginSucceeded = !locations.get(0).contains("error");
                            }


                            List<String> cookies = headers.values("Set-Cookie");

                            // Success also needs a Set-Cookie header; a good redirect without one
                            // falls into the else branch and fails.
                            if ((cookies.size() > 0) && loginSucceeded) {
                                String cookie = cookies.get(0);
                                //提取所需的 Session ID
                                cookie = cookie.substring(0, cookie.indexOf(";"));

                                // Session.json is the file GetExaminationLocationActivity checks
                                // before querying; the same trimmed cookie also replaces the
                                // activity's field.
                                FileUtil.writeFile(LoginActivity.this, "Session.json", cookie);
                                LoginActivity.this.cookie = cookie;


                                //设置密码保存
                                preferencesEditor = preferences.edit();
                                // Unchecking the box turns the flag off and blanks the stored ID
                                // and password, so onCreate restores nothing next time.
                                if (rememberCheckBox.isChecked()) {
                                    preferencesEditor.putBoolean("remember_password", true);
                                    preferencesEditor.putString("student_id", studentCodeField.getText().toString());
                                    preferencesEditor.putString("password", passwordField.getText().toString());
                                } else {
                                    preferencesEditor.putBoolean("remember_password", false);
                                    preferencesEditor.putString("student_id", "");
                                    preferencesEditor.putString("password", "");
                                }
                                // apply commits to memory at once and writes to disk in the
                                // background.
                                preferencesEditor.apply();

                                loginSucceeded = true;
                            } else {
                                loginSucceeded = false;
                            }
                            // The response is closed before countDown, so doInBackground resumes
                            // only after this callback is done with it.
                            response.close();
                            answered.countDown();
                        }
                    }
            );

            // If the wait is interrupted, the method returns whatever loginSucceeded holds at that
            // moment, which is false unless the callback has already set it.
            try {
                // 等待异步请求返回
                answered.await();
            } catch (InterruptedException e) {
                //中断
                e.printStackTrace();
            }

            // 最终检查(等待异步任务完成之后)
            return loginSucceeded;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread with the value returned by doInBackground.
            onLoginResult(success);
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            showProgress(false);
        }

        protected void onLoginResult(final Boolean success) {
            loginTask = null;
            showProgress(false);
            // finish closes the login screen and returns to whichever activity opened it.
            if (success) {
                finish(); //结束
            } else {
                // serverResponded tells an unreachable server apart from a rejected login.
                if (!serverResponded) {
                    //无法访问教务
                    Toast.makeText(LoginActivity.this, "教务系统连接失败,如果不是网络问题就是教务炸了", Toast.LENGTH_LONG).show();

                } else {
                    //学号密码/验证码 验证失败
                    Toast.makeText(LoginActivity.this, "验证错误,请检查学号密码或者验证码是否填写正确", Toast.LENGTH_LONG).show();
                }

                // A new captcha is fetched after every failure, which also replaces cookie with a
                // fresh session for the next attempt.
                loadCaptcha(); //刷新验证码
            }
        }
    }

    //线程通信
    {
        // Created in an instance initializer, so it exists before onCreate calls loadCaptcha. The
        // no-argument Handler binds to the looper of the thread that constructs the activity, the
        // main thread, so handleMessage may set the image.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    byte[] captchaBytes = (byte[]) msg.obj;
                    // decodeByteArray returns null for bytes it cannot decode, and
                    // setImageBitmap(null) then leaves the view empty.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.length);
                    captchaView.setImageBitmap(bitmap);
                }
            }
        };

    }
}
