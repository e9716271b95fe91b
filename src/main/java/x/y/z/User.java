/*
 * Holds the logged-in coach's profile as public fields, all loaded at once from the default
 * preferences when the object is built. Edits change only the fields. save writes every field back
 * in one edit, and clear blanks the profile fields so that a following save stores an empty
 * profile. Each instance is a snapshot: one User does not see another's save until it is built
 * again.
 */
package x.y.z;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import x.y.z.manager.SpManager;

/**
 * 当前登录的教练, 保存在默认的 SharedPreferences 中
 */
public class User {
    /**
     * Prefix for every profile key, keeping those keys apart from other entries in the same
     * default preferences, such as the cookies OkHttpManager stores there.
     */
    private static final String KEY = "USER_";

    /**
     * Strings start as "" and load with "" as their default, so after construction they are never
     * null unless a caller assigns null.
     */
    public String userId = "";
    public String avatar = "";
    public String mobile = "";
    public String username = "";
    public String nickname = "";
    /**
     * Numbers load as 0 when nothing has been saved for them.
     */
    public int sex;
    public int age;
    public long birthday;
    public int height;
    public int weight;
    public String gym_name = "";
    public String gym_address = "";
    public int gym_id;
    public String specialty_array = "";
    public int versionCode;

    private SharedPreferences mSharedPreferences;

    public User(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences sp = mSharedPreferences;
        userId = sp.getString(KEY + "userId", "");
        avatar = sp.getString(KEY + "avatar", "");
        mobile = sp.getString(KEY + "mobile", "");
        username = sp.getString(KEY + "username", "");
        nickname = sp.getString(KEY + "nickname", "");
        sex = sp.getInt(KEY + "sex", 0);
        age = sp.getInt(KEY + "age", 0);
        birthday = sp.getLong(KEY + "birthday", 0);
        height = sp.getInt(KEY + "height", 0);
        weight = sp.getInt(KEY + "weight", 0);
        gym_name = sp.getString(KEY + "gym_name", "");
        gym_address = sp.getString(KEY + "gym_address", "");
        gym_id = sp.getInt(KEY + "gym_id", 0);
        specialty_array = sp.getString(KEY + "specialty_array", "");
        // Read under SpManager's key without the USER_ prefix, so the value is shared with any
        // other code that uses that key.
        versionCode = sp.getInt(SpManager.VERSION_CODE, 0);
    }

    public void save() {
        // apply updates the in-memory preferences at once and writes to disk later, so a User
        // built right after save already sees the new values.
        mSharedPreferences.edit()
                .putString(KEY + "userId", userId)
                .putString(KEY + "avatar", avatar)
                .putString(KEY + "mobile", mobile)
                .putString(KEY + "username", username)
                .putString(KEY + "nickname", nickname)
                .putInt(KEY + "sex", sex)
                .putInt(KEY + "age", age)
                .putLong(KEY + "birthday", birthday)
                .putInt(KEY + "height", height)
                .putInt(KEY + "weight", weight)
                .putString(KEY + "gym_name", gym_name)
                .putString(KEY + "gym_address", gym_address)
                .putInt(KEY + "gym_id", gym_id)
                .putString(KEY + "specialty_array", specialty_array)
                .putInt(SpManager.VERSION_CODE, versionCode)
                .apply();
    }

    /**
     * 清空教练资料; versionCode 是安装的版本, 不是教练资料, 保留 (个人资料页 clear 后 save 不会再显示欢迎页)
     */
    public void clear() {
        // Only the fields change here; the stored profile stays as it was until save is called.
        userId = "";
        avatar = "";
        mobile = "";
        username = "";
        nickname = "";
        sex = 0;
        age = 0;
        birthday = 0;
        height = 0;
        weight = 0;
        gym_name = "";
        gym_address = "";
        gym_id = 0;
        specialty_array = "";
    }
}
