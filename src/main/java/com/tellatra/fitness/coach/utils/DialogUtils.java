/*
 * Builds a bottom-sheet share panel for one activity: createShareDialog inflates share_panel,
 * saves the content and listener in fields and wires six buttons. Five buttons call
 * UMSocial.shareTo with a fixed platform and then dismiss; the sixth dismisses and hands the
 * target URL to the system chooser as plain text. The dialog comes back unshown, so the caller
 * must call show().
 */
package com.tellatra.fitness.coach.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.tellatra.fitness.coach.R;
import com.lorrorix.umengsocialize.UMSocial;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class DialogUtils {

    private Activity mActivity;
    private Dialog mDialog;
    /**
     * The click handlers read these fields when clicked, not when created, so calling
     * createShareDialog again on the same instance changes what an earlier panel shares and which
     * dialog it dismisses.
     */
    private ShareContent mShareContent;
    private UMShareListener mUMShareListener;

    public DialogUtils(Activity aty) {
        this.mActivity = aty;
    }

    public Dialog createShareDialog(ShareContent shareContent, UMShareListener listener) {
        mShareContent = shareContent;
        mUMShareListener = listener;
        mDialog = new BottomSheetDialog(mActivity);
        View view = LayoutInflater.from(mActivity)
                .inflate(R.layout.share_panel, null);
        mDialog.setContentView(view);

        // 微信好友
        view.findViewById(R.id.ll_share_wx)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Shares first and dismisses after; results reach the listener given to
                        // createShareDialog.
                        UMSocial.shareTo(mActivity, mShareContent, mUMShareListener, SHARE_MEDIA.WEIXIN);
                        mDialog.dismiss();
                    }
                });
        // 微信朋友圈
        view.findViewById(R.id.ll_share_wxc).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UMSocial.shareTo(mActivity, mShareContent, mUMShareListener, SHARE_MEDIA.WEIXIN_CIRCLE);
                mDialog.dismiss();
            }
        });
        // QQ
        view.findViewById(R.id.ll_share_qq).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        UMSocial.shareTo(mActivity, mShareContent, mUMShareListener, SHARE_MEDIA.QQ);
                        mDialog.dismiss();
                    }
                });
        //QQ Zone
        view.findViewById(R.id.ll_share_qzone).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // QZONE is offered here although UMSocial.displaylist leaves it out.
                        UMSocial.shareTo(mActivity, mShareContent, mUMShareListener, SHARE_MEDIA.QZONE);
                        mDialog.dismiss();
                    }
                });
        // 微博
        view.findViewById(R.id.ll_share_weibo).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        UMSocial.shareTo(mActivity, mShareContent, mUMShareListener, SHARE_MEDIA.SINA);
                        mDialog.dismiss();
                    }
                });
        // 其他分享
        view.findViewById(R.id.ll_share_other).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Unlike the other buttons, this dismisses before leaving the app for the
                        // chooser.
                        mDialog.dismiss();
                        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
                        shareIntent.setType("text/plain");
                        // Only the target URL goes out; any title or text set in the ShareContent
                        // is not sent.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mShareContent.mTargetUrl);
                        // createChooser shows the picker every time, even when the user has set a
                        // default app for ACTION_SEND.
                        mActivity.startActivity(Intent.createChooser(shareIntent, "\u9009\u62e9\u5206\u4eab"));
                    }
                });
        return mDialog;
    }

}
