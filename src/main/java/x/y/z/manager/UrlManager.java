/*
 * Collects the server addresses, request paths and share links the app calls. It also builds a
 * preconfigured OkHttpManager carrying a set of common request parameters. Three netCheck
 * overloads test for an available active network. Two of them also show a Snackbar whose action
 * opens the Wi-Fi settings when the network is missing.
 */
package x.y.z.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;

import x.y.z.R;

public class UrlManager {

    /**
     * Mutable and empty until assigned. okHttp reads it at call time, so only managers built after
     * assignment carry the new value.
     */
    public static String MOBILE_IMEI = "";
    public static final String TAG = "FIT753NESS";
    /**
     * Sent as the mobile_type parameter with every request built by okHttp.
     */
    private static final int MOBILE_TYPE = 1;
    private static final String MOBILE_MARKET = "tellatra";    //安卓手机统计渠道
    /**
     * Same host and port as HOST, PORT and SCHEME combined; the SHARE_ links repeat this base in
     * full.
     */
    public static final String DOMAIN = "http://www.app-host.example:80";
    public static final String HOST = "www.app-host.example";
    public static final String PORT = "80";
    public static final String SCHEME = "http";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String PATH_MEMBER = "action/coachjson/member.jsp";
    public static final String PATH_MY_INFO = "action/coachjson/my_info.jsp";
    public static final String PATH_LOGIN = "action/userjson/login.jsp";
    public static final String PATH_COACH_ACCOUNT = "action/coachjson/coach_account.jsp";
    public static final String PATH_USER_INDEX = "action/coachjson/user_index.jsp";
    public static final String PATH_UPPAGE_POST = "action/coachjson/uppagepost.jsp";
    public static final String PATH_QINIU = "action/coachjson/qiniu.jsp";
    /**
     * Unlike the PATH_ constants above, this is a complete URL with no port.
     */
    public static final String PATH_PROBLEM = "http://www.app-host.example/share/faq/list.html";
    public static final String ERRH5 = "file:///android_asset/err.html";
    public static final String SERVICEH5 = "file:///android_asset/service.html";
    /**
     * The SHARE_ links end in '?', so callers append their query string directly.
     */
    public static final String SHARE_COURSE = "http://www.app-host.example:80/share/member_share/share_class.jsp?";
    public static final String SHARE_COACH = "http://www.app-host.example:80/share/member_share/share_coach.jsp?";
    public static final String SHARE_RECORD = "http://www.app-host.example:80/share/member_share/share_record.jsp?";
    public static final String SHARE_DOWNLOAD = "http://www.app-host.example:80/down/member_index.html";
    public static final String QINIU_DOMAIN = "http://cdn-bucket.example";


    /**
     * Returns a new manager on each call, with common parameters already put.
     */
    public static OkHttpManager okHttp(Context context) {
        // language is 0 only when the locale language is exactly "zh". For example, "zh" gives 0
        // and "en" gives 1.
        OkHttpManager okHttpManager = OkHttpManager.newInstance(context)
                .domain(DOMAIN)
                .tag(TAG)
                .put("jpush_registrationid", MOBILE_IMEI)
                .put("mobile_type", MOBILE_TYPE)
                .put("mobile_market", MOBILE_MARKET)
                .put("language", context.getResources().getConfiguration().locale.getLanguage().equals("zh") ? 0 : 1);//获取当前locale,判断中英文
        // mobile_version becomes "v" plus versionName, so "1.2" gives "v1.2". If the lookup
        // throws, the parameter is left out and the manager is still returned.
        try {//获取版本号
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            okHttpManager.put("mobile_version", "v" + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return okHttpManager;
    }

    /**
     * 判断网络连接情况
     * @param context
     * @return 是否有网络(true->有网 false->无网)
     */
    public static boolean netCheck(@NonNull Context context) {
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // short-circuits before isAvailable is called.
        return connect.getActiveNetworkInfo() != null && connect.getActiveNetworkInfo().isAvailable();
    }

    /**
     * 判断网络连接情况(有SnackBar)
     * @param context
     * @param container
     * @return 是否有网络(true->有网 false->无网)
     */

    public static boolean netCheck(@NonNull final Context context, @NonNull ViewGroup container) {
        boolean status = true;
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same availability test as the single-argument overload, repeated here so the Snackbar
        // can be shown on failure.
        if (connect.getActiveNetworkInfo() != null && connect.getActiveNetworkInfo().isAvailable()) {
            status = true;
        } else {
            // The Snackbar attaches to the given container. Its action button starts the system
            // Wi-Fi settings screen through the context captured in the listener.
            Snackbar.make(container, "没有网络连接", Snackbar.LENGTH_LONG)
                    .setAction("去设置", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                            context.startActivity(wifiSettingsIntent);
                        }
                    }).setActionTextColor(context.getResources().getColor(R.color.colorPrimary))
                    .show();
            // Returns false after the Snackbar is shown, so the caller can stop the pending
            // request.
            status = false;
        }
        return status;
    }

    /**
     * 判断网络连接情况(有SnackBar && 自定义提示信息)
     * @param context
     * @param container
     * @param tips
     * @return 是否有网络(true->有网 false->无网)
     */
    public static boolean netCheck(@NonNull final  Context context, @NonNull ViewGroup container, @NonNull String tips) {
        boolean status = true;
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same logic as the two-argument overload; only the Snackbar message differs, taken from
        // tips.
        if (connect.getActiveNetworkInfo() != null && connect.getActiveNetworkInfo().isAvailable()) {
            status = true;
        } else {
            Snackbar.make(container, tips, Snackbar.LENGTH_LONG)
                    .setAction("去设置", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                            context.startActivity(wifiSettingsIntent);
                        }
                    }).setActionTextColor(context.getResources().getColor(R.color.colorPrimary))
                    .show();
            status = false;
        }
        return status;
    }


}
