/*
 * Static helpers run work on the main thread, on a shared cached thread pool, or on one shared
 * background thread. Each target is created lazily on first use with double-checked locking on the
 * class. The volatile fields make the created instance visible to other threads.
 */
package com.evteza.hellokid.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static volatile Handler handler;
    private static volatile ExecutorService executor;
    /**
     * A single-thread executor runs tasks one after another in submission order.
     */
    private static volatile ExecutorService singleThread;

    private ThreadUtils() {
    }

    public static void runOnMain(Runnable runnable) {
        runOnMain(runnable, 0);
    }

    /**
     * A delay of 0 still posts to the main looper's queue, so the task runs later rather than
     * inline, even when called from the main thread.
     */
    public static void runOnMain(Runnable runnable, long delayedMs) {
        if (handler == null) {
            synchronized (ThreadUtils.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        handler.postDelayed(runnable, delayedMs);
    }

    /**
     * @see ExecutorService#execute(Runnable)
     */
    public static void runOnWorker(Runnable action) {
        if (executor == null) {
            synchronized (ThreadUtils.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(action);
    }


    /**
     * @see ExecutorService#execute(Runnable)
     */
    public static void runOnSingleWorker(Runnable action) {
        if (singleThread == null) {
            synchronized (ThreadUtils.class) {
                if (singleThread == null) {
                    singleThread = Executors.newSingleThreadExecutor();
                }
            }
        }
        singleThread.execute(action);
    }

    /**
     * Only the same Runnable instance that was posted is removed. Before any runOnMain call there
     * is no handler and nothing to remove.
     */
    public static void removeOnMain(Runnable runnable) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
