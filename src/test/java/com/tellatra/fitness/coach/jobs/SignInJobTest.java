/*
 * Drives a cold start all the way to a signed-in main screen under Robolectric. The launcher
 * starts, the main looper is advanced, the welcome screen's login control opens the login screen,
 * and the stub server's coach credentials are typed in and submitted. The test then waits for the
 * main screen's toolbar to show the name the stub serves. With debug logging on, each captured log
 * message is then checked for the password parameter's name.
 */
package com.tellatra.fitness.coach.jobs;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.LauncherActivity;
import com.tellatra.fitness.coach.activity.LoginActivity;
import com.tellatra.fitness.coach.activity.MainActivity;
import com.tellatra.fitness.coach.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubserver.StubServer;
import x.y.z.manager.LogManager;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The app as a phone starts it: the launcher, the welcome pages, sign-in and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest extends JobTest {

    @Test
    public void signInWithPhoneAndPasswordOpensMain() throws Exception {
        LauncherActivity launcher = start(LauncherActivity.class);
        // Advances the paused main looper by three seconds of simulated time, so anything the
        // launcher posted with a delay of up to that long runs before next() looks for the started
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        WelcomeActivity welcome = next(launcher, WelcomeActivity.class);
        welcome.findViewById(R.id.tv_login).performClick();
        final LoginActivity login = next(welcome, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText(StubServer.COACH_MOBILE);
        ((EditText) login.findViewById(R.id.et_password)).setText(StubServer.COACH_PASSWORD);
        // Switched on before the submit click, so any logging of the login request is captured and
        // can be inspected by the loop at the end.
        LogManager.setDebug(true);
        login.findViewById(R.id.tv_login).performClick();
        // The login screen finishing marks a completed sign-in; only after that is the main screen
        // it started taken up.
        await("main screen", login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        final Toolbar me = (Toolbar) main.findViewById(R.id.toolbar);
        await("the coach's name from the server", () -> "王教练".equals(String.valueOf(me.getTitle())));
        // The password goes in the request's body, not in its logged address.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("login_pwd"));
    }
}
