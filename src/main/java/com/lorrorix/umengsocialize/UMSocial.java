/*
 * Wraps Umeng sharing in static helpers: initPlatform registers Weixin, Sina Weibo and QQ
 * credentials with PlatformConfig, and each share call builds a new ShareAction for the given
 * activity. showShareBoard opens a platform picker limited to displaylist, while shareTo sends
 * straight to one platform; both pass the same content and listener through.
 */
package com.lorrorix.umengsocialize;

import android.app.Activity;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMSocial {


    /**
     * Handed to setDisplayList, so these six decide which platforms the board offers; QZONE is not
     * among them.
     */
    public static final SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE,

            SHARE_MEDIA.SINA,
            SHARE_MEDIA.QQ,

            SHARE_MEDIA.EMAIL,
            SHARE_MEDIA.SMS,
    };


    public static void initPlatform() {
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    }

    public static void showShareBoard(Activity aty, ShareContent shareContent, UMShareListener listener) {
        new ShareAction(aty)
                .setDisplayList(displaylist)
                .setShareContent(shareContent)
                .setListenerList(listener)
                .open();
    }

    /**
     * Skips the board, so toMedia need not appear in displaylist.
     */
    public static void shareTo(Activity aty, ShareContent shareContent, UMShareListener listener, SHARE_MEDIA toMedia) {
        new ShareAction(aty).setPlatform(toMedia)
                .setShareContent(shareContent)
                .setListenerList(listener)
                .share();
    }
}
