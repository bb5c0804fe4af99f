/*
 * Runs tasks on a lazily created cached thread pool, or posts them to a main-looper Handler with
 * optional delay and cancellation.
 */
package com.baidu.idl.face.main.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static volatile ExecutorService sCachedThreadPoolExecutor;

    private ThreadUtils() {
    }

    public static void runOnWorker(final Runnable runnable) {
        // Double-checked locking: the volatile read skips the lock once the pool exists, and the
        // second check stops two racing callers from each creating one.
        if (sCachedThreadPoolExecutor == null) {
            synchronized (ThreadUtils.class) {
                if (sCachedThreadPoolExecutor == null) {
                    sCachedThreadPoolExecutor = Executors.newCachedThreadPool();
                }
            }
        }
        sCachedThreadPoolExecutor.execute(runnable);
    }

    public static void runOnMain(Runnable action) {
        runOnMain(action, 0);
    }

    public static void runOnMain(Runnable action, long delay) {
        mainHandler.postDelayed(action, delay);
    }

    /**
     * Removes only pending posts of this same Runnable instance that have not yet run.
     */
    public static void removeMain(Runnable action) {
        mainHandler.removeCallbacks(action);
    }
}
