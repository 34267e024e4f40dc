/*
 * Draws a weekly course grid from the classSchedule table and sends the menu to login, timetable
 * import, exam lookup, score query and settings. onCreate builds the period labels and seven empty
 * day columns, reads the saved week, transparency and background, and then draws the grid. After
 * that, every change to the week label's text redraws the grid through a TextWatcher. Import and
 * score query both read the saved session file first, and when it is missing they open
 * LoginActivity instead of starting any work. The network calls run in AsyncTasks whose
 * onPostExecute, on the UI thread, either redraws or shows the result, or shows a toast on
 * failure.
 */
package com.fendabex.GlutCT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendabex.GlutCT.config.Constants;
import com.fendabex.GlutCT.net.CourseDatabaseHelper;
import com.fendabex.GlutCT.net.FileUtil;
import com.fendabex.GlutCT.net.ScheduleParser;
import com.fendabex.GlutCT.ui.CourseDetailDialog;
import com.fendabex.GlutCT.ui.RoundCornerTextView;
import com.fendabex.GlutCT.ui.WeekChooserDialog;

import java.io.File;

import okhttp3.FormBody;

/**
 * 主界面, 按周显示课程表
 */
public class MainActivity extends AppCompatActivity {

    /**
     * 应用上下文
     */
    private static Context appContext;

    //一天的节数: 上午 1-4, 中午 5-6, 下午和晚上 7 以后
    private static final int PERIODS = 14;
    /**
     * A cell's colour is picked from this list by the hash of its course name, so one course keeps
     * the same colour in every slot and every week.
     */
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF6D4C41};

    private Context context;
    private SharedPreferences preferences;
    private TextView weekLabel;
    private LinearLayout timetable;
    private FrameLayout[] dayColumns = new FrameLayout[7];
    /**
     * Pixel height of one period row, shared by the period labels and the course cells so that the
     * two line up.
     */
    private int cellHeight;
    /**
     * Alpha given to every cell; it is read in loadSettings.
     */
    private int alpha;

    /**
     * Application context set in onCreate; it stays null until the first MainActivity has been
     * created.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        context = this;
        // Stored before any view is built, so code that reads Constants.screenWidth after this
        // point sees the display width in pixels.
        Constants.screenWidth = getResources().getDisplayMetrics().widthPixels;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The order matters: initViews creates the label and the columns that loadSettings and
        // showTimetable use.
        initViews();
        loadSettings();
        // loadSettings sets the label text, which already fires the watcher and draws once before
        // alpha has been read; this call draws again with the loaded alpha.
        showTimetable();
    }

    private void initViews() {
        weekLabel = findViewById(R.id.week_label);
        timetable = findViewById(R.id.timetable);
        // 56 dp converted to pixels: at density 2 a row is 112 px, so the 14 rows make each day
        // column 1568 px tall.
        cellHeight = (int) (56 * getResources().getDisplayMetrics().density);

        LinearLayout periodColumn = findViewById(R.id.period_column);
        for (int i = 1; i <= PERIODS; ++i) {
            TextView period = new TextView(context);
            // Rows 1-4 keep their own number, rows 5 and 6 are labelled as noon 1 and 2, and later
            // rows count on from 5, so row 7 shows 5 and row 14 shows 12.
            period.setText(i <= 4 ? "" + i : (i <= 6 ? "午" + (i - 4) : "" + (i - 2)));
            period.setGravity(Gravity.CENTER);
            periodColumn.addView(period, ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
        }
        for (int i = 0; i < dayColumns.length; ++i) {
            dayColumns[i] = new FrameLayout(context);
            // Width 0 with weight 1 gives each day an equal share of the width, and the fixed
            // 14-row height lets cells be placed by top margin alone.
            timetable.addView(dayColumns[i], new LinearLayout.LayoutParams(0, cellHeight * PERIODS, 1));
        }

        //点击周数切换要显示的周
        weekLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeekChooserDialog weekDialog = new WeekChooserDialog(context, weekLabel);
                // The dialog writes the chosen week into weekLabel, and the watcher below turns
                // that change into a redraw.
                weekDialog.showWeekPicker(false);
                weekDialog.show();
            }
        });
        weekLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text change, whether from the week dialog or from loadSettings, redraws the
                // grid for the week now in the label.
                showTimetable();
            }
        });
    }

    /**
     * 读取当前周, 透明度和背景图设置
     */
    private void loadSettings() {
        // With no first-week timestamp saved the label starts at week 1; the trailing spaces are
        // stripped again when showTimetable parses it.
        int week = preferences.contains("firstweek_timestamp") ? WeekChooserDialog.currentWeek(preferences) : 1;
        weekLabel.setText("第 " + week + " 周   ");
        try {
            // A missing, empty or non-numeric value throws, and the alpha falls back to 255.
            alpha = Integer.parseInt(preferences.getString("transparency", ""));
        } catch (NumberFormatException e) {
            alpha = 255;
        }
        // The background image is shown only if it exists in the app's files directory.
        File background = new File(getFilesDir(), "background.jpg");
        if (background.exists()) {
            ((ImageView) findViewById(R.id.background)).setImageBitmap(BitmapFactory.decodeFile(background.getPath()));
        }
    }

    /**
     * 画出显示的那一周的课程表, 每个时间段一个格子
     */
    private void showTimetable() {
        // The label is parsed back to a number by removing 第, 周 and spaces, so "第 9 周   " gives 9;
        // any other character in the label makes parseInt throw.
        final int week = Integer.parseInt(weekLabel.getText().toString().replaceAll("[第周 ]", ""));
        // Old cells are removed first; otherwise the cells of several weeks would stack up in the
        // same columns.
        for (FrameLayout column : dayColumns) {
            column.removeAllViews();
        }
        SQLiteDatabase db = new CourseDatabaseHelper(context).getReadableDatabase();
        // A row counts when the week lies within its start-end week range and its week_type is 'A'
        // or matches the week's parity: week 9 asks for 'S' and week 10 asks for 'D'. Rows with an
        // empty classroom are left out, and GROUP BY leaves a single cell for each weekday and
        // period span.
        Cursor cursor = db.rawQuery("SELECT weekday, start_time, end_time, course, classroom FROM classSchedule WHERE start_week <= ? AND end_week >= ? AND classroom != '' AND (week_type = 'A' OR week_type = ?) GROUP BY weekday, start_time, end_time",
                new String[]{"" + week, "" + week, (week % 2 == 0) ? "D" : "S"});
        while (cursor.moveToNext()) {
            final int weekday = cursor.getInt(0);
            final int start = cursor.getInt(1);
            final int end = cursor.getInt(2);
            String course = cursor.getString(3);
            RoundCornerTextView cell = new RoundCornerTextView(context);
            cell.setText(course + "@" + cursor.getString(4));
            cell.setTextColor(Color.WHITE);
            cell.setPadding(6, 6, 6, 6);
            // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
            // and 2147483643 % 7 is 4.
            cell.setBackgroundColor(COLORS[(course.hashCode() & 0x7fffffff) % COLORS.length]);
            cell.setAlpha(alpha);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets the slot and the week, not the course text shown on the
                    // cell.
                    CourseDetailDialog detailDialog = new CourseDetailDialog(context, start, end, weekday, week);
                    detailDialog.showCourses();
                    detailDialog.show();
                }
            });
            // A course over periods 5-6 with 112 px rows is 224 px tall and starts 448 px below
            // the column top; weekday is the 0-based column index.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (end - start + 1) * cellHeight);
            params.topMargin = (start - 1) * cellHeight;
            dayColumns[weekday].addView(cell, params);
        }
        // The cursor and the database are closed after each draw, and the next draw opens a new
        // helper.
        cursor.close();
        db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only these five items are handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_login:
                startActivity(new Intent(this, LoginActivity.class));
                return true;
            case R.id.menu_import:
                importTimetable();
                return true;
            case R.id.menu_exam:
                startActivity(new Intent(this, GetExaminationLocationActivity.class));
                return true;
            case R.id.menu_score:
                queryScores();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 读取已保存的Session, 没有就先去登陆
     */
    private String loadSession() {
        // The whole text of the session file is the cookie passed to ScheduleParser.
        if (FileUtil.fileExists(this, "Session.json")) {
            return FileUtil.readFile(this, "Session.json");
        }
        Toast.makeText(this, "那个，先登陆一下教务吧", Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, LoginActivity.class));
        // Callers stop when they get null; LoginActivity has already been started by then.
        return null;
    }

    /**
     * 从教务导入本学期课表
     */
    private void importTimetable() {
        final String sessionCookie = loadSession();
        if (sessionCookie == null) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                //学期和学年留空, 教务给出当前学期
                ScheduleParser.fetchCourseTable("", "", sessionCookie);
                // The success flag comes from importSchedule alone, and onPostExecute redraws only
                // when that flag is true.
                return ScheduleParser.importSchedule(context);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On failure the toast is shown and the grid is left as it was.
                if (!success) {
                    Toast.makeText(context, "那个,课表没导入成功,看看网络或者重新登陆下教务", Toast.LENGTH_LONG).show();
                    return;
                }
                // The redraw reads the newly imported rows for the week now in the label.
                showTimetable();
                Toast.makeText(context, "课表导入完成", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * 查询全部学期的成绩
     */
    private void queryScores() {
        final String sessionCookie = loadSession();
        if (sessionCookie == null) {
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The form carries an empty year and an empty term; the returned string is table
                // rows, or empty when nothing came back.
                return ScheduleParser.fetchScoreTable(new FormBody.Builder().add("year", "").add("term", "").build(), sessionCookie);
            }

            @Override
            protected void onPostExecute(String scoreTable) {
                // An empty string is the failure case, for example when the session is no longer
                // accepted.
                if (scoreTable.equals("")) {
                    Toast.makeText(context, "那个,没查到成绩,重新登陆下教务试试", Toast.LENGTH_LONG).show();
                    return;
                }
                WebView webView = new WebView(context);
                // The rows are wrapped in a bordered table and loaded with no base URL.
                webView.loadDataWithBaseURL(null, "<table border=\"1\" cellpadding=\"4\">" + scoreTable + "</table>", "text/html", "utf-8", null);
                new AlertDialog.Builder(context).setTitle("成绩").setView(webView).setPositiveButton("确定", null).show();
            }
        }.execute();
    }
}
