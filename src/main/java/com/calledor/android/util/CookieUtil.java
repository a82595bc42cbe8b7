/*
 * Reads and writes cookies per URL through the process-wide CookieManager instance.
 */
package com.calledor.android.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.List;

/**
 * The web views' cookie store, shared with the React Native code.
 */
public class CookieUtil {

    public static String get(Context context, String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        // When there is no cookie for the URL, this gives an empty string, so callers need no null
        // check.
        return cookie == null ? "" : cookie;
    }

    public static void set(Context context, String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
        CookieManager.getInstance().flush();
    }

    public static void set(Context context, String url, List<String> cookies) {
        for (String cookie : cookies) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        // A single flush after the loop writes the whole list to storage, not one flush per
        // cookie.
        CookieManager.getInstance().flush();
    }
}
