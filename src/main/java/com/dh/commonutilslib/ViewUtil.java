/*
 * Changes the visibility of any number of views in one call.
 */
package com.dh.commonutilslib;

import android.view.View;

public class ViewUtil {

    public static void show(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View... views) {
        for (View view : views) {
            // Uses GONE rather than INVISIBLE, so hidden views also give up their layout space.
            view.setVisibility(View.GONE);
        }
    }
}
