/*
 * Formats timestamps with the device locale, and converts simplified Chinese to traditional when
 * the app locale uses traditional script or is Taiwan or Hong Kong.
 */
package com.dh.hhreader.utils;

import android.content.Context;
import android.icu.text.Transliterator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String formatTime(long time, String pattern) {
        // A new formatter is built on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * 繁体中文环境下把简体转为繁体
     */
    public static String convertText(String text, Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if ("Hant".equals(locale.getScript()) || "TW".equals(locale.getCountry())
                || "HK".equals(locale.getCountry())) {
            return Transliterator.getInstance("Hans-Hant").transliterate(text);
        }
        return text;
    }
}
