/*
 * Holds reader preferences in a private read_settings SharedPreferences file, behind a static
 * instance that init creates. Each getter supplies its own default when nothing is stored, and
 * each setter writes in the background with apply. Enum values are stored by name and restored
 * with valueOf.
 */
package com.dh.hhreader.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.commonutilslib.DisplayUtil;
import com.dh.hhreader.view.page.PageMode;
import com.dh.hhreader.view.page.PageStyle;

/**
 * 阅读设置，使用前在 Application 中 init
 */
public class ReadSettings {

    private static ReadSettings sInstance;
    private final SharedPreferences mPrefs;
    /**
     * Computed once at init from 18dp, so the default text size is in pixels for this device; at
     * density 3 it is 54.
     */
    private final int mDefaultTextSize;

    private ReadSettings(Context context) {
        mPrefs = context.getSharedPreferences("read_settings", Context.MODE_PRIVATE);
        mDefaultTextSize = DisplayUtil.dp2px(context, 18);
    }

    public static void init(Context context) {
        sInstance = new ReadSettings(context);
    }

    public static ReadSettings getInstance() {
        return sInstance;
    }

    public boolean isFirstRead() {
        // Defaults to true, so a fresh install counts as a first read until false is stored.
        return mPrefs.getBoolean("first_read", true);
    }

    public void setFirstRead(boolean firstRead) {
        mPrefs.edit().putBoolean("first_read", firstRead).apply();
    }

    public boolean isBrightnessAuto() {
        // Defaults to false when nothing is stored.
        return mPrefs.getBoolean("brightness_auto", false);
    }

    public void setBrightnessAuto(boolean auto) {
        mPrefs.edit().putBoolean("brightness_auto", auto).apply();
    }

    public void setBrightness(int brightness) {
        mPrefs.edit().putInt("brightness", brightness).apply();
    }

    public int getTextSize() {
        // Stored sizes are pixels as well; with nothing stored, a density-2 device gets 36.
        return mPrefs.getInt("text_size", mDefaultTextSize);
    }

    public void setTextSize(int textSize) {
        mPrefs.edit().putInt("text_size", textSize).apply();
    }

    public String getFontType() {
        // The default matches the system key in FontChooseDialog, which needs no downloaded file.
        return mPrefs.getString("font_type", "system");
    }

    public void setFontType(String fontType) {
        mPrefs.edit().putString("font_type", fontType).apply();
    }

    public PageMode getPageMode() {
        // Stored as the constant's name; valueOf throws IllegalArgumentException if the stored
        // name matches no constant.
        return PageMode.valueOf(mPrefs.getString("page_mode", PageMode.SIMULATION.name()));
    }

    public void setPageMode(PageMode pageMode) {
        mPrefs.edit().putString("page_mode", pageMode.name()).apply();
    }

    public PageStyle getPageStyle() {
        // Uses the same name-based storage, with WHITE as the default.
        return PageStyle.valueOf(mPrefs.getString("page_style", PageStyle.WHITE.name()));
    }

    public void setPageStyle(PageStyle pageStyle) {
        mPrefs.edit().putString("page_style", pageStyle.name()).apply();
    }

    public boolean isFullscreen() {
        // Only read here; both display flags default to false.
        return mPrefs.getBoolean("fullscreen", false);
    }

    public boolean isNavBarHidden() {
        return mPrefs.getBoolean("nav_bar_hidden", false);
    }
}
