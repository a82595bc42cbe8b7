/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    private static Handler ms_handler;

    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    public static void runOnUiThread(Runnable runnable, long delayInMs) {
        synchronized (UiThreadUtil.class) {
            if (ms_handler == null) {
                ms_handler = new Handler(Looper.getMainLooper());
            }
        }
        ms_handler.postDelayed(runnable, delayInMs);
    }
}
