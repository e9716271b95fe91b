/*
 * Reads and writes the scale settings one key at a time in the private "scale_setting" file.
 * Getters read the stored value each time, falling back to a fixed default for a key never
 * written, and setters store at once.
 */
package quarero.redo.ble.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scale's settings, kept in SharedPreferences. Codes: sex 1 man, else woman; unit 1 KG,
 * 2 LB, 3 ST:LB; level 0 to 2; type 1 fat scale, 2 body scale, 3 baby scale; age is the birth
 * date "year-month-day", "" while unset.
 */
public class SettingUtil {

    /**
     * Getters and setters go through this with no cached copy, so a value set through one
     * SettingUtil is seen by every other at its next get.
     */
    private SharedPreferences mSp;

    public SettingUtil(Context context) {
        // Android hands out one shared preferences object per file name within the process, so
        // separate instances of this class work on the same data.
        mSp = context.getSharedPreferences("scale_setting", Context.MODE_PRIVATE);
    }

    public int getNumber() {
        // Defaults until the matching setter runs: number 1, sex 1 (man), unit 1 (KG), height 170,
        // level 0, type 1 (fat scale), auto true.
        return mSp.getInt("number", 1);
    }

    public void setNumber(int number) {
        // apply updates memory at once and writes the file in the background, so a following get
        // already returns the new value.
        mSp.edit().putInt("number", number).apply();
    }

    public int getSex() {
        return mSp.getInt("sex", 1);
    }

    public void setSex(int sex) {
        mSp.edit().putInt("sex", sex).apply();
    }

    public int getUnit() {
        return mSp.getInt("unit", 1);
    }

    public String getAgeString() {
        return mSp.getString("age", "");
    }

    public void setAge(String age) {
        mSp.edit().putString("age", age).apply();
    }

    public int getHeight() {
        return mSp.getInt("height", 170);
    }

    public void setHeight(int height) {
        mSp.edit().putInt("height", height).apply();
    }

    public int getLevel() {
        return mSp.getInt("level", 0);
    }

    public void setLevel(int level) {
        mSp.edit().putInt("level", level).apply();
    }

    public int getType() {
        return mSp.getInt("type", 1);
    }

    public void setType(int type) {
        mSp.edit().putInt("type", type).apply();
    }

    public boolean getAuto() {
        return mSp.getBoolean("auto", true);
    }

    public void setAuto(boolean auto) {
        mSp.edit().putBoolean("auto", auto).apply();
    }
}
