/*
 * Persists the app's stored version code and login flag in the default SharedPreferences. One
 * Editor is created per instance. The setters only stage changes on that Editor, and nothing is
 * saved until apply() is called on the same instance. Reads go straight to the stored preferences,
 * so staged values are not visible until applied.
 */
package x.y.z.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//使用PreferenceManager 获取系统 SharedPreferences
public class SpManager {
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String IS_LOGIN = "IS_LOGIN";
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public static SpManager newInstance(Context context) {
        return new SpManager(context);
    }

    private SpManager(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The Editor is kept for the instance's lifetime, so several setters can be batched and
        // then committed by a single apply().
        mEditor = mSharedPreferences.edit();
    }

    public void apply() {
        mEditor.apply();
    }

    public int getVersionCode() {
        // Returns 0 when no version code has been stored yet.
        return mSharedPreferences.getInt(VERSION_CODE, 0);
    }

    public SharedPreferences.Editor setVersionCode(int versionCode) {
        // Returns the shared Editor so the caller can chain further puts; the value is only staged
        // here.
        return mEditor.putInt(VERSION_CODE, versionCode);
    }

    public boolean isLogin() {
        // Defaults to false, so a fresh install reads as logged out.
        return mSharedPreferences.getBoolean(IS_LOGIN, false);
    }

    public SharedPreferences.Editor setLogin(boolean isLogin) {
        return mEditor.putBoolean(IS_LOGIN, isLogin);
    }
}
