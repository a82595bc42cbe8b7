/*
 * Runnable that calls a Callable on the current thread and posts the result to the main-thread
 * handler, where it is passed to the ResultCallback.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util;

import java.util.concurrent.Callable;

public class CallableResultPoster<T> implements Runnable {

    public final Callable callable;

    public final VideoExecutor.ResultCallback<T> callback;

    public CallableResultPoster(Callable<T> callable,
            VideoExecutor.ResultCallback<T> callback) {
        this.callable = callable;
        this.callback = callback;
    }

    @Override
    public void run() {
        T t = null;
        try {
            t = (T) callable.call();
        } catch (Exception e) {
            // A failing callable is only printed, and the callback still runs with null.
            e.printStackTrace();
        }
        // Copied into an effectively final local so that the posted Runnable can capture it.
        T finalT = t;
        VideoExecutor.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // Exceptions thrown by the callback are caught so they do not propagate
                    // through the main looper.
                    try {
                        callback.onResult(finalT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
