/*
 * Helpers shared by the Robolectric tests: one AcademicServer per test JVM with
 * Constants.serverAddress pointed at it, a polling wait that runs the main looper, a way to make
 * the server reply late, a launch of the manifest's launcher activity, and a full login through
 * LoginActivity. server() must be called before a test reaches the network, since it is what sets
 * the address; login and openLogin call it themselves to get the captcha answer.
 */
package com.fendabex.GlutCT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.fendabex.GlutCT.config.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import academic.AcademicServer;

/**
 * Starts the academic stand-in once, points the app at it and drives the screens as a user would.
 */
class TestSupport {
    /**
     * Static, so it is created once and kept across the tests in the same JVM.
     */
    private static AcademicServer server;

    static AcademicServer server() throws IOException {
        if (server == null) {
            // Port 0 and the students file are passed to the server's constructor.
            server = new AcademicServer(0, Paths.get("stubs/academic/students.txt"));
        }
        // Set on every call, so a test that changes the address, as LoginActivityTest does with
        // port 1, is undone by the next setUp.
        Constants.serverAddress = server.address();
        return server;
    }

    /** Runs the main looper until the condition holds, while background tasks and the network work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up with an AssertionError after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the main-thread tasks due in the next 20 ms, such as onPostExecute, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep lets background threads and the server make progress between polls.
            Thread.sleep(20);
        }
    }

    /** Does the action while another client's unfinished request keeps the stand-in busy, so it answers after 2.5 s. */
    static void answerLate(Runnable action) throws Exception {
        try (Socket busy = new Socket("127.0.0.1", URI.create(server().address()).getPort())) {
            // The header promises one body byte that has not been sent yet, so this request stays
            // unfinished while the action runs.
            busy.getOutputStream().write("POST /academic/busy HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            action.run();
            long late = System.currentTimeMillis() + 2500;
            // waitFor keeps the main looper running through the 2.5 s.
            waitFor(() -> System.currentTimeMillis() > late);
            // Sends the missing byte to complete the request, then reads the reply before the
            // socket is closed.
            busy.getOutputStream().write('x');
            busy.getInputStream().read();
        }
    }

    /** Starts the launcher activity that the manifest names. */
    static MainActivity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the manifest's launch intent, and the cast below fails if it is not
        // MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Opens LoginActivity with the captcha loaded, and fills in the form with the captcha shown. */
    static LoginActivity openLogin(Intent intent, String student, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ImageView captcha = login.findViewById(R.id.IV_verify_code);
        // The captcha must have been fetched before its answer is looked up by login.cookie.
        waitFor(() -> captcha.getDrawable() != null);
        ((EditText) login.findViewById(R.id.student_code)).setText(student);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.verify_code)).setText(server().captcha(login.cookie));
        return login;
    }

    /** A good login through LoginActivity, as the main menu's 登录 opens it. */
    static void login(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_login);
        // The same student id and password that the tests log in with throughout.
        LoginActivity login = openLogin(shadowOf(main).getNextStartedActivity(), "2001", "secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        // LoginActivity finishes on success, and the tests read Session.json after this returns.
        waitFor(login::isFinishing);
    }
}
