/*
 * Stand-in for the one-tap phone sign-in SDK (cn.jiguang.verifysdk), which is not served. A sign-in
 * service: it never signs anyone in. Init answers that the service is not available, and so does
 * every later call.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;

public class JVerificationInterface {
    /** The SDK's "init failed" code. */
    private static final int INIT_FAILED = 8004;
    private static final String UNAVAILABLE = "one-tap sign-in is not available";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context, RequestCallback<String> callback) {
        callback.onResult(INIT_FAILED, UNAVAILABLE);
    }

    public static boolean isInitSuccess() {
        return false;
    }

    public static boolean checkVerifyEnable(Context context) {
        return false;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        listener.onResult(INIT_FAILED, UNAVAILABLE, "", "", null);
    }

    public static void loginAuth(Context context, int timeout, VerifyListener listener) {
        listener.onResult(INIT_FAILED, UNAVAILABLE, "", null);
    }

    public static void clearPreLoginCache(Context context) {
    }
}
