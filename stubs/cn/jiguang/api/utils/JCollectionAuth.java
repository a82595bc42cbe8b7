/* Stand-in for the push SDK's collection switch (cn.jiguang), which is not served. */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    private static boolean ms_auth;

    public static void setAuth(Context context, boolean auth) {
        ms_auth = auth;
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
    }
}
