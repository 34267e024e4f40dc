/*
 * Shows, in a dialog, the courses in the `classSchedule` table that fall in one time slot for one
 * teaching week. The constructor fixes the slot: weekday plus start and end period, the week
 * number, and the week's parity. `showCourses` must be called to run the query and build one
 * bordered card per matching row. It then sets the filled list as the dialog's content. `onCreate`
 * only inflates a layout into the shared `contentView` field, which `showCourses` replaces with
 * its own layout.
 */
package com.fendabex.GlutCT.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendabex.GlutCT.R;
import com.fendabex.GlutCT.net.CourseDatabaseHelper;

public class CourseDetailDialog extends AlertDialog {
    private Context context;
    /**
     * The slot is matched exactly: a row must have this weekday and these same start and end
     * periods. `week` is the teaching week used to test each row's week range.
     */
    private int week, weekday, startTime, endTime;
    private View contentView;
    /**
     * Holds "S" for odd weeks and "D" for even ones. It is compared with the `week_type` column,
     * where "A" rows match every week.
     */
    private String weekType;

    public CourseDetailDialog(Context context, int startTime, int endTime, int weekday, int week) {
        super(context);
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.weekday = weekday;
        this.week = week;
        // Example: week 7 gives 7 % 2 = 1, so "S". Week 6 gives "D".
        this.weekType = ((week % 2 == 0) ? "D" : "S");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view inflated here is only stored in the field; nothing here sets it as the dialog's
        // content.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_course_detail, null);
    }

    /**
     * Builds the list afresh on each call from a new inflation of `dialog_course_detail_db`. It
     * then sets that as content. Example: week 7, weekday 3, periods 1–2 matches a row with weeks
     * 1–16, a non-empty classroom and week_type "S" or "A". It does not match a "D" row or a row
     * ending at week 6.
     */
    public void showCourses() {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_course_detail_db, null);
        LinearLayout courseList = contentView.findViewById(R.id.course_list);

        SQLiteDatabase db = new CourseDatabaseHelper(context).getReadableDatabase();
        // Every value spliced in is an int field, apart from `weekType`, which the constructor
        // sets to "S" or "D". So the query needs no bind arguments, and the range test is
        // inclusive at both ends.
        Cursor cursor = db.rawQuery("SELECT * FROM classSchedule WHERE start_week <= " + week + " AND end_week >= " + week + " AND classroom != \"\" AND (week_type = \"A\" OR week_type = \"" + weekType + "\") AND weekday = " + weekday + " AND start_time = " + startTime + " AND end_time = " + endTime + " ORDER BY start_time ASC", new String[0]);
        // With no rows, no cards are added, but the empty `course_list` layout is still set as the
        // content below.
        int count = cursor.getCount();
        if (count > 0) {
            // Column indexes are looked up once from the cursor so the loop can read by index.
            int COL_course = cursor.getColumnIndex("course");
            int COL_teacher = cursor.getColumnIndex("teacher");
            int COL_classroom = cursor.getColumnIndex("classroom");
            int COL_weekday = cursor.getColumnIndex("weekday");
            int COL_start_time = cursor.getColumnIndex("start_time");
            int COL_end_time = cursor.getColumnIndex("end_time");
            int COL_start_week = cursor.getColumnIndex("start_week");
            int COL_end_week = cursor.getColumnIndex("end_week");
            int COL_week_type = cursor.getColumnIndex("week_type");
            while (cursor.moveToNext()) {
                LinearLayout course = new LinearLayout(context);
                course.setOrientation(LinearLayout.VERTICAL);
                String course_name = cursor.getString(COL_course);
                String teacher_name = cursor.getString(COL_teacher);
                String classroom = cursor.getString(COL_classroom);
                String week_type = cursor.getString(COL_week_type);
                // These locals shadow the fields of the same names inside the loop. Only the week
                // range and `week_type` go into the displayed text.
                int weekday = cursor.getInt(COL_weekday);
                int start_time = cursor.getInt(COL_start_time);
                int end_time = cursor.getInt(COL_end_time);
                int start_week = cursor.getInt(COL_start_week);
                int end_week = cursor.getInt(COL_end_week);

                ImageView iv_course = new ImageView(context);
                ImageView iv_teacher = new ImageView(context);
                ImageView iv_classroom = new ImageView(context);
                ImageView iv_time = new ImageView(context);

                LinearLayout ll_course = new LinearLayout(context);
                LinearLayout ll_teacher = new LinearLayout(context);
                LinearLayout ll_classroom = new LinearLayout(context);
                LinearLayout ll_time = new LinearLayout(context);

                ll_course.setOrientation(LinearLayout.HORIZONTAL);
                ll_teacher.setOrientation(LinearLayout.HORIZONTAL);
                ll_classroom.setOrientation(LinearLayout.HORIZONTAL);
                ll_time.setOrientation(LinearLayout.HORIZONTAL);

                iv_course.setImageResource(R.drawable.ic_class_black);
                iv_teacher.setImageResource(R.drawable.ic_person_outline);
                iv_classroom.setImageResource(R.drawable.ic_menu_place);
                iv_time.setImageResource(R.drawable.ic_access_time);

                TextView tv_course = new TextView(context);
                TextView tv_teacher = new TextView(context);
                TextView tv_classroom = new TextView(context);
                TextView tv_time = new TextView(context);


                // `layoutparams` stacks the four rows of a card at full width.
                // `containerLayoutParams` puts a 10 px margin above and below each card in the
                // list.
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                containerLayoutParams.setMargins(0, 10, 0, 10);
                //Set Content
                String time = ("" + start_week + "-" + end_week + (week_type.equals("A") ? "" : (week_type.equals("S") ? "单" : "双")) + "周");
                // The time text comes from the row's week range and type. Example: weeks 1–16 with
                // type "S" gives "1-16单周", with "D" gives "1-16双周", and with "A" gives "1-16周".
                tv_course.setText(course_name);
                tv_teacher.setText(teacher_name);
                tv_classroom.setText(classroom);
                tv_time.setText(time);

                //Set TextSize
                tv_course.setTextSize(18);
                // `setTextSize(float)` takes scaled pixels (sp), so all four labels are 18 sp.
                tv_teacher.setTextSize(18);
                tv_classroom.setTextSize(18);
                tv_time.setTextSize(18);

                //Add to layout
                ll_course.addView(iv_course);
                ll_course.addView(tv_course);

                ll_teacher.setPadding(0, 10, 0, 0);
                ll_teacher.addView(iv_teacher);
                ll_teacher.addView(tv_teacher);
                // This later padding call replaces the 10 px top padding set above, so the teacher
                // row ends up with 15 px.
                ll_teacher.setPadding(0, 15, 0, 0);

                ll_classroom.addView(iv_classroom);
                ll_classroom.addView(tv_classroom);
                ll_classroom.setPadding(0, 15, 0, 0);

                ll_time.addView(iv_time);
                ll_time.addView(tv_time);
                // The time row is the last in the card and also gets 5 px of bottom padding.
                ll_time.setPadding(0, 15, 0, 5);

                course.addView(ll_course, layoutparams);
                course.addView(ll_teacher, layoutparams);
                course.addView(ll_classroom, layoutparams);
                course.addView(ll_time, layoutparams);

                course.setBackgroundResource(R.drawable.dialog_course_detail_db_frame);

                courseList.addView(course, containerLayoutParams);
            }
        }
        // The content is set only after the loop, so the dialog shows the full list. The cursor
        // and database are closed afterwards, once every value has been copied into the views.
        setContentView(contentView);
        cursor.close();
        db.close();
    }
}
