/*
 * Builds and shows a MaterialDialog with a title, a message and two buttons in a single call.
 */
package com.dh.hhreader.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogUtils {

    public static void showDialog(Context context, String title, String content,
                                  String negative, String positive,
                                  MaterialDialog.SingleButtonCallback onNegative,
                                  MaterialDialog.SingleButtonCallback onPositive) {
        // Text and callbacks go straight to the builder; showConfirmDialog passes null for
        // onNegative, so only the positive button runs caller code.
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .negativeText(negative)
                .positiveText(positive)
                .onNegative(onNegative)
                .onPositive(onPositive)
                .show();
    }

    /**
     * Confirmation variant: the negative button gets its text but no callback.
     */
    public static void showConfirmDialog(Context context, String title, String content,
                                         String negative, String positive,
                                         MaterialDialog.SingleButtonCallback onPositive) {
        showDialog(context, title, content, negative, positive, null, onPositive);
    }
}
