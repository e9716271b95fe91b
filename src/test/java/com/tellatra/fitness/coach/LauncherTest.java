/*
 * Each test stores no User, one with an empty id, or one with an id, then runs LauncherActivity
 * and reads which screen it started: Welcome, Login or Main. Main is then built from that intent
 * to check its tab count. One test recreates the launcher during the wait to check that only one
 * screen is started.
 */
package com.tellatra.fitness.coach;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.tellatra.fitness.coach.activity.LauncherActivity;
import com.tellatra.fitness.coach.activity.LoginActivity;
import com.tellatra.fitness.coach.activity.MainActivity;
import com.tellatra.fitness.coach.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import x.y.z.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up routing, from LauncherActivity as a phone starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the looper's clock by three seconds, so tasks the launcher posted with a delay
        // up to that long run now; the launcher must have finished by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static void storeUser(String userId) {
        User user = new User(RuntimeEnvironment.getApplication());
        // A stored versionCode is what these tests add over firstStartShowsWelcome, which stores
        // nothing at all.
        user.versionCode = 1;
        user.userId = userId;
        user.save();
    }

    @Test
    public void firstStartShowsWelcome() {
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aTurnDuringTheSplashRoutesOnce() {
        Robolectric.buildActivity(LauncherActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Starts are read from the application shadow, since recreate replaced the first activity;
        // a second poll returning null proves only one start.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(WelcomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void laterStartWithoutUserShowsLogin() {
        storeUser("");
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesToMainWithThreeTabs() {
        storeUser("7");
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
    }
}
