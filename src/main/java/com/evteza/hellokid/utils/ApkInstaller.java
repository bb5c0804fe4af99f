/*
 * Downloads an APK through the system DownloadManager and then starts installing it, reporting
 * each outcome through an optional (success, message) callback. A static map links each
 * DownloadManager id to its ApkInstallTask, and one shared completion receiver uses that map to
 * hand the finished download back to its task. The task checks the download status, then either
 * installs the file or, when unknown-source installs are not yet allowed, opens the system
 * settings page. In that last case the caller must keep the returned task and call
 * checkPendingTask later to finish the install.
 */
package com.evteza.hellokid.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.evteza.hellokid.MyApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * APK安装工具类
 * 支持下载并自动安装APK文件
 */
public class ApkInstaller {

    private static final String TAG = "ApkInstaller";
    /**
     * Maps the id returned by DownloadManager.enqueue to the task that queued it, so the shared
     * receiver can route a completion broadcast; an entry is added after enqueue and removed once
     * onDownloadComplete has handled the status.
     */
    private static final Map<Long, ApkInstallTask> downloadTasks = new HashMap<>();
    /**
     * One receiver serves every task; it stays null until the first download starts and is set
     * back to null by unregisterReceiver.
     */
    private static BroadcastReceiver downloadCompleteReceiver = null;

    /**
     * 下载并安装APK
     *
     * @param context       上下文（可以使用Application Context）
     * @param downloadUrl   下载地址
     * @param appName       应用名称（用于通知显示）
     * @return 下载任务对象
     */
    public static ApkInstallTask downloadAndInstall(Context context, String downloadUrl, String appName) {
        // Passes a null callback, so every failure is silent and the only signal is a null return
        // when the URL is empty.
        return downloadAndInstall(context, downloadUrl, appName, null);
    }

    /**
     * 下载并安装APK（带回调）
     *
     * @param context       上下文（可以使用Application Context）
     * @param downloadUrl   下载地址
     * @param appName       应用名称（用于通知显示）
     * @param callback      安装结果回调，参数为(success, errorMessage)
     * @return 下载任务对象
     */
    public static ApkInstallTask downloadAndInstall(Context context, String downloadUrl, String appName, BiConsumer<Boolean, String> callback) {
        // An empty or null URL is rejected before any task is built, so no receiver is registered
        // and nothing is queued.
        if (TextUtils.isEmpty(downloadUrl)) {
            if (callback != null) {
                callback.accept(false, "下载地址为空");
            }
            return null;
        }

        // The download is queued at once; the caller keeps the returned task only if it needs
        // checkPendingTask after a permission prompt.
        ApkInstallTask task = new ApkInstallTask(context, downloadUrl, appName, callback);
        task.startDownload();
        return task;
    }

    /**
     * 注册下载完成广播接收器
     */
    private static void registerDownloadReceiver() {
        try {
            Context context = getAppContext();
            // The receiver is created only once; later calls return here and reuse it, and nothing
            // is registered when the application instance is null.
            if (context == null || downloadCompleteReceiver != null) {
                return;
            }

            downloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        // -1 is the default for a missing extra, so a broadcast without an id is
                        // ignored.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadId != -1) {
                            // Downloads this class did not queue, or ones already handled and
                            // removed, have no entry and are skipped.
                            ApkInstallTask task = downloadTasks.get(downloadId);
                            if (task != null) {
                                task.onDownloadComplete(downloadId);
                            }
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Registered as exported so the broadcast sent by the system download service can
            // reach it; ContextCompat requires this flag to be stated.
            ContextCompat.registerReceiver(context, downloadCompleteReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            // Failures are only printed, so later downloads still queue but their completions are
            // never delivered.
            e.printStackTrace();
        }
    }

    /**
     * 注销下载完成广播接收器
     */
    public static void unregisterReceiver() {
        try {
            Context context = getAppContext();
            if (context != null && downloadCompleteReceiver != null) {
                context.unregisterReceiver(downloadCompleteReceiver);
            }
            // Cleared even when nothing was unregistered, so the next download registers a fresh
            // receiver.
            downloadCompleteReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取应用Context
     */
    private static Context getAppContext() {
        // 尝试从MyApplication获取
        return MyApplication.getInstance();
    }

    /**
     * APK安装任务类
     */
    public static class ApkInstallTask {
        private final Context context;
        private final String downloadUrl;
        private final String appName;
        private final BiConsumer<Boolean, String> callback;
        /**
         * Set only after a successful enqueue; onDownloadComplete compares against it.
         */
        private long downloadId;
        /**
         * Absolute path of the target file, fixed before the download is queued and later read by
         * checkAndInstall and checkPendingTask.
         */
        private String apkFilePath;
        /**
         * Becomes true only after the unknown-sources settings page was opened; checkPendingTask
         * does nothing while it is false.
         */
        private boolean hasPendingTask = false;

        public ApkInstallTask(Context context, String downloadUrl, String appName,
                              BiConsumer<Boolean, String> callback) {
            // Keeps the application context, so a task that outlives the calling screen does not
            // hold on to it.
            this.context = context.getApplicationContext();
            this.downloadUrl = downloadUrl;
            this.appName = appName;
            this.callback = callback;
        }

        /**
         * 开始下载
         */
        public void startDownload() {
            try {
                // The app-specific external downloads folder needs no storage permission; it is
                // null when shared storage is unavailable.
                File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir == null) {
                    notifyCallback(false, "无法创建下载目录");
                    return;
                }

                // 生成文件名
                String fileName = generateFileName(downloadUrl);
                // The timestamp name is used only when generateFileName returns null.
                if (fileName == null) {
                    fileName = "app_" + System.currentTimeMillis() + ".apk";
                }

                File file = new File(downloadDir, fileName);
                // Recorded before enqueue because the completion path has only this string to find
                // the file.
                apkFilePath = file.getAbsolutePath();

                // 如果文件已存在，先删除
                if (file.exists()) {
                    // Removes a file left by an earlier download so the new download is written to
                    // the exact path stored in apkFilePath.
                    file.delete();
                }

                // 创建下载请求
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                // Writes straight to the chosen file rather than to a location DownloadManager
                // picks.
                request.setDestinationUri(Uri.fromFile(file));
                request.setTitle(appName);
                request.setDescription("正在下载 " + appName);
                // The notification is shown while the download runs.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                // Either Wi-Fi or mobile data may carry the download.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                // Sets the package-archive MIME type so the finished file is listed as an APK.
                request.setMimeType("application/vnd.android.package-archive");

                // 获取下载管理器
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager == null) {
                    notifyCallback(false, "下载服务不可用");
                    return;
                }

                // 注册广播接收器
                registerDownloadReceiver();

                // 开始下载
                downloadId = downloadManager.enqueue(request);
                // Without this entry the receiver cannot find the task and the install step never
                // runs.
                downloadTasks.put(downloadId, this);

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from building or queuing the request ends up here; no map entry is
                // made.
                notifyCallback(false, "下载启动失败: " + e.getMessage());
            }
        }

        /**
         * 下载完成回调
         */
        private void onDownloadComplete(long id) {
            // Ignores ids that belong to a different download.
            if (id != downloadId) {
                return;
            }

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                notifyCallback(false, "下载服务不可用");
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // try-with-resources closes the cursor on every path, including when the status read
            // throws.
            try (Cursor cursor = downloadManager.query(query)) {
                // If no row comes back, neither branch runs, no callback fires, and the task is
                // still removed below.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    
                    // Only STATUS_SUCCESSFUL leads to installing; every other status is reported
                    // as a failure.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 下载成功，检查并安装
                        checkAndInstall();
                    } else {
                        int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        // COLUMN_REASON holds the DownloadManager error or pause code, which is
                        // passed unchanged into the message.
                        int reason = cursor.getInt(reasonColumnIndex);
                        notifyCallback(false, "下载失败，错误码: " + reason);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyCallback(false, "查询下载状态失败: " + e.getMessage());
            }

            // 移除任务
            downloadTasks.remove(downloadId);
        }

        /**
         * 检查权限并安装APK
         */
        private void checkAndInstall() {
            // The path is null only if startDownload failed before setting it.
            if (apkFilePath == null) {
                notifyCallback(false, "APK文件路径为空");
                return;
            }

            File apkFile = new File(apkFilePath);
            // The file may be gone if it was deleted after the download finished; no install is
            // attempted then.
            if (!apkFile.exists()) {
                notifyCallback(false, "APK文件不存在");
                return;
            }

            // 检查安装权限
            if (checkInstallPermission()) {
                installApk(apkFile);
            } else {
                // 请求安装权限
                requestInstallPermission();
            }
        }

        /**
         * 检查是否有未知来源安装权限
         */
        private boolean checkInstallPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 the unknown-sources permission is granted per app, and this
                // reports whether this package holds it.
                return context.getPackageManager().canRequestPackageInstalls();
            }
            return true; // Android 8.0以下默认有权限
        }

        /**
         * 请求安装权限
         */
        private void requestInstallPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Opens the unknown-sources page for this package only, through the package: URI.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is required because the stored context is the application context, not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                try {
                    context.startActivity(intent);
                    // Set only once the page has actually opened, so a failed launch leaves no
                    // pending install.
                    hasPendingTask = true; // 标记有待处理的任务
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyCallback(false, "无法打开安装权限设置页面: " + e.getMessage());
                }
            }
        }

        /**
         * 检查是否有待处理的安装任务
         */
        public void checkPendingTask() {
            // Repeats the permission check because the user may have left the settings page
            // without granting it.
            if (hasPendingTask) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (context.getPackageManager().canRequestPackageInstalls()) {
                        // Reuses the path stored by startDownload; the download is not fetched
                        // again.
                        File apkFile = new File(apkFilePath);
                        if (apkFile.exists()) {
                            installApk(apkFile);
                        } else {
                            notifyCallback(false, "APK文件不存在");
                        }
                    } else {
                        // Reported as a failure; hasPendingTask stays true, so a later call can
                        // check the permission again.
                        notifyCallback(false, "用户未授权安装未知应用权限");
                    }
                }
            }
        }

        /**
         * 安装APK
         */
        private void installApk(File apkFile) {
            try {
                // Calls the install helper from the Blankj utilcode library, not this package's
                // AppUtils; success here means the system install screen was started, not that the
                // app was installed.
                com.blankj.utilcode.util.AppUtils.installApp(apkFile);
                notifyCallback(true, "安装启动成功");
            } catch (Exception e) {
                e.printStackTrace();
                notifyCallback(false, "安装启动失败: " + e.getMessage());
            }
        }

        /**
         * 从URL生成文件名
         */
        private String generateFileName(String url) {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            try {
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                if (!fileName.endsWith(".apk")) {
                    fileName += ".apk";
                }
                return fileName;
            } catch (Exception e) {
                // Any exception yields null, which sends startDownload to its timestamp name.
                return null;
            }
        }

        /**
         * 通知回调
         */
        private void notifyCallback(boolean success, String message) {
            // Every outcome goes through here, so a task built without a callback reports nothing.
            if (callback != null) {
                callback.accept(success, message);
            }
        }
    }
}
