/*
 * Hides the status bar through a window flag, and hides or restores the navigation bar by toggling
 * only its own system UI flags on the decor view.
 */
package com.dh.hhreader.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class SystemUiUtils {

    private static final int NAV_BAR_FLAGS =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideNavBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Sticky immersive mode lets a swipe show the bars briefly without clearing the hide flag;
        // other visibility flags already set are kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | NAV_BAR_FLAGS);
    }

    public static void showNavBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~NAV_BAR_FLAGS);
    }
}
