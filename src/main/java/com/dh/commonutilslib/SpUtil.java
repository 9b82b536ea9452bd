/*
 * Wraps one private SharedPreferences file behind a static instance. init must create that
 * instance first, because until then getInstance returns null.
 */
package com.dh.commonutilslib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences，使用前在 Application 中 init
 */
public class SpUtil {

    private static SpUtil sInstance;
    private final SharedPreferences mPrefs;

    private SpUtil(Context context) {
        mPrefs = context.getSharedPreferences("sp_util", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sInstance = new SpUtil(context);
    }

    public static SpUtil getInstance() {
        return sInstance;
    }

    public int getInt(String key) {
        // A missing key reads as 0, so a stored 0 and an absent key look the same.
        return mPrefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    /**
     * Values share the sp_util file, so a key used here replaces any earlier value stored under
     * the same key.
     */
    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
