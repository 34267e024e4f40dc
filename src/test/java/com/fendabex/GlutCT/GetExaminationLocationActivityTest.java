/*
 * Robolectric tests for the exam-location screen reached from the main menu's exam item, run
 * against the local AcademicServer that setUp starts and points Constants.serverAddress at. One
 * test logs in and checks the exam cards built from the server's table; the other covers the
 * no-session and rejected-session paths.
 */
package com.fendabex.GlutCT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendabex.GlutCT.net.FileUtil;
import com.fendabex.GlutCT.net.ScheduleParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GetExaminationLocationActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        main = TestSupport.launch();
    }

    /** Opens the screen from the main menu and lets it be drawn, as a user sees it before tapping. */
    private GetExaminationLocationActivity openFromMenu() throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_exam);
        Intent intent = shadowOf(main).getNextStartedActivity();
        GetExaminationLocationActivity exams = Robolectric.buildActivity(GetExaminationLocationActivity.class, intent).setup().get();
        // Waiting for layout means the list has been measured before the test taps, as it would be
        // on a device.
        TestSupport.waitFor(exams.findViewById(R.id.location_list)::isLaidOut);
        return exams;
    }

    @Test
    public void listsEachExamAfterLogin() throws Exception {
        TestSupport.login(main);
        GetExaminationLocationActivity exams = openFromMenu();
        LinearLayout list = exams.findViewById(R.id.location_list);
        exams.findViewById(R.id.query_exam_location).performClick();
        // The query runs in the background, so the test waits until the form is visible again and
        // at least one card is in the list.
        TestSupport.waitFor(() -> exams.findViewById(R.id.query_form).getVisibility() == View.VISIBLE && list.getChildCount() > 0);

        assertEquals(3, list.getChildCount());
        LinearLayout card = (LinearLayout) list.getChildAt(0);
        String[] expected = {"高等数学", "2026-12-5 09:00--11:00", "教1-101", "12"};
        // Each card is a LinearLayout whose children show, in order, the course, the time, the
        // room and a fourth value.
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], ((TextView) card.getChildAt(i)).getText().toString());
        }
        // an exam whose time is not set yet shows the cell as it is
        assertEquals("待定", ((TextView) ((LinearLayout) list.getChildAt(2)).getChildAt(1)).getText().toString());
        // The progress view must be hidden again once the list is filled.
        assertEquals(View.GONE, exams.findViewById(R.id.query_progress).getVisibility());
        // Checks that the raw table fetched with the saved session starts with its header row.
        assertTrue(ScheduleParser.fetchExamTable(FileUtil.readFile(exams, "Session.json")).startsWith("<tr><th>序号</th>"));
    }

    @Test
    public void withoutOrWithExpiredSessionAsksForLogin() throws Exception {
        GetExaminationLocationActivity exams = openFromMenu();
        exams.findViewById(R.id.query_exam_location).performClick();
        // Without Session.json the tap shows a toast and starts LoginActivity instead of querying.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("那个，先登陆"));
        assertEquals(LoginActivity.class.getName(), shadowOf(exams).getNextStartedActivity().getComponent().getClassName());

        // A session the server does not accept ends in a failure toast and leaves the list empty.
        FileUtil.writeFile(exams, "Session.json", "JSESSIONID=EXPIRED");
        exams.findViewById(R.id.query_exam_location).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("那个,没查到考试地点"));
        assertEquals(0, ((LinearLayout) exams.findViewById(R.id.location_list)).getChildCount());
    }
}
