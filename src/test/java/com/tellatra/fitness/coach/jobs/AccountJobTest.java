/*
 * Drives the account screens against the stub server that JobTest starts. Each test starts
 * activities with start or next, types with type, clicks views and waits with await, then checks
 * the next started screen, the stored User or the Snackbar text. The stub server also supplies
 * verification codes and, through setAppVersion, the version the update check sees. The Wechat
 * profile given to UMShareAPI.setAccount is reset after each test so it cannot leak into the next.
 */
package com.tellatra.fitness.coach.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.FindPasswordActivity;
import com.tellatra.fitness.coach.activity.ForgetPasswordActivity;
import com.tellatra.fitness.coach.activity.LauncherActivity;
import com.tellatra.fitness.coach.activity.LoginActivity;
import com.tellatra.fitness.coach.activity.MainActivity;
import com.tellatra.fitness.coach.activity.ModifyInfoActivity;
import com.tellatra.fitness.coach.activity.RegisterActivity;
import com.tellatra.fitness.coach.activity.SettingActivity;
import com.tellatra.fitness.coach.activity.WebpageView;
import com.tellatra.fitness.coach.activity.WelcomeActivity;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import x.y.z.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign-up, sign-in, password and sign-out, from the screens they start on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends JobTest {

    /**
     * Differs from StubServer.COACH_MOBILE, so registration uses a number other than the seeded
     * coach's.
     */
    private static final String NEW_MOBILE = "13912345678";

    @After
    public void signOutOfWechat() {
        UMShareAPI.setAccount(null);
    }

    /**
     * Sets the text directly; no key events or input method are involved.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and returns the snackbar it brings, after the previous one has gone. */
    private static String refusal(Activity activity, int id) throws Exception {
        // Without this pause a Snackbar from an earlier click could still be on screen, and await
        // would return its stale text at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(id).performClick();
        await("snackbar", () -> snackbar(activity) != null);
        return snackbar(activity);
    }

    /** The title of the update offer on screen, or null. */
    private static String offer() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // A dialog that was shown earlier but is no longer showing counts as no offer.
        return title == null || !dialog.isShowing() ? null : title.getText().toString();
    }

    private static String userId() {
        // A fresh User is built on each call so the value follows the last save.
        return new User(RuntimeEnvironment.getApplication()).userId;
    }

    @Test
    public void backDoesNothingOnTheLauncher() {
        LauncherActivity launcher = start(LauncherActivity.class);
        // Both halves of the press are dispatched, as a real back key sends them.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void welcomeAsksPermissionsShowsTwoPagesAndLeadsToRegisterOrLogin() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        assertEquals(12450, shadowOf(welcome).getLastRequestedPermission().requestCode);
        ViewPager pager = welcome.findViewById(R.id.pager_view);
        assertEquals(2, pager.getAdapter().getCount());
        // Join is clicked from the second and last page.
        pager.setCurrentItem(1);
        welcome.findViewById(R.id.tv_join).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(welcome));

        // A new welcome screen checks login from its first page.
        welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.tv_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(welcome));
    }

    @Test
    public void welcomeExplainsThePermissionBeforeAskingAgain() {
        // With a rationale due for CALL_PHONE, the screen must not request straight away; it shows
        // a Snackbar whose action makes the request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        WelcomeActivity welcome = start(WelcomeActivity.class);
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        // Runs the posted work so the Snackbar is attached before its action view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(12450, shadowOf(welcome).getLastRequestedPermission().requestCode);
    }

    @Test
    public void welcomeAsksAgainForPermissionsStillMissing() {
        // Only CALL_PHONE is granted, so a request must still be made for whatever else is
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        WelcomeActivity welcome = start(WelcomeActivity.class);
        assertEquals(12450, shadowOf(welcome).getLastRequestedPermission().requestCode);
    }

    @Test
    public void welcomeSendsASignedInCoachToMain() throws Exception {
        // signIn stores a user and session cookie, so join leads to Main instead of Register.
        signIn();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.tv_join).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(welcome));
    }

    @Test
    public void registerWithACodeSignsInAndOpensMain() throws Exception {
        final RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.et_username, NEW_MOBILE);
        final TextView codeButton = register.findViewById(R.id.tv_security_code);
        codeButton.performClick();
        // The await ends when the button shows a number from 0 to 59, e.g. 59 or 7, the countdown
        // that follows sending the code.
        await("code sent and countdown", () -> codeButton.getText().toString().matches("[1-5]?\\d"));
        assertFalse(codeButton.isEnabled());
        // Uses the code the stub server issued for this number, so the server's check passes.
        type(register, R.id.et_security_code, server.verifyCode(NEW_MOBILE));
        type(register, R.id.et_password, "abcdef");
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
        register.findViewById(R.id.tv_register).performClick();
        await("main screen", register::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(register));
        // A non-empty stored id shows registration also signed the coach in.
        assertFalse(userId().isEmpty());
    }

    @Test
    public void registerRefusesMissingOrWrongInput() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        // Each refusal peels off one check in order: nothing typed, then a three-character
        // password, then the unchecked agreement. Only with all three fixed does the server judge
        // the code 0000.
        assertEquals("请输入手机号码", refusal(register, R.id.tv_register));
        type(register, R.id.et_username, NEW_MOBILE);
        type(register, R.id.et_security_code, "0000");
        type(register, R.id.et_password, "abc");
        assertEquals("密码至少6位数字或字母", refusal(register, R.id.tv_register));
        type(register, R.id.et_password, "abcdef");
        assertEquals("请勾选智能健身用户协议", refusal(register, R.id.tv_register));
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
        assertEquals("验证码错误", refusal(register, R.id.tv_register));
        // Refusals leave the screen open.
        assertFalse(register.isFinishing());
    }

    @Test
    public void theUserAgreementOpensInAWebpage() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        register.findViewById(R.id.tv_service).performClick();
        Intent next = shadowOf(register).getNextStartedActivity();
        WebpageView page = start(WebpageView.class, next);
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The agreement is a bundled asset page, not fetched from the server.
        assertEquals("file:///android_asset/service.html", shadowOf(web).getLastLoadedUrl());
        // A link keeps its escapes, and the page can hand its title back.
        String link = "http://www.coach-site.example/faq?q=a%2Bb%20c&r=100%";
        // The link mixes %2B, %20 and a bare trailing %; any decoding or re-encoding would change
        // the loaded address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // WebView exposes to page script only methods carrying @JavascriptInterface on API 17 and
        // later, so the annotation must be present on showSource.
        assertNotNull(shadowOf(web).getJavascriptInterface("local_obj").getClass()
                .getMethod("showSource", String.class).getAnnotation(JavascriptInterface.class));
        // Only the back key closes the page.
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // A volume key goes to onKeyDown and must not close the page.
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        assertFalse(page.isFinishing());
    }

    @Test
    public void signInRefusesAWrongPasswordAndEmptyFields() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        assertEquals("请先输入用户名/密码", refusal(login, R.id.tv_login));
        type(login, R.id.et_username, StubServer.COACH_MOBILE);
        type(login, R.id.et_password, "wrong-password");
        // The refusal for a wrong password comes back through the login request, and the screen
        // stays open.
        assertEquals("密码错误", refusal(login, R.id.tv_login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInWithWechatOpensMain() throws Exception {
        // Profile fields handed to UMShareAPI.setAccount before the click; the test expects the
        // nickname to end up in the stored User.
        Map<String, String> profile = new HashMap<>();
        profile.put("openid", "wx-openid-1");
        profile.put("nickname", "微信教练");
        profile.put("headimgurl", "http://media.example/head.png");
        profile.put("sex", "1");
        UMShareAPI.setAccount(profile);
        final LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.ll_wechat).performClick();
        await("main screen", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login));
        User user = new User(RuntimeEnvironment.getApplication());
        assertFalse(user.userId.isEmpty());
        assertEquals("微信教练", user.nickname);
    }

    /** Sets a new password through the code screen given, then checks that only the new one signs in. */
    private void replacePassword(final ForgetPasswordActivity forget) throws Exception {
        type(forget, R.id.et_username, StubServer.COACH_MOBILE);
        forget.findViewById(R.id.tv_security_code).performClick();
        // Waiting until the server holds a code for this mobile proves the code request arrived
        // before the code is typed.
        await("code sent", () -> server.verifyCode(StubServer.COACH_MOBILE) != null);
        type(forget, R.id.et_security_code, server.verifyCode(StubServer.COACH_MOBILE));
        forget.findViewById(R.id.tv_next).performClick();
        await("new password screen", forget::isFinishing);
        // The new-password screen is started with the exact intent the code screen sent, with
        // whatever extras it carries.
        final FindPasswordActivity find = start(FindPasswordActivity.class, shadowOf(forget).getNextStartedActivity());
        type(find, R.id.et_password, "newpass1");
        type(find, R.id.et_password_again, "newpass2");
        // Mismatched entries are refused and the screen stays open for a second try.
        assertEquals("两次输入的密码不一致", refusal(find, R.id.tv_modify));
        type(find, R.id.et_password_again, "newpass1");
        find.findViewById(R.id.tv_modify).performClick();
        await("password set", find::isFinishing);

        final LoginActivity again = start(LoginActivity.class);
        type(again, R.id.et_username, StubServer.COACH_MOBILE);
        type(again, R.id.et_password, StubServer.COACH_PASSWORD);
        // StubServer.COACH_PASSWORD, valid before the change, must now be refused.
        assertEquals("密码错误", refusal(again, R.id.tv_login));
        type(again, R.id.et_password, "newpass1");
        again.findViewById(R.id.tv_login).performClick();
        await("main screen", again::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(again));
    }

    @Test
    public void aForgottenPasswordIsReplacedByANewOne() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.tv_forget_password).performClick();
        // The code screen is reached from login's forget-password link with the intent login
        // started.
        replacePassword(start(ForgetPasswordActivity.class, shadowOf(login).getNextStartedActivity()));
    }

    @Test
    public void theProfileChangesThePassword() throws Exception {
        signIn();
        ModifyInfoActivity info = start(ModifyInfoActivity.class);
        info.findViewById(R.id.ll_modify_pwd).performClick();
        ForgetPasswordActivity change = start(ForgetPasswordActivity.class, shadowOf(info).getNextStartedActivity());
        // The same screen class serves both entries; the action bar title is what tells the
        // profile's change-password entry apart.
        assertEquals("修改密码", change.getSupportActionBar().getTitle());
        replacePassword(change);
    }

    @Test
    public void signOutClearsTheUserAndReturnsToLogin() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.rl_mine_setting).performClick();
        // next fails unless settings is the screen main started.
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.btn_exit_login).performClick();
        // Presses the positive button of the sign-out confirmation dialog.
        confirm();
        // Sign-out finishes Main as well as leading settings to login.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(setting));
        assertEquals("", userId());
        // No preference key with the COOKIES_ prefix may remain, so no stored cookie survives
        // sign-out.
        for (String key : PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().keySet()) {
            assertFalse(key, key.startsWith("COOKIES_"));
        }
        // answer is used instead of call because call asserts a successful type; the server must
        // now treat the request as signed out.
        assertEquals("请先登录", answer("action/coachjson/coach_account.jsp", "getCoachInfo").optString("msg"));
        LauncherActivity launcher = start(LauncherActivity.class);
        // Three seconds of looper time let the launcher's delayed routing run, as in LauncherTest,
        // and it now routes to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), nextStarted(launcher));
    }

    @Test
    public void backOnMainSendsTheTaskToTheBackground() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back moves the task behind others instead of finishing Main.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainOffersANewerVersionOnly() throws Exception {
        signIn();
        start(MainActivity.class);
        // Two seconds of real time, idling the looper, give the first Main's update check time to
        // get its answer; with the seeded version no offer must appear.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(offer());
        // The server now reports version code 2, name 1.1; UpdateManager offers only for a code
        // strictly greater than the installed one, and builds its title from this name.
        server.setAppVersion(2, "1.1");
        start(MainActivity.class);
        await("update offer", () -> offer() != null);
        assertEquals("发现新版本 1.1", offer());
    }
}
