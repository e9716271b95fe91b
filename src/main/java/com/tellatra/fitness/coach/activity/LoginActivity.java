/*
 * Runs the coach sign-in screen through two paths: a password login posted to the coach account
 * endpoint, and a WeChat OAuth login through the Umeng share API whose result is then registered
 * with the same endpoint. On success, either path fills the shared User record, saves it and
 * replaces this screen with MainActivity. Each request is stored in mCall so that cancelling the
 * progress dialog can abort the one in flight, and every callback dismisses that dialog first.
 * onActivityResult forwards results to shareAPI so that the OAuth flow can reach authListener.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tellatra.fitness.coach.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.IMEManager;
import x.y.z.manager.JSONManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Opens the login screen from any caller that holds a Context, with no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        context.startActivity(starter);
    }

    private CoordinatorLayout coordinator;
    private EditText etUsername, etPassword;
    private ProgressDialog progressDialog;
    /**
     * Created once in onCreate; both login paths write into it and save it before leaving for
     * MainActivity.
     */
    private User user;
    private ImageView ivClear;
    private UMShareAPI shareAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        user = new User(mActivity);
        initToolbarNoBack();
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        // One spinner dialog serves both requests; show and dismiss are guarded with isShowing, so
        // a repeated tap does not show it twice.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在提交登录请求...");
        // Outside taps are ignored, but the dialog can still be cancelled by Back, which runs the
        // listener below.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // mCall holds the last request started by get() or doOauthLogin, and is null
                // before any request has been sent.
                if (mCall != null) {
                    mCall.cancel();
                }
            }
        });
        shareAPI = UMShareAPI.get(mActivity);
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible only while the username is non-empty: typing one
                // character shows it, and deleting that character hides it again.
                if (s.toString().length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; any id not listed here is ignored.
        if (v.getId() == R.id.tv_register) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else if (v.getId() == R.id.tv_forget_password) {
            startActivity(new Intent(this, ForgetPasswordActivity.class));
        } else if (v.getId() == R.id.tv_login) {
            IMEManager.closeIME(etPassword);
            get();
        } else if (v.getId() == R.id.iv_clear) {
            etUsername.setText("");
        } else if (v.getId() == R.id.ll_wechat) {
            // Starts WeChat authorization; the result comes back through onActivityResult into
            // authListener.
            shareAPI.doOauthVerify(mActivity, SHARE_MEDIA.WEIXIN, authListener);
        }
    }

    /**
     * Reads both fields and sends nothing if either is empty, showing only a snackbar. Otherwise
     * it checks the network, shows the dialog and posts the credentials with action
     * checkCoachLogin.
     */
    private void get() {
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        if (username.length() > 0 && password.length() > 0) {
            // When netCheck returns false, no request is made and the dialog stays hidden.
            if (UrlManager.netCheck(mActivity, coordinator)) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                mCall = UrlManager.okHttp(this)
                        .path("action/coachjson/coach_account.jsp")
                        .put("action", "checkCoachLogin")
                        .put("login_name", username)
                        .put("login_pwd", password)
                        .post(new OkHttpManager.Callback() {
                            @Override
                            public void success(OkHttpManager.Result result) throws Exception {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // A parsed body whose boolean "type" is true counts as success. A
                                // false or missing "type" shows the server's "msg", or an empty
                                // string if it is absent. A body that cannot be parsed shows the
                                // generic unknown-error text.
                                JSONObject object = result.jsonObject(false);
                                if (object != null) {
                                    if (object.optBoolean("type", false)) {
                                        parse(object);
                                    } else {
                                        LogManager.shortSnackbar(coordinator, object.optString("msg", ""));
                                    }
                                } else {
                                    LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                                }
                            }

                            @Override
                            public void failure(OkHttpManager.Result result) throws Exception {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // The failure message differs depending on whether a network was
                                // available: request failure versus no network.
                                if (result.hasNetwork()) {
                                    LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                                } else {
                                    LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                                }
                            }
                        });
            }
        } else {
            LogManager.shortSnackbar(coordinator, "请先输入用户名/密码");
        }
    }

    /**
     * Copies the server's userid, avatar and name into user and uses the typed username as both
     * mobile and username. It stamps the installed versionCode and saves. It then finishes, so
     * that Back from MainActivity does not return here.
     */
    private void parse(JSONObject object) {
        user.userId = object.optString("userid");
        user.avatar = object.optString("coach_headpic");
        user.mobile = etUsername.getText().toString();
        user.username = etUsername.getText().toString();
        user.nickname = object.optString("coach_name");
        try {
            // Looks up this app's own package; if the lookup throws, versionCode keeps its earlier
            // value and the save below still runs.
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            user.versionCode = packageInfo.versionCode;
            user.save();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        user.save();
        startActivity(new Intent(mActivity, MainActivity.class));
        finish();
    }

    /**
     * Sends the third-party identity to setCoachOther as a GET. The platform maps to type 1 for
     * QQ, 2 for WeChat and 3 for Sina, and any other platform keeps the default of 1. Only userid
     * is taken from the reply; the other user fields were already filled by authListener.
     */
    private void doOauthLogin(SHARE_MEDIA platform, String uid, String nickname, String icon) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        int type = 1;
        if (platform == SHARE_MEDIA.QQ) {
            type = 1;
        } else if (platform == SHARE_MEDIA.WEIXIN) {
            type = 2;
        } else if (platform == SHARE_MEDIA.SINA) {
            type = 3;
        }
        // The uid and nickname go under the coach_weixin and weixin_name keys whatever the
        // platform is.
        mCall = UrlManager.okHttp(this)
                .path("action/coachjson/coach_account.jsp")
                .put("action", "setCoachOther")
                .put("type", type)
                .put("coach_weixin", uid)
                .put("weixin_name", nickname)
                .put("coach_headpic", icon)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Uses the same success rule as get(), but sends feedback through
                        // LogManager.tS with the activity instead of a coordinator snackbar.
                        JSONObject object = result.jsonObject(false);
                        if (object != null) {
                            if (object.optBoolean("type", false)) {
                                user.userId = object.optString("userid");
                                // The profile fields set in authListener are saved together with
                                // the returned userid.
                                user.save();
                                startActivity(new Intent(mActivity, MainActivity.class));
                                finish();
                            } else {
                                LogManager.tS(mActivity, object.optString("msg", ""));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }
                });
    }

    /**
     * Called twice per WeChat login. When i is 0, it asks for the platform profile and passes
     * itself again as the listener. When i is 2, it reads the map as profile fields and hands them
     * to doOauthLogin. Any other value of i is only logged.
     */
    private UMAuthListener authListener = new UMAuthListener() {

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            try {
                // Only the keys are logged; the values hold OAuth tokens
                Log.i(TAG, String.valueOf(JSONManager.toJSONObject(new HashMap<String, String>(map)).names()));
                if (i == 0) {
                    shareAPI.getPlatformInfo(mActivity, share_media, authListener);
                } else if (i == 2) {
                    user.avatar = map.get("headimgurl");
                    // The openid becomes the username, and doOauthLogin sends it as the uid.
                    user.username = map.get("openid");
                    user.nickname = map.get("nickname");
                    // The map holds sex as a string, so it is parsed to an int here.
                    user.sex = Integer.parseInt(map.get("sex"));
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // versionCode is only stored in memory here; it is persisted by the save
                        // in doOauthLogin's success branch.
                        user.versionCode = packageInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    doOauthLogin(share_media, user.username, user.nickname, user.avatar);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {

        }
    };

    /**
     * Passes every activity result on to the Umeng API, which is how the WeChat authorization
     * reply reaches authListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareAPI.onActivityResult(requestCode, resultCode, data);
    }

}
