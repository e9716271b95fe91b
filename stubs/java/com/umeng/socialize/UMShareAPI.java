package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for UMeng's share SDK (sign-in). It reaches no network: the signed-in account is the
 * one a run sets with {@link #setAccount}; with none set, every sign-in is cancelled. Callbacks
 * arrive on the main thread.
 */
public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static Map<String, String> account;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /**
     * The profile the platform would give: openid, nickname, headimgurl, sex. Null signs out.
     */
    public static void setAccount(Map<String, String> profile) {
        account = profile == null ? null : new HashMap<>(profile);
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = null;
        if (account != null) {
            data = new HashMap<>();
            data.put("openid", account.get("openid"));
            data.put("access_token", UUID.randomUUID().toString());
        }
        answer(platform, 0, data, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, 2, account == null ? null : new HashMap<>(account), listener);
    }

    /**
     * No platform screen is ever opened, so no result belongs to the SDK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final SHARE_MEDIA platform, final int action, final Map<String, String> data,
                        final UMAuthListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    listener.onCancel(platform, action);
                } else {
                    listener.onComplete(platform, action, data);
                }
            }
        });
    }
}
