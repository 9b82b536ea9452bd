/*
 * Fetches URLs over HttpURLConnection into memory, and runs blocking work on a new thread while
 * delivering results through a Handler bound to the main Looper. get and getString block, so they
 * belong inside an async Job rather than on the main thread.
 */
package com.dh.hhreader.utils;

import android.os.Handler;
import android.os.Looper;

import com.dh.commonutilslib.LogUtil;
import com.dh.mysharelib.callback.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求与后台任务
 */
public class HttpUtils {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Work for async; it may throw, and async turns that into a null result.
     */
    public interface Job<T> {
        T run() throws Exception;
    }

    /**
     * An answer other than 200 throws an IOException.
     */
    public static byte[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take at most 5 s and each read at most 10 s; either timeout surfaces as
        // an IOException.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole body into memory in 8 KB chunks until read returns -1 at end of
            // stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs both on success and after the non-200 throw.
            conn.disconnect();
        }
    }

    public static String getString(String url) throws IOException {
        // Always decodes as UTF-8, whatever charset the response declares.
        return new String(get(url), "UTF-8");
    }

    /**
     * Runs the job on a background thread and hands its result to the callback on the main
     * thread, or null when the job failed.
     */
    public static <T> void async(final Job<T> job, final Callback<T> callback) {
        new Thread() {
            @Override
            public void run() {
                // Stays null when the job throws, so the callback cannot tell a failure from a job
                // that returned null.
                T result = null;
                try {
                    result = job.run();
                } catch (Exception e) {
                    LogUtil.e("HttpUtils", "job error! " + e);
                }
                final T finalResult = result;
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(finalResult);
                    }
                });
            }
        }.start();
    }
}
