/*
 * Opens course.db at version 1 and creates the classSchedule table on first use. Each row holds a
 * course, teacher, classroom, 0-based weekday, week type, period span and week span, and
 * prepareTable empties the table before a new import.
 */
package com.fendabex.GlutCT.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 课程表数据库, 表 classSchedule 每行是一门课在一段周里的一次上课
 */
public class CourseDatabaseHelper extends SQLiteOpenHelper {
    /**
     * IF NOT EXISTS makes the statement harmless when the table is already there.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS classSchedule (id INTEGER PRIMARY KEY AUTOINCREMENT, course TEXT, teacher TEXT, classroom TEXT, weekday INTEGER, week_type TEXT, start_time INTEGER, end_time INTEGER, start_week INTEGER, end_week INTEGER)";

    public CourseDatabaseHelper(Context context) {
        super(context, "course.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //导入新课表前清空旧课表
    public void prepareTable(SQLiteDatabase db) {
        // Deletes every row because there is no where clause; the table itself stays.
        db.delete("classSchedule", null, null);
    }
}
