/*
 * Shows one non-cancelable, indeterminate progress dialog and keeps it in a static field, so
 * dismiss can close whichever one is open.
 */
package com.dh.commonlibrary.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 加载中对话框，同一时间只显示一个
 */
public class LoadingDialogUtil {

    private static MaterialDialog sDialog;

    public static void show(Context context) {
        // Closes any earlier dialog first, so at most one dialog is tracked at a time.
        dismiss();
        sDialog = new MaterialDialog.Builder(context)
                .content("加载中...")
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public static void dismiss() {
        if (sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
    }
}
