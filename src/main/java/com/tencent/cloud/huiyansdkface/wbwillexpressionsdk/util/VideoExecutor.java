/*
 * Runs recording work on a single background thread and provides the main-thread handler that
 * CallableResultPoster posts results to. Each submission first drops any tasks still waiting in
 * the queue, so a new task replaces older pending work. Every task logs the pool's counts before
 * it runs.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.common.WbThreadFactory;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 录像 子线程任务池
 */
public class VideoExecutor {
    public static final String logTag = "com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.e.b";
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    static {
        // With one worker thread, tasks run strictly one after another.
        executor = Executors.newFixedThreadPool(1,
                new WbThreadFactory("wbcfWillVideoRecord"));
    }

    @SuppressLint("NewApi")
    public static void logQueueStatus() {
        ThreadPoolExecutor tpe = ((ThreadPoolExecutor) executor);
        int activeCount = tpe.getActiveCount();
        long task = tpe.getTaskCount();
        long completedTask = tpe.getCompletedTaskCount();
        // tasksTodo estimates the queued tasks; for example, taskCount 5, completed 3 and active 1
        // gives 1. ThreadPoolExecutor reports these counts only approximately.
        WLogger.d(logTag,
                "taskCount=" + task + ",competed=" + completedTask + ",active="
                        + activeCount + ",tasksTodo=" + (task - completedTask - activeCount));
    }

    @SuppressLint("NewApi")
    public static void submit(Runnable runnable) {
        // After shutdown, the task is dropped with only a warning.
        if (executor.isShutdown()) {
            WLogger.w(logTag, "already shutDown!");
            return;
        }
        BlockingQueue blockingQueue = ((ThreadPoolExecutor) executor).getQueue();
        // Clearing the queue discards older pending work, so only the newest submission waits
        // behind the task that is already running.
        blockingQueue.clear();
        executor.submit(wrapWithStatusLog(runnable));
    }

    public static Runnable wrapWithStatusLog(Runnable runnable) {
        return () -> {
            VideoExecutor.logQueueStatus();
            runnable.run();
        };
    }

    public static ExecutorService executor;


    public interface ResultCallback<T> {

        void onResult(T value);
    }
}
