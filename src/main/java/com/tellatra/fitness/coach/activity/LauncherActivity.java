/*
 * Splash screen that waits 3000 ms and then routes once: to WelcomeActivity when the installed
 * version code differs from the one stored in User, otherwise to LoginActivity or MainActivity
 * depending on the stored user id. The pending route is dropped in onDestroy, and the back key is
 * consumed so it cannot leave the splash early.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.tellatra.fitness.coach.R;

import x.y.z.User;
import x.y.z.base.BaseActivity;

public class LauncherActivity extends BaseActivity {

    private User user;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        user = new User(mActivity);

        // Routing runs 3000 ms after creation, on the thread that created this Handler, unless the
        // screen is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    PackageInfo packageInfo = mActivity.getPackageManager()
                            .getPackageInfo(mActivity.getPackageName(), 0);

                    // A differing stored code, as on first install or after an upgrade, is saved
                    // before leaving so the welcome screen shows once per version code.
                    if (packageInfo.versionCode != user.versionCode) {
                        user.versionCode = packageInfo.versionCode;
                        user.save();
                        mActivity.startActivity(new Intent(mActivity, WelcomeActivity.class));
                        mActivity.finish();
                    } else {
                        // An empty id or "0" means no logged-in user; ForgetPasswordActivity also
                        // stores "0" when the server sends no id.
                        if (TextUtils.isEmpty(user.userId) || "0".equals(user.userId)) {
                            mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
                            mActivity.finish();
                        } else {
                            mActivity.startActivity(new Intent(mActivity, MainActivity.class));
                            mActivity.finish();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
