package com.tellatra.fitness.coach.jobs;

import android.widget.EditText;

import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.LoginActivity;
import com.tellatra.fitness.coach.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignInJobTest extends JobTest {

    @Test
    public void signInWithPhoneAndPasswordOpensMain() throws Exception {
        final LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText(StubServer.COACH_MOBILE);
        ((EditText) login.findViewById(R.id.et_password)).setText(StubServer.COACH_PASSWORD);
        login.findViewById(R.id.tv_login).performClick();
        await("main screen", () -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(login));
    }
}
