/*
 * Resets a forgotten password in two steps: a tap on the code label asks the server to send a
 * verification code to the typed phone number, and once the code is typed, the next action asks
 * the server to check the number and code together. A sent code starts a 60-second countdown on
 * the code label, driven by a Timer whose ticks are posted to mHandler; onDestroy cancels that
 * timer. A verified code stores the returned user id, hands the code to FindPasswordActivity and
 * closes this screen.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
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

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passing exactly this string to start(Context, String) makes onCreate show it ("change
     * password") as the toolbar title; any other title, or none, gets the default toolbar.
     */
    public  static  final String VALUE_TITLE = "修改密码";
    private static final String ARG_TITLE = "ARG_TITLE";

    private CoordinatorLayout coordinator;
    private TextView tvSecurityCode;
    private EditText etUsername;
    private EditText etSecurityCode;

    /**
     * Seconds left in the resend countdown, decremented once per tick and put back to 60 when it
     * reaches zero, so a later successful send counts from 60 again.
     */
    private int timeCounter = 60;
    /**
     * Created anew on each successful code request and cancelled when the countdown ends or the
     * activity is destroyed.
     */
    private Timer timer;

    public static void start(Context context) {
        Intent starter = new Intent(context, ForgetPasswordActivity.class);
        context.startActivity(starter);
    }
    
    public static void start(Context context, String title) {
        Intent starter = new Intent(context, ForgetPasswordActivity.class);
        starter.putExtra(ARG_TITLE, title);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        if(VALUE_TITLE.equals(getIntent().getStringExtra(ARG_TITLE))) {
            initToolbar(VALUE_TITLE);
        } else {
            initToolbar();
        }

        coordinator = (CoordinatorLayout)findViewById(R.id.coordinator);
        etUsername = (EditText)findViewById(R.id.et_username);
        etSecurityCode = (EditText)findViewById(R.id.et_security_code);
        tvSecurityCode = (TextView)findViewById(R.id.tv_security_code);
        // Only the code label gets this activity as its click listener here, while onClick also
        // handles tv_next by id.
        if(tvSecurityCode != null) {
            tvSecurityCode.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_security_code) {
            IMEManager.closeIME(etUsername);
            getSecurityCode();
        } else if(v.getId() == R.id.tv_next) {
            IMEManager.closeIME(etUsername);
            // Both fields must be non-empty before any request; the phone check comes first, so
            // with both empty only the phone prompt ("enter the phone number first") shows.
            if(etUsername.getText().toString().length() <=0) {
                LogManager.shortSnackbar(coordinator, "请先输入手机号码");
            } else if(etSecurityCode.getText().toString().length() <=0) {
                LogManager.shortSnackbar(coordinator, "请先输入验证码");
            } else {
                get();
            }
        }
    }

    /**
     * Asks coach_account.jsp, with action validateVerify, whether the typed code matches the phone
     * number; nothing is sent when netCheck fails, and the pending call is kept in mCall.
     */
    private void get() {
        if(UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(this).path("action/coachjson/coach_account.jsp")
                    .put("action", "validateVerify")
                    .put("mobile", etUsername.getText().toString())
                    .put("verify", etSecurityCode.getText().toString())
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            // A failed request reports a generic failure when a network exists and
                            // a no-network message otherwise.
                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject object = result.jsonObject(false);
                            if (object != null) {
                                // A missing or false "type" counts as rejection, and the server's
                                // "msg" is shown, or an empty message if it sent none.
                                if (object.optBoolean("type", false)) {
                                    User user = new User(mActivity);
                                    // Falls back to "0" when the reply has no userid;
                                    // LauncherActivity treats "0" as no logged-in user and routes
                                    // to login.
                                    user.userId = object.optString("userid", "0");
                                    user.save();
                                    Intent intent = new Intent(mActivity, FindPasswordActivity.class);
                                    // The verified code travels with the Intent, and finish()
                                    // takes this screen off the back stack so back does not return
                                    // here.
                                    intent.putExtra(FindPasswordActivity.ARG_VERIFY, etSecurityCode.getText().toString());
                                    startActivity(intent);
                                    finish();
                                } else {
                                    LogManager.shortSnackbar(coordinator, object.optString("msg", ""));
                                }
                            } else {
                                // A body that could not be read as a JSON object gets the
                                // unknown-response message.
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            }
                        }
                    });
        }
    }


    /**
     * Requests a code for the typed number from login.jsp with action getverify and opt 5. The
     * label stays disabled from the request until the reply fails, is rejected, or the countdown
     * ends, so no second request can start while one is pending or counting.
     */
    private void getSecurityCode() {
        String username = etUsername.getText().toString();
        if(username.length() <= 0) {
            LogManager.shortSnackbar(coordinator, "请先输入手机号码");
            return ;
        }
        if (UrlManager.netCheck(mActivity, coordinator)) {
            tvSecurityCode.setEnabled(false);
            mCall = UrlManager.okHttp(this).path("action/userjson/login.jsp")
                    .action("getverify")
                    .put("opt", 5)
                    .put("mobile", username)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            tvSecurityCode.setEnabled(true);
                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject object = result.jsonObject(false);
                            if (object != null) {
                                if (object.optBoolean("type", false)) {
                                    // Ticks start 1000 ms after success and repeat every 1000 ms.
                                    // Trace: the first tick shows "59", the 59th shows "1", and
                                    // the 60th brings the counter to 0, which cancels the timer,
                                    // resets it to 60, re-enables the label and restores its text
                                    // to "验证码" (verification code).
                                    timer = new Timer();
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Timer runs its tasks on its own thread, so each tick
                                            // hands the counter and view work to mHandler, keeping
                                            // all of it on that handler's thread.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    timeCounter--;
                                                    if (timeCounter == 0) {
                                                        timer.cancel();
                                                        timeCounter = 60;
                                                        tvSecurityCode.setEnabled(true);
                                                        tvSecurityCode.setText("验证码");
                                                    } else {
                                                        tvSecurityCode.setText(String.valueOf(timeCounter));
                                                    }
                                                }
                                            });
                                        }
                                    }, 1000, 1000);
                                    // Tells the user to expect the code by an incoming phone call.
                                    LogManager.shortSnackbar(coordinator, "请注意接听验证码来电");
                                } else {
                                    tvSecurityCode.setEnabled(true);
                                    LogManager.shortSnackbar(coordinator, object.optString("msg", ""));
                                }
                            } else {
                                tvSecurityCode.setEnabled(true);
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        // timer stays null until a code was sent successfully; cancelling it stops further ticks
        // from posting work against a destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
