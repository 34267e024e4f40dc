/*
 * Robolectric tests for LoginActivity opened from the main menu, run against the local
 * AcademicServer. setUp has already clicked the login item, so getNextStartedActivity gives the
 * login intent. TestSupport.openLogin waits for the captcha image and fills the form with the
 * captcha answer the server reports for the activity's cookie. The tests cover a slow but good
 * login, local field errors, a wrong captcha and an unreachable server.
 */
package com.fendabex.GlutCT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fendabex.GlutCT.config.Constants;
import com.fendabex.GlutCT.net.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        main = TestSupport.launch();
        shadowOf(main).clickMenuItem(R.id.menu_login);
    }

    private LoginActivity open(String student, String password) throws Exception {
        return TestSupport.openLogin(shadowOf(main).getNextStartedActivity(), student, password);
    }

    @Test
    public void goodLoginAnsweredLateSavesSessionAndRemembersTheStudent() throws Exception {
        LoginActivity login = open("2001", "secret1");
        // The cookie held while the captcha is shown, kept so the test can check that the saved
        // session is a different one.
        String captchaSession = login.cookie;
        ((CheckBox) login.findViewById(R.id.remember_password)).setChecked(true);
        // The server answers only after about 2.5 s, so this checks that the login still finishes,
        // with no toast, when the reply is slow.
        TestSupport.answerLate(login.findViewById(R.id.sign_in_button)::performClick);
        TestSupport.waitFor(login::isFinishing);
        assertNull(ShadowToast.getTextOfLatestToast());

        String session = FileUtil.readFile(main, "Session.json");
        assertTrue(session.startsWith("JSESSIONID="));
        assertNotEquals(captchaSession, session);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        // The student id is stored in the default preferences.
        assertEquals("2001", preferences.getString("student_id", ""));

        // A fresh LoginActivity built afterwards must show both remembered fields filled in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("2001", ((EditText) again.findViewById(R.id.student_code)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void refusesBadFieldsWrongCaptchaAndNoServer() throws Exception {
        // With these values and an empty captcha, all three fields get their error strings and no
        // session file is written.
        LoginActivity login = open("20a1", "1234");
        EditText captcha = login.findViewById(R.id.verify_code);
        captcha.setText("");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.student_code)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertEquals(login.getString(R.string.error_field_required), captcha.getError().toString());
        assertFalse(FileUtil.fileExists(login, "Session.json"));

        ((EditText) login.findViewById(R.id.student_code)).setText("2001");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        String shownCaptcha = TestSupport.server().captcha(login.cookie);
        // Picks an answer that is sure to differ from the shown captcha: "1111" when the captcha
        // is "0000", otherwise "0000".
        captcha.setText(shownCaptcha.equals("0000") ? "1111" : "0000");
        String oldCookie = login.cookie;
        login.findViewById(R.id.sign_in_button).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证错误"));
        // After the failure the activity's cookie changes, and the activity stays open.
        TestSupport.waitFor(() -> !login.cookie.equals(oldCookie));
        assertFalse(login.isFinishing());

        ShadowToast.reset();
        // Nothing listens on port 1, so the connection fails; the next setUp's
        // TestSupport.server() sets the address back.
        Constants.serverAddress = "http://127.0.0.1:1";
        login.findViewById(R.id.sign_in_button).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("教务系统连接失败"));
        assertFalse(FileUtil.fileExists(login, "Session.json"));
    }
}
