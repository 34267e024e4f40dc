/*
 * Lets a logged-in user look up exam rooms. The query button starts QueryLocationTask with the
 * session cookie saved in Session.json, or sends the user to LoginActivity when that file is
 * absent. The task fetches the exam table as HTML through ScheduleParser and scans it with a
 * regex. It builds one coloured card per exam row and posts each card to locationList on the UI
 * thread. queryTask is the shared guard: it is non-null while a query runs, which blocks a second
 * click, and showResult or onCancelled resets it; showProgress swaps the form for a spinner
 * meanwhile.
 */
package com.fendabex.GlutCT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendabex.GlutCT.net.FileUtil;
import com.fendabex.GlutCT.net.ScheduleParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 考试地点查询
 */
public class GetExaminationLocationActivity extends AppCompatActivity {

    /**
     * showProgress swaps formView and progressView so that only one of them ends up visible.
     */
    private View formView;
    private View progressView;

    /**
     * Non-null only while a query runs; queryExamLocation returns early in that case, so at most
     * one task runs at a time.
     */
    private QueryLocationTask queryTask = null;

    /**
     * Receives one card per exam and is cleared at the start of every non-empty fetch.
     */
    private LinearLayout locationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_examination_location);

        // Must run after setContentView, because findViewById searches the inflated layout.
        initViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button queryButton = findViewById(R.id.query_exam_location);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryExamLocation();
            }
        });

    }

    private void initViews() {
        formView = findViewById(R.id.query_form);
        progressView = findViewById(R.id.query_progress);
        locationList = findViewById(R.id.location_list);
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
     * 查询各科考试任务
     */
    private void queryExamLocation() {
        if (queryTask != null) {
            return;
        }

        // Stays empty unless Session.json exists; otherwise cancel sends the user to login instead
        // of querying.
        String sessionCookie = "";
        boolean cancel = false;
        //加载已保存的Session
        if (FileUtil.fileExists(this, "Session.json")) {
            sessionCookie = FileUtil.readFile(this, "Session.json");
        } else {
            cancel = true;
        }


        if (cancel) {
            Toast.makeText(this, "那个，先登陆一下教务吧", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            // The spinner is shown before execute so the form stays hidden while the task runs;
            // showResult or onCancelled hides the spinner again.
            showProgress(true);
            queryTask = new QueryLocationTask(sessionCookie);
            queryTask.execute((Void) null);
        }

    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again in onAnimationEnd, so each view ends in the
            // state that matches show after the alpha fade.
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

    public class QueryLocationTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The cookie read from Session.json, handed unchanged to ScheduleParser.fetchExamTable.
         */
        private final String sessionCookie;


        QueryLocationTask(String sessionCookie) {
            this.sessionCookie = sessionCookie;
        }


        @Override
        protected Boolean doInBackground(Void... args) {
            // Runs on the AsyncTask worker thread. An empty string is the only result treated as
            // failure, so a page with zero matching rows still returns true and leaves an empty
            // list.
            String content = ScheduleParser.fetchExamTable(sessionCookie);
            boolean flag = false;

            if (content.equals("")) {
                flag = false;
            } else {
                //倒腾所有的考试信息
                runOnUiThread(locationList::removeAllViews);
                // Matches one table row. Group 1 is a digit run used only in the log, 2 the course
                // name, 3 the exam time, 4 the location and 5 the seat. The commented-out empty
                // cell between groups 4 and 5 must appear literally. DOTALL lets .*? cross line
                // breaks inside a cell, and the removeAllViews posted above runs before any card
                // is added.
                Pattern regEx = Pattern
                        .compile("class=\"infolist_common\"><td>(\\d+?)</td><td>(.*?)</td><td>(.*?)</td><td>(.*?)</td><!--<td></td>--><td>(.*?)</td>",
                                Pattern.DOTALL);
                Matcher r = regEx.matcher(content);

                // Each find moves to the next row, so cards are added in page order.
                while (r.find()) {
                    //设置控件
                    LinearLayout ll = new LinearLayout(GetExaminationLocationActivity.this);
                    TextView tvCourseName;
                    TextView tvDateTime;
                    TextView tvLocation;
                    TextView tvSeat;
                    tvCourseName = new TextView(GetExaminationLocationActivity.this);
                    tvDateTime = new TextView(GetExaminationLocationActivity.this);
                    tvLocation = new TextView(GetExaminationLocationActivity.this);
                    tvSeat = new TextView(GetExaminationLocationActivity.this);
                    ll.setOrientation(LinearLayout.VERTICAL);

                    tvCourseName.setText(r.group(2));
                    String examTime = r.group(3);
                    // Reassigning regEx does not affect r, because a Matcher keeps the Pattern it
                    // was created from.
                    regEx = Pattern
                            .compile("(\\d{4}-\\d{1,2}-\\d{1,2})(\\d{2}:\\d{2}--\\d{2}:\\d{2})",
                                    Pattern.DOTALL);
                    Matcher r_sub = regEx.matcher(examTime);
                    // Splits a date glued to its time range by inserting a space. For a day
                    // written "-5" followed by "09:00--11:00", the greedy \d{1,2} first takes
                    // "50", then backtracks to "5" so the time group can match "09:00--11:00".
                    // Without a match the raw cell text is shown.
                    tvDateTime.setText(r_sub.find() ? r_sub.group(1) + " " + r_sub.group(2) : examTime);
                    // Only &nbsp; entities are stripped from the location; other HTML entities
                    // pass through as they are.
                    tvLocation.setText(r.group(4).replaceAll("&nbsp;", ""));
                    tvSeat.setText(r.group(5));
                    //这里是重新设定字号
                    tvCourseName.setTextSize(25.0f);
                    tvDateTime.setTextSize(15.0f);
                    tvLocation.setTextSize(15.0f);
                    tvSeat.setTextSize(15.0f);


                    // One LayoutParams instance is shared by the card and its four TextViews: full
                    // width, wrapped height, and a 20-pixel top margin above each line and each
                    // card.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 20, 0, 0);

                    ll.setLayoutParams(params);
                    tvCourseName.setLayoutParams(params);
                    tvDateTime.setLayoutParams(params);
                    tvLocation.setLayoutParams(params);
                    tvSeat.setLayoutParams(params);
                    //这里是设置背景颜色
                    ll.setBackgroundColor(Color.parseColor("#00C2EB"));
                    // Padding is in pixels, not dp.
                    ll.setPadding(8, 8, 8, 8);
                    ll.addView(tvCourseName);
                    ll.addView(tvDateTime);
                    ll.addView(tvLocation);
                    ll.addView(tvSeat);
                    // The views are built on the worker thread and attached through runOnUiThread,
                    // queued after the earlier removeAllViews.
                    runOnUiThread(() -> locationList.addView(ll));


                    Log.d("QueryScoreActivity", "doInBackground: " + r.group(1) + "----" + r.group(2) + "----" + r.group(3) + "----" + r.group(4).replaceAll("&nbsp;", "") + "----" +  r.group(5));

                }
                flag = true;
            }
            return flag;
        }

            @Override
            protected void onPostExecute(final Boolean success) {
                // onPostExecute runs on the UI thread, so showResult may change views and show a
                // toast.
                showResult(success);
            }

            @Override
            protected void onCancelled() {
                // Clearing queryTask lets the query button start a new task.
                queryTask = null;
                showProgress(false);
            }

            protected void showResult(final Boolean success) {
                queryTask = null;
                showProgress(false);
                // Because doInBackground fails only on an empty fetch, this toast never appears
                // when the page simply lists no exams.
                if (!success) {
                    Toast.makeText(GetExaminationLocationActivity.this, "那个,没查到考试地点,看看是不是最近没有考试或者重新登陆下教务", Toast.LENGTH_LONG).show();

                }
            }
    }
}
