/*
 * Scrapes the academic server's HTML for scores, exams and current courses, and turns the course
 * page into rows of the classSchedule table. The fetch methods block on HttpUtil and keep the
 * extracted HTML in static fields, so fetchCourseTable must run before importSchedule, which reads
 * courseHtml. All whitespace is stripped from fetched HTML, which is why later patterns contain
 * joined tokens such as tdwid. importSchedule walks each course block, takes its name and
 * teachers, then each time row, converts weeks and periods, and inserts one row per week range.
 */
package com.fendabex.GlutCT.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fendabex.GlutCT.config.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

public class ScheduleParser {
    /**
     * Shared static state: each fetch overwrites its field, and importSchedule reads courseHtml.
     */
    private static String scoreHtml, courseHtml, examHtml;
    //成绩查询页面抓取
    public static String fetchScoreTable(FormBody formBody, String cookie) {
        String scoreHtmlPre=HttpUtil.postSync(Constants.serverAddress + "/academic/manager/score/studentOwnScore.do?groupId=&moduleId=2020", formBody, cookie);
        // Flags s and i let dot cross newlines and ignore case; group 1 is the inner HTML of the
        // first datalist table only.
        Pattern pattern = Pattern.compile("(?si)class=\"datalist\">(.*?)</table>");
        Matcher matcher=pattern.matcher(scoreHtmlPre);
        // An empty string stands for no table found, for example when the page was a login
        // redirect body.
        if (matcher.find()) scoreHtml=matcher.group(1).replaceAll("\\s", "");
        else scoreHtml="";
        return scoreHtml;
    }
    //考试查询页面抓取
    public static String fetchExamTable(String cookie) {
        String examHtmlPre= HttpUtil.getSync(Constants.serverAddress + "/academic/student/exam/index.jsdo?stuid=", cookie);
        // Same approach as the score table: the first infolist_tab table, with all whitespace
        // removed afterwards.
        Pattern pattern = Pattern.compile("(?is)class=\"infolist_tab\">(.*?)</table>");
        Matcher matcher = pattern.matcher(examHtmlPre);
        if (matcher.find() && matcher.groupCount() > 0){
            examHtml = matcher.group(1);
            examHtml=examHtml.replaceAll("\\s","");
        }
        else examHtml="";
        return examHtml;
    }
    /**
     * Maps a weekday name to 0-6 starting with Monday; both Sunday spellings give 6, and any
     * unknown name also gives 0, the same as Monday.
     */
    public static int weekdayToIndex(String weekdayName) {
        switch (weekdayName) {
            case "星期一":
                return 0;
            case "星期二":
                return 1;
            case "星期三":
                return 2;
            case "星期四":
                return 3;
            case "星期五":
                return 4;
            case "星期六":
                return 5;
            case "星期日":
            case "星期天":
                return 6;
            default:
                return 0;
        }
    }
    /**
     * The term and year values go into the query string unchanged; the result is kept in
     * courseHtml, not returned.
     */
    public static void fetchCourseTable(String termHash, String yearHash, String cookie) {
        String courseHtmlPre= HttpUtil.getSync(Constants.serverAddress + "/academic/student/currcourse/currcourse.jsdo?term=" + termHash + "&year=" + yearHash, cookie);
        // Removing every whitespace character lets the patterns in importSchedule match tags
        // written without spaces.
        courseHtml =courseHtmlPre.replaceAll("(?is)\\s","");
        return;
    }
    public static boolean importSchedule(Context context) {
        // Returns false without touching the database when the course page yielded nothing.
        if (courseHtml.equals("")) return false;
        CourseDatabaseHelper helper = new CourseDatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        helper.prepareTable(database);
        Matcher matcher, name, time;//具体课程的抓取
        // Each match is one course block, running from its onmouseover row to the end of that
        // table row.
        Pattern cutPattern = Pattern.compile("(?is)infolist_common\"onmouseover=\"(.*?)</a></td></tr>");
        matcher = cutPattern.matcher(courseHtml);
        while (matcher.find()) {
            // Group 1 is the course name; group 0, the whole matched run, holds the teacher links
            // used below.
            Pattern namePattern = Pattern.compile("(?is)class=\"infolist\">(.*?)</a></td>(.*?)arget=(.*?)</a><br></td>");
            name = namePattern.matcher(matcher.group());
            if (name.find()) {
                // Teachers are pulled from the link texts: each k'>X</a> becomes "X,", then the
                // trailing ",<...>" is cut, so links A and B followed by <br></td> give "A,B".
                Log.d("RegUtil", name.group(0).replaceAll(".*?k\'>(.*?)</a>.*?", "$1,").replaceAll(",<.*>", "") + "--" + name.group(1));
            }
            // Narrows the course block to its nested time table.
            Pattern timePattern = Pattern.compile("(?is)class=\"none\"><tr><tdwid(.*?)</td></tr></table></td>");
            time = timePattern.matcher(matcher.group());
            if (time.find()) {
                //中午1、中午2 暂记为100、200，下面再换成第5、6节
                time = Pattern.compile("(?is)nowrap>(.*?)</td>(.*?)nowrap>(.*?)</td>(.*?)nowrap>(.*?)</td>(.*?)nowrap>(.*?)</td>").matcher(time.group().replaceAll("周|第|节|&nbsp;", "").replaceAll("中午1", "100").replaceAll("中午2", "200"));
                // One iteration per time row of the same course; name and teacher are reused for
                // each row.
                while (time.find()) {
                    int day = weekdayToIndex(time.group(3));
                    String classroom = time.group(7);
                    ContentValues values = new ContentValues();
                    values.put("course", name.group(1));
                    values.put("teacher", name.group(0).replaceAll(".*?k\'>(.*?)</a>.*?", "$1,").replaceAll(",<.*>", ""));
                    values.put("classroom", classroom);
                    values.put("weekday", day);
                    String type;
                    int startTime, endTime;
                    // A 单 marker gives week_type S, 双 gives D, and neither gives A.
                    if (time.group(1).contains("单")) type = "S";
                    else if (time.group(1).contains("双")) type = "D";
                    else type = "A";
                    values.put("week_type", type);
                    // More than one piece here means a comma-separated list of weeks, handled by
                    // the loop below.
                    String[] detailedTimePeriod = time.group(1).replaceAll("[单双]","").split(",");
                    String[] simpleTimePeriodStartEnd = time.group(5).split("-");
                    String[] simpleTimePeriodStartEndComma = time.group(5).split("、");
                    int simpleTimeStart=0, simpleTimeEnd=0;
                    // The 、 form is only accepted for two consecutive periods, such as 7、8;
                    // otherwise start and end stay 0.
                    if (simpleTimePeriodStartEndComma.length > 1) {
                        if (Integer.parseInt(simpleTimePeriodStartEndComma[1])-Integer.parseInt(simpleTimePeriodStartEndComma[0]) == 1) {
                            simpleTimeStart = Integer.parseInt(simpleTimePeriodStartEndComma[0]);
                            simpleTimeEnd = Integer.parseInt(simpleTimePeriodStartEndComma[1]);
                        }
                    }
                    else if (simpleTimePeriodStartEnd.length > 1) {
                        simpleTimeStart = Integer.parseInt(simpleTimePeriodStartEnd[0]);
                        simpleTimeEnd = Integer.parseInt(simpleTimePeriodStartEnd[1]);
                    }
                    // Periods 5-16 move up by two to leave slots 5 and 6 for the noon periods, so
                    // 5-6 becomes 7-8; this must run before the 100/200 mapping, or the mapped 5
                    // and 6 would be shifted again.
                    if (simpleTimeStart>=5 && simpleTimeStart<=16) simpleTimeStart+=2;
                    if (simpleTimeEnd>=5 && simpleTimeEnd<=16) simpleTimeEnd+=2;
                    if (simpleTimeStart==100) simpleTimeStart=5;
                    if (simpleTimeEnd==100) simpleTimeEnd=5;
                    if (simpleTimeStart==200) simpleTimeStart=6;
                    if (simpleTimeEnd==200) simpleTimeEnd=6;
                    startTime=simpleTimeStart;
                    endTime=simpleTimeEnd;
                    values.put("start_time", startTime);
                    values.put("end_time", endTime);
                    Log.d("RegUtil", "节:"+startTime+"-"+endTime);
                    // Each comma piece becomes its own row with the same periods, so "1-4,6"
                    // inserts weeks 1-4 and 6-6; continue skips the single-range insert below.
                    if (detailedTimePeriod.length > 1) {
                        for (String singleWeekPeriod : detailedTimePeriod) {
                            String[] singleWeekRange = singleWeekPeriod.split("-");
                            int start = 0, end = 0;
                            if (singleWeekRange.length > 1) {
                                start = Integer.parseInt(singleWeekRange[0]);
                                end = Integer.parseInt(singleWeekRange[1]);
                            }
                            else {
                                start = Integer.parseInt(singleWeekRange[0]);
                                end = Integer.parseInt(singleWeekRange[0]);
                            }
                            Log.d("RegUtil", "Comma-上课时间:" + start + "-" + end);
                            values.put("start_week", start);
                            values.put("end_week", end);
                            values.put("week_type", type);
                            // insertOrThrow throws on a failed insert instead of returning -1,
                            // which ends the import with an exception.
                            database.insertOrThrow("classSchedule", null, values);
                        }
                        continue;
                    }
                    // A single range such as "1-16" gives weeks 1 to 16; a lone number such as "5"
                    // gives 5 to 5.
                    String[] dashSeparatedWeeks = time.group(1).replaceAll("[单双]","").split("-");
                    int start = 0, end = 0;
                    if (dashSeparatedWeeks.length > 1) {
                        start = Integer.parseInt(dashSeparatedWeeks[0]);
                        end = Integer.parseInt(dashSeparatedWeeks[1]);
                    }
                    else {
                        start = Integer.parseInt(time.group(1).replaceAll("[单双]",""));
                        end = start;
                    }
                    Log.d("RegUtil", "上课时间: " + start + "-" + end + type + " 周 星期" + day);
                    Log.d("RegUtil", "上课地点: " + classroom);
                    values.put("start_week", start);
                    values.put("end_week", end);
                    values.put("week_type", type);
                    database.insertOrThrow("classSchedule", null, values);
                }
            }
        }
        // Returns true once the page was non-empty, even if no course block matched.
        helper.close();
        return true;
    }

}
