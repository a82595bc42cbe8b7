package com.calledor.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One-shot delays on the main looper; the listener gets code 0.
 */
public class Timer {

    public static void sleep(Context context, long milliSecond, final FinishListener<Object> listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onFinish(0, "", null), milliSecond);
    }

    /**
     * The listener is dropped when the activity is finishing or destroyed by then.
     */
    public static void sleepNoDestroy(final Activity activity, long milliSecond, final FinishListener<Object> listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                listener.onFinish(0, "", null);
            }
        }, milliSecond);
    }
}
