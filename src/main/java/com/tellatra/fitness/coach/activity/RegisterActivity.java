/*
 * Registers a coach account from a phone number, a verification code and a password. Tapping the
 * code label sends getverify for the entered number and, on success, starts a 60-second countdown
 * on that label, which stays disabled until it ends. Tapping register checks the fields in order
 * and calls get, which posts mobilereg behind a progress dialog whose cancel aborts mCall. A
 * successful reply saves a User with the returned id and app version code, opens MainActivity and
 * closes this screen; onDestroy stops the countdown timer.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.IMEManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText etUsername;
    private EditText etPassword;
    private EditText etSecurity;
    private TextView tvSecurityCode;
    private CheckBox checkBox;
    private ProgressDialog progressDialog;
    private Timer mTimer;
    /**
     * Seconds left in the resend countdown; set back to 60 whenever it reaches 0.
     */
    private int mCount = 60;
    private CoordinatorLayout coordinator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initToolbar();
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        etSecurity = (EditText) findViewById(R.id.et_security_code);
        // Built once and reused for every registration attempt; touches outside do not close it,
        // and cancelling it cancels the pending request held in mCall.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在提交注册请求...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCall != null) {
                    mCall.cancel();
                }
            }
        });
        // Created up front so getVerifyCode and onDestroy can always call cancel on it.
        mTimer = new Timer();
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        tvSecurityCode = (TextView) findViewById(R.id.tv_security_code);
        // The click listener is attached only when the layout provides the code label.
        if (tvSecurityCode != null) {
            tvSecurityCode.setOnClickListener(this);
        }
        findViewById(R.id.tv_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first failure: empty number, empty code, password
        // shorter than 6 characters, unchecked agreement box. Example: a 5-character password with
        // everything else filled shows only the password message.
        if (v.getId() == R.id.tv_register) {
            IMEManager.closeIME(etUsername);
            if (etUsername.getText().toString().length() <= 0) {
                LogManager.shortSnackbar(coordinator, "请输入手机号码");
            } else if (etSecurity.getText().toString().length() <= 0) {
                LogManager.shortSnackbar(coordinator, "请先输入验证码");
            } else if (etPassword.getText().toString().length() < 6) {
                LogManager.shortSnackbar(coordinator, "密码至少6位数字或字母");
            } else if (!checkBox.isChecked()) {
                LogManager.shortSnackbar(coordinator, "请勾选智能健身用户协议");
            } else {
                get();
            }
        } else if (v.getId() == R.id.tv_service) {
            // Opens the agreement page bundled in the app's assets inside WebpageView.
            Intent intent = new Intent(mActivity, WebpageView.class);
            intent.putExtra(WebpageView.EXTRA_TITLE, "智能健身用户协议");
            intent.putExtra(WebpageView.EXTRA_URL, "file:///android_asset/service.html");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_security_code) {
            IMEManager.closeIME(etUsername);
            // A code is requested only once a number has been entered; its format is not checked
            // here.
            if (etUsername.getText().toString().length() == 0) {
                LogManager.shortSnackbar(coordinator, "请输入手机号码");
            } else {
                getVerifyCode();
            }
        }
    }

    private void getVerifyCode() {
        if (!UrlManager.netCheck(mActivity, coordinator)) return;
        // Disabled before the request so repeat taps cannot send another while it is pending;
        // every path except success re-enables it.
        tvSecurityCode.setEnabled(false);
        mCall = UrlManager.okHttp(this).path("action/userjson/login.jsp")
                .put("action", "getverify")
                .put("mobile", etUsername.getText().toString())
                .put("opt", "4")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        tvSecurityCode.setEnabled(true);
                        LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        if (json != null) {
                            if (json.optBoolean("type", false)) {
                                // A java.util.Timer cannot schedule again once cancelled, so the
                                // old one is cancelled and replaced before scheduling; this also
                                // stops any countdown still running.
                                tvSecurityCode.setEnabled(false);
                                mTimer.cancel();
                                mTimer = new Timer();
                                // Ticks once a second after a one-second delay, each tick posted
                                // through mHandler where mCount changes and the label updates.
                                // Starting from 60 the label shows 59 down to 1, and on the 60th
                                // tick the timer stops, mCount returns to 60 and the label is
                                // re-enabled with its original text.
                                mTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mCount--;
                                                if (mCount == 0) {
                                                    mTimer.cancel();
                                                    mCount = 60;
                                                    tvSecurityCode.setEnabled(true);
                                                    tvSecurityCode.setText("验证码");
                                                } else {
                                                    tvSecurityCode.setText(String.valueOf(mCount));
                                                }
                                            }
                                        });
                                    }
                                }, 1000, 1000);
                                LogManager.shortSnackbar(coordinator, "请注意接听验证码来电");
                            } else {
                                tvSecurityCode.setEnabled(true);
                                // A refusal shows the server msg, or an empty string when msg is
                                // absent, and lets the user request again.
                                LogManager.shortSnackbar(coordinator, json.optString("msg", ""));
                            }
                        } else {
                            tvSecurityCode.setEnabled(true);
                            LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                        }
                    }
                });
    }

    /**
     * Re-reads the fields at send time and refuses an empty username or password, then checks the
     * network and shows the dialog only if it is not already up.
     */
    private void get() {
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        String code = etSecurity.getText().toString();
        if (username.length() <= 0 || password.length() <= 0) {
            LogManager.shortSnackbar(coordinator, "请先输入用户名/密码");
            return;
        }
        if (!UrlManager.netCheck(mActivity, coordinator)) return;
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        mCall = UrlManager.okHttp(this).path("action/coachjson/coach_account.jsp")
                .put("action", "mobilereg").put("verify", code)
                .put("mobile", username).put("password", password)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (result.hasNetwork()) {
                            LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                        } else {
                            LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        JSONObject json = result.jsonObject(false);
                        // On type true parse saves the user and finishes the screen; the msg
                        // snackbar is still shown afterwards in both outcomes, with a fallback
                        // text when msg is missing.
                        if (json != null) {
                            if (json.optBoolean("type", false)) {
                                parse(json);
                            }
                            LogManager.shortSnackbar(coordinator, json.optString("msg", "未知错误，请重试"));
                        } else {
                            LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                        }
                    }
                });
    }

    /**
     * Stores the returned userid, or "0" when the field is absent, plus the installed version
     * code; if the package lookup fails the version code is left as User had it and the user is
     * still saved.
     */
    private void parse(JSONObject json) {
        LogManager.tS(mActivity, "注册成功");
        User me = new User(mActivity);
        me.userId = json.optString("userid", "0");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            me.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        me.save();
        // Opens MainActivity, reports RESULT_OK to any caller waiting on this screen, then closes
        // registration.
        startActivity(new Intent(mActivity, MainActivity.class));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up navigation closes this screen and explicitly opens WelcomeActivity instead of only
        // returning to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            mActivity.startActivity(new Intent(mActivity, WelcomeActivity.class));
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so no further ticks are scheduled once the activity is destroyed.
        mTimer.cancel();
        super.onDestroy();
    }
}
