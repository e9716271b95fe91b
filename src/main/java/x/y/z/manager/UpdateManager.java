/*
 * Asks the server for the latest app version and, when the answer names a newer version code than
 * the installed one, shows a dialog that opens the download page. A caller builds it with
 * newInstance, may chain mode, then calls check. The request runs asynchronously and its callbacks
 * read both fields later, so the Activity must still be usable when the answer arrives.
 */
package x.y.z.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;

/**
 * 向服务器查询最新版本, 比安装的版本新时提示去下载页下载.
 * mode 0: 自动检查, 已是最新或检查失败时不提示; 其他: 手动检查, 都提示.
 */
public class UpdateManager {
    private Activity mActivity;
    /**
     * Stays 0 unless mode is called, so a bare newInstance(a).check() is an automatic check.
     */
    private int mMode;

    public static UpdateManager newInstance(Activity activity) {
        return new UpdateManager(activity);
    }

    private UpdateManager(Activity activity) {
        mActivity = activity;
    }

    public UpdateManager mode(int mode) {
        mMode = mode;
        return this;
    }

    public void check() {
        UrlManager.okHttp(mActivity)
                .path(UrlManager.PATH_COACH_ACCOUNT)
                .action("getAppVersion")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject object = result.jsonObject(false);
                        int versionCode = mActivity.getPackageManager()
                                .getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                        // An offer needs type true and a strictly greater code: server 2 against
                        // installed 1 offers, but 1 against 1 does not. A null answer or missing
                        // keys fall back to false and 0 and go to the mode branch.
                        if (object != null && object.optBoolean("type", false)
                                && object.optInt("version_code", 0) > versionCode) {
                            offer(object.optString("version_name", ""));
                        } else if (mMode != 0) {
                            LogManager.tS(mActivity, "已是最新版本");
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (mMode != 0) {
                            LogManager.tS(mActivity, "检查更新失败");
                        }
                    }
                });
    }

    private void offer(String versionName) {
        new AlertDialog.Builder(mActivity)
                .setTitle("发现新版本 " + versionName)
                .setMessage("是否前往下载最新版本？")
                .setNegativeButton("以后再说", null)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW leaves the download address to whatever app handles that
                        // URI.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.SHARE_DOWNLOAD)));
                    }
                })
                .show();
    }
}
