/*
 * Prefixes paths with the server base, which is read on every call, so a changed preference
 * applies to the next URL built.
 */
package com.dh.hhreader.utils;

import com.dh.commonutilslib.SpUtil;

/**
 * 书城服务器地址，设置项 server_url 可改为其它服务器
 */
public class UrlUtils {

    public static String getUrl(String path) {
        return SpUtil.getInstance().getString("server_url", "http://localhost:8080") + path;
    }

    public static String getImageUrl(String cover) {
        // For cover a.jpg the result is the base followed by /images/a.jpg.
        return getUrl("/images/" + cover);
    }
}
