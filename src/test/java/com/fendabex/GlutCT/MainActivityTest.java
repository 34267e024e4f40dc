/*
 * Robolectric tests for MainActivity, driven through its menu, week label and cells, against the
 * local AcademicServer with its fixed timetable, score and session answers. Most tests log in and
 * import first, then read the grid back through cells, which turns each cell's top margin and
 * height into a period span using the row height. The settings tests go through SettingsActivity
 * and then launch MainActivity again, because the week, transparency and background are only read
 * when it is created. The alpha applied to a cell is checked by reading a private field of
 * RoundCornerTextView through reflection.
 */
package com.fendabex.GlutCT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendabex.GlutCT.net.CourseDatabaseHelper;
import com.fendabex.GlutCT.net.FileUtil;
import com.fendabex.GlutCT.ui.RoundCornerTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        main = TestSupport.launch();
    }

    private TextView weekLabel() {
        return main.findViewById(R.id.week_label);
    }

    /** The cells of the timetable, each as "weekday start-end text". */
    private static List<String> cells(Activity activity) {
        ViewGroup timetable = activity.findViewById(R.id.timetable);
        // The row height is taken from the first period label, the first child of the timetable's
        // first child, which has the same cellHeight the cells use.
        int height = ((ViewGroup) timetable.getChildAt(0)).getChildAt(0).getLayoutParams().height;
        List<String> cells = new ArrayList<>();
        for (int day = 0; day < 7; ++day) {
            // Day column day is child day+1, because child 0 of the timetable holds the period
            // labels.
            ViewGroup column = (ViewGroup) timetable.getChildAt(day + 1);
            for (int i = 0; i < column.getChildCount(); ++i) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) column.getChildAt(i).getLayoutParams();
                cells.add(day + " " + (params.topMargin / height + 1) + "-" + ((params.topMargin + params.height) / height)
                        + " " + ((TextView) column.getChildAt(i)).getText());
            }
        }
        return cells;
    }

    private RoundCornerTextView cell(int day) {
        // Returns the first cell drawn in that day's column.
        return (RoundCornerTextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.timetable)).getChildAt(day + 1)).getChildAt(0);
    }

    private void importTimetable() throws Exception {
        TestSupport.login(main);
        shadowOf(main).clickMenuItem(R.id.menu_import);
        // The success toast appears only after onPostExecute has redrawn, so the cells are in
        // place when this returns.
        TestSupport.waitFor(() -> "课表导入完成".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void launcherOpensWithActionBarMenuAndWeekOne() throws Exception {
        assertTrue(main.getSupportActionBar().isShowing());
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The menu is inflated after launch, so the test waits until all five items are there.
        TestSupport.waitFor(() -> bar.getMenu().size() == 5);
        // With no first-week timestamp saved, the label starts at week 1.
        assertEquals("第 1 周   ", weekLabel().getText().toString());
    }

    @Test
    public void importAndScoresWithoutSessionAskForLogin() {
        // Both items go through loadSession, which shows a toast and starts LoginActivity when
        // Session.json is absent.
        for (int item : new int[]{R.id.menu_import, R.id.menu_score}) {
            ShadowToast.reset();
            shadowOf(main).clickMenuItem(item);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("那个，先登陆"));
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void importDrawsTheCellsOfTheWeekShown() throws Exception {
        importTimetable();
        // week 1: comma weeks 1-8,10-16, odd weeks with the noon slot; not the even-week course
        assertEquals(List.of("0 1-2 高等数学@教1-101", "2 5-6 高等数学@教1-102", "4 3-4 程序设计@实验楼305"), cells(main));
    }

    @Test
    public void importStoresOneRowPerMeetingAndWeekRangeReplacingOldRows() throws Exception {
        // Importing twice and still finding only five rows shows that a second import replaces the
        // old rows instead of adding to them.
        importTimetable();
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_import);
        // Waits for any toast, whether it reports success or failure.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new CourseDatabaseHelper(main).getReadableDatabase();
        // ORDER BY id lists the rows in the order they were inserted.
        Cursor cursor = db.rawQuery("SELECT course, teacher, classroom, weekday, week_type, start_time, end_time, start_week, end_week FROM classSchedule ORDER BY id", null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                row.append(i == 0 ? "" : " ").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        // 1-8,10-16周 gives a row per range, 中午1-中午2 periods 5-6, 第5、6节 periods 7-8
        assertEquals(List.of("高等数学 张三 教1-101 0 A 1 2 1 8", "高等数学 张三 教1-101 0 A 1 2 10 16",
                "高等数学 张三 教1-102 2 S 5 6 1 15", "大学英语 李四 外语楼201 1 D 7 8 2 16",
                "程序设计 王五 实验楼305 4 A 3 4 1 16"), rows);
    }

    @Test
    public void tappingACellShowsItsCourses() throws Exception {
        importTimetable();
        // The first cell of column 0 is the course at periods 1-2 from the import.
        cell(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout courses = dialog.findViewById(R.id.course_list);
        assertEquals(1, courses.getChildCount());
        List<String> lines = new ArrayList<>();
        ViewGroup card = (ViewGroup) courses.getChildAt(0);
        for (int i = 0; i < card.getChildCount(); ++i) {
            // Each card row holds a label and a value; the value is child 1.
            lines.add(((TextView) ((ViewGroup) card.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        // The week range shown is that of the 1-8 row, the row that contains week 1.
        assertEquals(List.of("高等数学", "张三", "教1-101", "1-8周"), lines);
    }

    @Test
    public void tappingTheWeekLabelSwitchesWeek() throws Exception {
        importTimetable();
        weekLabel().performClick();
        GridLayout weeks = ShadowDialog.getLatestDialog().findViewById(R.id.GL);
        // Grid child 8 is week 9; child 9, used below, is week 10.
        weeks.getChildAt(8).performClick();
        assertEquals("第 9 周   ", weekLabel().getText().toString());
        // week 9 lies between the comma ranges, and is odd
        assertEquals(List.of("2 5-6 高等数学@教1-102", "4 3-4 程序设计@实验楼305"), cells(main));
        weekLabel().performClick();
        ((GridLayout) ShadowDialog.getLatestDialog().findViewById(R.id.GL)).getChildAt(9).performClick();
        // Week 10 is even, so the 'D' row for weeks 2-16 appears and the odd-week noon row drops
        // out, while the 10-16 range brings back the column 0 course.
        assertEquals(List.of("0 1-2 高等数学@教1-101", "1 7-8 大学英语@外语楼201", "4 3-4 程序设计@实验楼305"), cells(main));
    }

    @Test
    public void settingsTakeEffectWhenTheMainScreenStarts() throws Exception {
        importTimetable();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        shadowOf(list).populateItems();

        // Item 2 opens the week grid, and child 2 sets the current week to 3.
        shadowOf(list).performItemClick(2);
        ((GridLayout) ShadowDialog.getLatestDialog().findViewById(R.id.GL)).getChildAt(2).performClick();

        // Item 3 asks for the transparency; 120 is entered and confirmed.
        shadowOf(list).performItemClick(3);
        AlertDialog transparency = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(transparency).getView();
        input.setText("120");
        transparency.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The setting is only counted as applied once the dialog has closed.
        TestSupport.waitFor(() -> !transparency.isShowing());

        shadowOf(list).performItemClick(4);
        // Item 4 starts ACTION_PICK for a result, and the test answers with a 4x4 PNG registered
        // under a content URI.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(settings.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        // A new launch is needed because loadSettings runs only in onCreate.
        main = TestSupport.launch();
        assertEquals("第 3 周   ", weekLabel().getText().toString());
        // The alpha of 120 must reach the cell's private paint.
        assertEquals(120, paintOf(cell(0)).getAlpha());
        assertNotNull(((ImageView) main.findViewById(R.id.background)).getDrawable());
    }

    @Test
    public void currentWeekCountsOnAndTransparencyFallsBack() throws Exception {
        importTimetable();
        // Midnight of the Monday two weeks back; with the first week set to 3, the label is
        // expected to read week 5.
        Calendar twoWeeksAgo = Calendar.getInstance();
        twoWeeksAgo.setFirstDayOfWeek(Calendar.MONDAY);
        twoWeeksAgo.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        twoWeeksAgo.set(Calendar.HOUR_OF_DAY, 0);
        twoWeeksAgo.set(Calendar.MINUTE, 0);
        twoWeeksAgo.set(Calendar.SECOND, 0);
        twoWeeksAgo.add(Calendar.WEEK_OF_YEAR, -2);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(main).edit();
        editor.putString("firstweek", "3");
        editor.putString("firstweek_timestamp", String.valueOf(twoWeeksAgo.getTimeInMillis() / 1000));
        // A non-numeric transparency makes loadSettings fall back to 255.
        editor.putString("transparency", "半透明");
        editor.commit();

        main = TestSupport.launch();
        assertEquals("第 5 周   ", weekLabel().getText().toString());
        assertEquals(255, paintOf(cell(0)).getAlpha());
    }

    @Test
    public void scoresShowTheirTableOrAToast() throws Exception {
        TestSupport.login(main);
        shadowOf(main).clickMenuItem(R.id.menu_score);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The score dialog's view is the WebView, and its last loaded data holds the wrapped
        // table.
        WebView table = (WebView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        String html = shadowOf(table).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<table"));
        assertTrue(html.contains("<td>2025</td><td>秋</td><td>高等数学</td><td>4</td><td>95</td>"));
        assertTrue(html.contains("<td>2026</td><td>春</td><td>程序设计</td>"));

        // With a session the server no longer accepts, the query ends in the no-scores toast.
        FileUtil.writeFile(main, "Session.json", "JSESSIONID=EXPIRED");
        shadowOf(main).clickMenuItem(R.id.menu_score);
        // String.valueOf turns a toast that has not appeared yet into "null", so the check is
        // false instead of throwing a NullPointerException.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("那个,没查到成绩"));
    }

    private static Paint paintOf(RoundCornerTextView cell) throws Exception {
        // Reads the private field "paint" by reflection, so renaming that field breaks these
        // tests.
        Field paint = RoundCornerTextView.class.getDeclaredField("paint");
        paint.setAccessible(true);
        return (Paint) paint.get(cell);
    }
}
