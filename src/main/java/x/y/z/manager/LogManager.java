/*
 * d, i and e write to Logcat only while debug is on. Toasts and snackbars always show.
 */
package x.y.z.manager;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class LogManager {
    /**
     * Starts on, so logs print until setDebug(false) is called.
     */
    private static boolean sDebug = true;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sDebug) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sDebug) Log.e(tag, msg);
    }

    public static void tS(Context context, int resId) {
        // tS and tL differ only in how long the toast stays: short or long.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void tS(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void tL(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void shortSnackbar(View view, int resId) {
        // Snackbar walks up from the view to find a parent to show in.
        Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show();
    }

    public static void shortSnackbar(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
    }
}
