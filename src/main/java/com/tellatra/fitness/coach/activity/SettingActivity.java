/*
 * Settings screen with a push switch stored per user, a cache clear behind a confirmation, and
 * logout. The push flag lives in the "setting_push" preferences under PUSH plus the current user
 * id, and it defaults to on. Cache clearing deletes the cache directory and then shows a progress
 * dialog for a fixed two seconds. After that, cleaned and flag make repeated taps show only
 * messages until the count resets. Logout wipes the user, the cache and the default preferences,
 * then opens the login screen.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tellatra.fitness.coach.R;

import java.util.Timer;
import java.util.TimerTask;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.FileManager;
import x.y.z.manager.LogManager;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    public static final String SETTING_PUSH = "setting_push";
    public static final String PUSH = "push";
    private ViewGroup viewGroup;
    /**
     * Set once a clean has finished. While true, taps on the cache row show messages instead of
     * the dialog.
     */
    private boolean cleaned = false;
    /**
     * Counts taps after a clean; cleanCacheFacker uses it to decide which message to show and when
     * to reset.
     */
    private int flag = 0;
    private SwitchCompat switchPush;

    public static void start(Context context) {
        Intent starter = new Intent(context, SettingActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initToolbar();
        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        findViewById(R.id.ll_clean_cache).setOnClickListener(this);
        findViewById(R.id.btn_exit_login).setOnClickListener(this);
        switchPush = (SwitchCompat) findViewById(R.id.switch_push);
        // The state is read before the listener is attached, so this initial setChecked does not
        // write the value back.
        switchPush.setChecked(getPush());
        switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setPush(true);
                } else {
                    // Turning push off warns with an action that re-checks the switch. That fires
                    // this listener again and stores true.
                    Snackbar.make(viewGroup, "关闭推送将不再推送任何消息", Snackbar.LENGTH_LONG)
                            .setAction("开启", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchPush.setChecked(true);
                                }
                            }).show();
                    setPush(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_clean_cache:
                cleanCacheFacker();
                break;
            case R.id.btn_exit_login:
                exit();
                break;
            default:
                break;
        }
    }


    /**
     * 清理缓存，假
     */
    private void cleanCacheFacker() {
        // Trace after a clean: tap 1 (flag 0) says everything is clean and sets flag to 1. Taps 2
        // to 10 raise flag to 10. Tap 11 resets flag and cleaned, so tap 12 opens the confirmation
        // again.
        if (cleaned) {
            if (flag != 0) {
                if (flag == 10) {
                    Snackbar.make(viewGroup, "好吧，那就再试试", Snackbar.LENGTH_SHORT).show();
                    flag = 0;
                    cleaned = false;
                } else {
                    Snackbar.make(viewGroup, "就算你再点十下也没用的", Snackbar.LENGTH_SHORT).show();
                    flag++;
                }
            } else {
                Snackbar.make(viewGroup, "已经被清理的干干净净啦", Snackbar.LENGTH_SHORT).show();
                flag++;
            }
        } else {
            new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                    .setMessage("缓存文件可以提高加载速度，节省流量，是否清除？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Files are deleted synchronously before the progress dialog appears,
                            // so the dialog's two seconds are a fixed delay, not the time the
                            // deletion takes.
                            FileManager.deleteFiles(mActivity.getCacheDir());

                            final ProgressDialog facker = new ProgressDialog(mActivity);
                            facker.setMessage("缓存清理中");
                            facker.setCancelable(false);
                            facker.show();
                            final Timer mTimer = new Timer();
                            // The TimerTask runs on the timer's background thread, hence
                            // runOnUiThread for the dialog. The timer is cancelled after its
                            // single run.
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // cleaned is set only if the dialog was still showing
                                            // when the delay ended.
                                            if (facker.isShowing()) {
                                                facker.dismiss();
                                                Snackbar.make(viewGroup, "清理成功", Snackbar.LENGTH_SHORT).show();
                                                cleaned = true;
                                            }
                                        }
                                    });
                                    mTimer.cancel();
                                }
                            }, 2000);

                        }
                    })
                    .create().show();
        }
    }

    private void exit() {
        new AlertDialog.Builder(mActivity)
                .setTitle("提示")
                .setMessage("确定要退出登录吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        User user = new User(mActivity);
                        user.clear();
                        EventManager.get().post(EventManager.newUpdate(SettingActivity.class, MainActivity.class));
                        FileManager.deleteFiles(mActivity.getCacheDir());

                        // Only the default preferences are cleared. The separate push preferences
                        // file keeps each user's flag.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        sp.edit().clear().apply();

                        LoginActivity.start(mActivity);
                        LogManager.tS(mActivity, "退出成功，请重新登录");
                        EventManager.get().post(EventManager.newUpdate(SettingActivity.class, MainActivity.class));
                        try {
                            // After clear, the installed versionCode is written back to the user
                            // record before save, so that value survives logout.
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            user.versionCode = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        user.save();
                        finish();
                    }
                }).show();
    }

    private void setPush(boolean isPush) {
        SharedPreferences settings = getSharedPreferences(SETTING_PUSH, MODE_PRIVATE);
        // commit writes synchronously. The key depends on the logged-in user, so each account
        // keeps its own flag.
        settings.edit().putBoolean(PUSH + new User(mActivity).userId, isPush).commit();
    }

    private boolean getPush() {
        SharedPreferences settings = getSharedPreferences(SETTING_PUSH, MODE_PRIVATE);
        // Defaults to true when no value has been stored for this user.
        return settings.getBoolean(PUSH + new User(mActivity).userId, true);
    }
}
