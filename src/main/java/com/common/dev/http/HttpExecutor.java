/*
 * Posts Runnables to one static Handler on the main looper, and every execute, runOnUi and delayed
 * variant forwards to post or postDelayed. All of them therefore run on the main thread in posting
 * order. Because the handler is shared, removeCallbacks cancels pending runs of a Runnable
 * whichever method posted it.
 */
package com.common.dev.http;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行：所有名称都投递到同一个主线程Handler（后台执行见TaskExecutor）
 */
public class HttpExecutor {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void execute(Runnable runnable) {
        post(runnable);
    }

    public static void executeDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runOnUi(Runnable runnable) {
        post(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        post(runnable);
    }

    public static void runOnUiDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }
}
