/*
 * Sends each message to logcat, to a daily text file, or to both, by comparing its Android
 * priority with two thresholds. File writes are queued on one lazily created single-thread
 * executor, so lines land in call order without blocking the caller. That worker reopens the file
 * in append mode for each line and switches to a new file when the day of month changes. install
 * must run first to set the folder, name prefix and version shown in the header. It also chains an
 * uncaught exception handler that writes the crash synchronously before the previous handler runs.
 */
package com.evteza.hellokid.utils;

import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cat {

    /**
     * Not thread-safe; used inside filecatSync, which runs on the single worker, or on a crashing
     * thread just before the process ends.
     */
    private static final SimpleDateFormat SDF_READABLE = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Created on the first file write by runOnSingleWorker; volatile because of its double-checked
     * creation.
     */
    private static volatile ExecutorService singleThread;
    private static String logFileNamePrefix;
    private static String logDir;
    /**
     * Both thresholds start at 0, below Log.VERBOSE (2), so until they are set every priority
     * reaches both logcat and the file.
     */
    private static volatile int logcatLevel;
    private static volatile int logfileLevel;
    /**
     * Null means the file has to be resolved again; filecatSync clears it on a new day and
     * getLogFile rebuilds it.
     */
    private static volatile File logFile = null;
    /**
     * Day of month recorded when logFile was named; it starts at 0, which no real day matches.
     */
    private static volatile int dayOfMonth;
    private static int versionCode;
    private static String versionName;

    private Cat() {
    }

    /**
     * 在需要获取日志的程序入口执行一次
     */
    public static void install(String logDir, String logFileNamePrefix, int versionCode, String versionName) {
        Cat.logDir = logDir;
        Cat.logFileNamePrefix = logFileNamePrefix;
        Cat.versionCode = versionCode;
        Cat.versionName = versionName;
        Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Skips wrapping when our handler is already the default, so calling install twice does
        // not chain it to itself.
        if (!(defaultUEH instanceof MyUEH)) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUEH(defaultUEH));
        }
    }

    public static int getLogcatLevel() {
        return logcatLevel;
    }

    public static void setLogcatLevel(int logcatLevel) {
        Cat.logcatLevel = logcatLevel;
    }

    public static int getLogfileLevel() {
        return logfileLevel;
    }

    public static void setLogfileLevel(int logfileLevel) {
        Cat.logfileLevel = logfileLevel;
    }

    /**
     * The name is the prefix, then an underscore with the eight-digit year, month and day, then
     * .txt. It returns null until install has set logDir, and then file logging does nothing.
     */
    private static File getLogFile() {
        if (logFile == null) {
            synchronized (Cat.class) {
                String dir = logDir;
                if (logFile == null && dir != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd");
                    Calendar c = Calendar.getInstance();
                    dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                    String fileName = logFileNamePrefix + sdf.format(c.getTime()) + ".txt";
                    logFile = new File(dir, fileName);
                }
            }
        }
        return logFile;
    }

    /**
     * 将日志打印到logcat
     *
     * @param priority one of
     *                 {@link Log#VERBOSE}
     *                 {@link Log#DEBUG}
     *                 {@link Log#INFO}
     *                 {@link Log#WARN}
     *                 {@link Log#ERROR}
     *                 {@link Log#ASSERT}
     * @return The number of bytes written.
     */
    public static int logcat(int priority, String tag, String msg) {
        return logcat(priority, tag, msg, null);
    }

    /**
     * 将日志打印到logcat
     *
     * @param priority one of
     *                 {@link Log#VERBOSE}
     *                 {@link Log#DEBUG}
     *                 {@link Log#INFO}
     *                 {@link Log#WARN}
     *                 {@link Log#ERROR}
     *                 {@link Log#ASSERT}
     * @return The number of bytes written.
     */
    public static int logcat(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            // With a throwable, its stack trace text follows the message after a newline, so both
            // go out as a single logcat entry.
            return Log.println(priority, tag, String.format("%s\n%s", msg, Log.getStackTraceString(tr)));
        }
        return Log.println(priority, tag, msg);
    }

    /**
     * 将日志打印到日志文件
     *
     * @param priority one of
     *                 {@link Log#VERBOSE}
     *                 {@link Log#DEBUG}
     *                 {@link Log#INFO}
     *                 {@link Log#WARN}
     *                 {@link Log#ERROR}
     *                 {@link Log#ASSERT}
     */
    public static void filecat(int priority, String tag, String msg) {
        filecat(priority, tag, msg, null);
    }

    /**
     * 将日志打印到日志文件
     *
     * @param priority one of
     *                 {@link Log#VERBOSE}
     *                 {@link Log#DEBUG}
     *                 {@link Log#INFO}
     *                 {@link Log#WARN}
     *                 {@link Log#ERROR}
     *                 {@link Log#ASSERT}
     */
    public synchronized static void filecat(int priority, String tag, String msg, Throwable tr) {
        // The thread id is read here because the write runs later on the worker thread; the
        // synchronized modifier orders the enqueuing across callers.
        long tid = Thread.currentThread().getId();
        runOnSingleWorker(() -> filecatSync(priority, tid, tag, msg, tr));
    }

    private static void filecatSync(int priority, long tid, String tag, String msg, Throwable tr) {
        Calendar c = Calendar.getInstance();
        // Checked on every write: once the day differs from the one recorded when the file was
        // named, getLogFile names a file for the new date.
        if (c.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
            // 跨天后重新生成日志文件
            logFile = null;
        }
        File file = getLogFile();
        if (file == null) return;
        // A file that does not exist yet gets its parent folders created and, once opened, the
        // device and version header before its first line.
        boolean notExist = !file.exists();
        if (notExist) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file, true);
             PrintStream ps = new PrintStream(fos)) {
            if (notExist) {
                printFileHeader(ps, versionName, versionCode);
            }
            // Each line holds time, main thread id, caller thread id, tag and message, e.g.
            // 09:15:02.118 1-57/BdApiUtils: text.
            ps.format("%s %d-%d/%s: %s\n",
                    SDF_READABLE.format(c.getTime()),
                    Looper.getMainLooper().getThread().getId(),
                    tid, tag, msg);
            if (tr != null) {
                tr.printStackTrace(ps);
            }
            ps.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * 打印到日志文件的文件头
     */
    private static void printFileHeader(PrintStream ps, String versionName, int versionCode) {
        String line = "----------------------------------------";
        ps.println(line);
        ps.println("| Log info for debug only");
        ps.println("| brand:        " + Build.BRAND);
        ps.println("| board:        " + Build.BOARD);
        ps.println("| model:        " + Build.MODEL);
        ps.println("| display:      " + Build.DISPLAY);
        ps.println("| release:      " + Build.VERSION.RELEASE);
        ps.println("| sdk:          " + Build.VERSION.SDK_INT);
        ps.println("| version_name: " + versionName);
        ps.println("| version_code: " + versionCode);
        ps.println(line);
        ps.println();
        ps.flush();
    }

    /**
     * 在单线程执行任务
     */
    private static void runOnSingleWorker(Runnable runnable) {
        if (singleThread == null) {
            synchronized (Cat.class) {
                if (singleThread == null) {
                    singleThread = Executors.newSingleThreadExecutor();
                }
            }
        }
        singleThread.execute(runnable);
    }

    /**
     * The file check runs first and never affects the return value. A priority equal to a
     * threshold passes it. The result is logcat's byte count, or 0 when priority is below
     * logcatLevel.
     */
    public static int log(int priority, String tag, String msg, Throwable tr) {
        if (priority >= logfileLevel) {
            filecat(priority, tag, msg, tr);
        }
        if (priority >= logcatLevel) {
            return logcat(priority, tag, msg, tr);
        }
        return 0;
    }

    public static int log(int priority, String tag, String msg) {
        return log(priority, tag, msg, null);
    }

    public static int wtf(String tag, String msg) {
        return log(Log.ASSERT, tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return log(Log.ASSERT, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return log(Log.ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return log(Log.ERROR, tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return log(Log.WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return log(Log.WARN, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return log(Log.INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return log(Log.INFO, tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return log(Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return log(Log.DEBUG, tag, msg, tr);
    }

    public static int v(String tag, String msg) {
        return log(Log.VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return log(Log.VERBOSE, tag, msg, tr);
    }

    /**
     * Set up by install; it keeps whatever handler was the default before, so that handler still
     * runs.
     */
    private static class MyUEH implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultUEH;

        public MyUEH(Thread.UncaughtExceptionHandler defaultUEH) {
            this.defaultUEH = defaultUEH;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The file is written here and now, as filecat's queued write may never run once the
            // process ends. The previous handler runs last, so the platform's crash handling still
            // happens.
            filecatSync(Log.ERROR, Thread.currentThread().getId(), "MyUEH", t.getName(), e);
            logcat(Log.ERROR, "MyUEH", t.getName(), e);
            if (defaultUEH != null) {
                defaultUEH.uncaughtException(t, e);
            }
        }
    }
}
