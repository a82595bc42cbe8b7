/*
 * Saves the WebView cookie string for one host and restores it on a later run, where the host is
 * that of the first menu URL in the home-page setting, so that setting must already be loaded.
 * store reads the cookie header for the host and persists it under Constant.STORE_COOKIE. load
 * splits the saved string on ";" and sets each pair back, counting pending callbacks in a static
 * field and notifying the listener once the last one reports.
 */
package com.calledor.android.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.calledor.android.server.HomePageInfo;

public class CookieStore {
    private static String getDomain() {
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        String url = setting.m_menuSetting.get(0).m_url;
        Uri uri = Uri.parse(url);
        return uri.getHost();
    }

    public static void store(Context context) {
        String cookie = CookieManager.getInstance().getCookie("http://" + CookieStore.getDomain() + "/");
        if (cookie == null) {
            Log.d("mm_fish", "storeCookie null");
        } else {
            Log.d("mm_fish", "storeCookie " + cookie);
            Store.set(context, Constant.STORE_COOKIE, cookie);

            // Flush and sync push the in-memory cookie state to persistent storage.
            CookieManager.getInstance().flush();
            CookieSyncManager.getInstance().sync();
        }
    }

    // Number of setCookie callbacks still pending
    private static int ms_loadSize = 0;

    public static void load(Context context, final FinishListener<Object> listener) {
        context = context.getApplicationContext();

        // Cookie
        CookieSyncManager.createInstance(context);
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String cookie = Store.get(context, Constant.STORE_COOKIE);
        // With nothing saved, success is reported at once so start-up still continues.
        if (cookie.isEmpty()) {
            Log.d("mm_fish", "loadCookie null");
            listener.onFinish(0, "", null);
            return;
        }
        Log.d("mm_fish", "loadCookie " + cookie);

        ValueCallback<Boolean> callback = new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                Log.d("mm_fish2", "setCookie " + aBoolean);

                // One callback is shared by every setCookie call, so the listener fires only after
                // the last pair answers, whether each result was true or false.
                --ms_loadSize;
                if (ms_loadSize == 0) {
                    cookieManager.flush();
                    CookieSyncManager.getInstance().sync();

                    listener.onFinish(0, "", null);
                }
            }
        };
        String[] strPairArray = cookie.split(";");

        // Set before any setCookie call so that an early callback cannot bring the count to zero
        // too soon.
        ms_loadSize = strPairArray.length;
        for (String strPair : strPairArray) {
            // Max-Age 62208000 seconds is 720 days; "a=1" becomes "a=1; Max-Age=62208000; path=/;
            // domain=<host>", and pairs after the first keep the leading space left by the split.
            strPair += "; Max-Age=62208000; path=/; domain=" + CookieStore.getDomain();
            cookieManager.setCookie("http://" + CookieStore.getDomain() + "/", strPair, callback);
        }
    }
}
