/*
 * Shows a placeholder at once, then downloads and decodes an image on a new background thread. The
 * result is posted to the main thread as a rounded-corner drawable. Each call starts its own
 * thread and keeps no cache, so loading the same URL twice downloads it twice.
 */
package com.dh.commonutilslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 加载网络图片，加载完成前显示占位图
 */
public class ImageLoader {

    /**
     * Bound to the main looper, so the view updates posted here run on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void loadRoundImage(final Context context, final String url,
                                      final ImageView imageView, final int radius,
                                      int placeholder) {
        // Set before the thread starts, so the placeholder stays in place if the download or
        // decode fails.
        imageView.setImageResource(placeholder);
        new Thread() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        // decodeStream returns null for data it cannot decode, and the placeholder
                        // is then left as it is.
                        return;
                    }
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory
                                    .create(context.getResources(), bitmap);
                            // setCornerRadius takes pixels, so callers pass an already converted
                            // value, such as 3dp run through dp2px.
                            drawable.setCornerRadius(radius);
                            imageView.setImageDrawable(drawable);
                        }
                    });
                } catch (IOException e) {
                    // Only I/O failures are caught and logged here, with the URL included in the
                    // message.
                    LogUtil.e("ImageLoader", "load " + url + " error! " + e);
                }
            }
        }.start();
    }
}
