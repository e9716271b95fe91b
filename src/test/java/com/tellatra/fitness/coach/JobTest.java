package com.tellatra.fitness.coach;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import x.y.z.User;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs in-process and the JVM's proxy setting points the
 * app's plain-HTTP requests at it, as a run of the app does.
 */
public abstract class JobTest {

    protected StubServer server;
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        // Started screens are destroyed, so that they leave the static event bus.
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that finished itself may refuse a second destroy
            }
        }
        started.clear();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until the condition holds; server answers arrive from OkHttp's threads. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Signs the seeded coach in the way LoginActivity does: session cookie and stored user. */
    protected void signIn() throws Exception {
        JSONObject answer = call("action/coachjson/coach_account.jsp", "checkCoachLogin",
                "login_name", StubServer.COACH_MOBILE, "login_pwd", StubServer.COACH_PASSWORD);
        User user = new User(RuntimeEnvironment.getApplication());
        user.userId = answer.optString("userid");
        user.mobile = StubServer.COACH_MOBILE;
        user.nickname = answer.optString("coach_name");
        user.versionCode = 1;
        user.save();
    }

    /** Sends a request through the app's own client, as another device of the coach would, and waits for a successful answer. */
    protected static JSONObject call(String path, String action, Object... keyValues) throws Exception {
        JSONObject answer = answer(path, action, keyValues);
        assertTrue(answer.toString(), answer.optBoolean("type"));
        return answer;
    }

    /** Sends a request through the app's own client and waits for the server's answer, whatever it is. */
    protected static JSONObject answer(String path, String action, Object... keyValues) throws Exception {
        OkHttpManager request = UrlManager.okHttp(RuntimeEnvironment.getApplication()).path(path).action(action);
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put((String) keyValues[i], keyValues[i + 1]);
        }
        final JSONObject[] answer = new JSONObject[1];
        request.post(new OkHttpManager.Callback() {
            @Override
            public void success(OkHttpManager.Result result) {
                answer[0] = result.jsonObject(false);
            }

            @Override
            public void failure(OkHttpManager.Result result) {
            }
        });
        await(action, () -> answer[0] != null);
        return answer[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /** Starts the activity that the given one started last, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Presses OK on the dialog shown last. */
    protected static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The next activity the given one started, as an intent that names its class. */
    protected static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The text of the Snackbar shown in the activity, or null. */
    protected static String snackbar(Activity activity) {
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
