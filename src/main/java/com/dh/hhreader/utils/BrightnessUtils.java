/*
 * Reads the system brightness settings and overrides brightness only for one activity's window,
 * leaving the system setting itself unchanged.
 */
package com.dh.hhreader.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 窗口亮度，取值 0-255
 */
public class BrightnessUtils {

    public static boolean isAutoBrightness(Context context) {
        // When the mode setting is missing, the default 0 is compared, so the result is false.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static int getScreenBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    public static void setBrightness(Activity activity, int brightness) {
        // Maps the 0-255 range onto the window's 0.0-1.0 scale; for example 128 becomes about 0.5.
        setWindowBrightness(activity, brightness / 255f);
    }

    /**
     * 窗口亮度交还系统
     */
    public static void applyAutoBrightness(Activity activity) {
        setWindowBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private static void setWindowBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        // The attributes must be set back on the window for the change to take effect.
        activity.getWindow().setAttributes(lp);
    }
}
