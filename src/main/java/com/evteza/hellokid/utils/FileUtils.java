/*
 * Static file helpers that pick and create storage folders, report free space on the data
 * partition, and find and prune the app's log folder. They also delete files under a folder and
 * turn a File into a FileProvider content Uri. The log helpers all build the folder from the
 * application's external files dir plus the log folder constant.
 */
package com.evteza.hellokid.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.evteza.hellokid.AppConstant;
import com.evteza.hellokid.MyApplication;

import java.io.File;
import java.util.Arrays;

/**
 * 文件工具类
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Uses the shared storage root when media is mounted, otherwise the app-specific external dir;
     * the folder is created if missing, and the mkdirs result is only logged.
     */
    public static File createFileDir(Context context, String filesDir) {
        String saveDir;
        if (FileUtils.isMountedSDCard()) {
            // 如果SD卡可用，就在SD卡下创建文件夹
            saveDir = Environment.getExternalStorageDirectory() + File.separator + filesDir;
        } else {
            saveDir = context.getExternalFilesDir(null) + File.separator + filesDir;
        }

        File dir = new File(saveDir);
        if (!dir.exists()) {
            boolean isMkdir = dir.mkdirs();
            Log.i(TAG, saveDir + " has created. " + isMkdir);
        }
        return dir;
    }

    /**
     * 判断SD卡是上否可用
     *
     * @return SD卡可用返回true, 否则返回false
     */
    public static boolean isMountedSDCard() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            Log.w(TAG, "SDCARD is not MOUNTED !");
        }
        return false;
    }

    /**
     * 获取可用的内部存储空间大小字符串
     * @param context Context对象
     * @return 可用的内部存储空间大小字符串,
     * 比如200.99MB
     */
    public static String getAvailableInternalMemorySize(Context context) {
        File path = Environment.getDataDirectory();//获取data下面的文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();//获取每一块的大小
        long availableBlocks = stat.getAvailableBlocksLong();//获取data目录可以有多少块
        // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
        // 4096000, which Formatter turns into a readable size.
        return Formatter.formatFileSize(context, availableBlocks * blockSize);
    }

    /**
     * Same product as above, returned as raw bytes.
     */
    public static long getFreeSize() {
        File path = Environment.getDataDirectory();//获取data下面的文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();//获取每一块的大小
        long availableBlocks = stat.getAvailableBlocksLong();//获取data目录可以有多少块
        return availableBlocks * blockSize;
    }

    public static File getLogDir() {
        File logDir = MyApplication.getInstance().getExternalFilesDir(null);
        return new File(logDir, AppConstant.MY_DIRECTORY_LOG);
    }
    public static File getLogFile() {
        return new File(getLogDir().getAbsolutePath() + File.separatorChar + "logs_0.csv");
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath 文件路径
     * @return true 存在
     */
    public static Boolean isExsit(String filePath) {
        // Any exception during the check is logged and reported as false.
        Boolean isFile = false;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                isFile = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "判断文件失败-->" + e.getMessage());
        }
        return isFile;
    }

    /**
     * 日志目录中的文件多于一个时，删除其中所有文件
     */
    public static void delFileWithoutLastFile() {
        File dirFile = getLogDir();
        if(!dirFile.exists()){
            return;
        }

        if (dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            if (files!=null&&files.length > 1) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

    }
    public static File[] getLogFiles(){
        File logDir = getLogDir();
        if(!logDir.exists()){
            return null;
        }
        if (!logDir.isDirectory()) {
            return null;
        }
        // Returns null when the folder is missing or is not a directory; subfolders and files that
        // cannot be written are left out.
        return logDir.listFiles(file -> file.isFile() && file.canWrite());
    }

    public static void deleteOldLogFiles(){
        File[] files = getLogFiles();
        int leaveTotal = 5;

        if(files!=null&&files.length>leaveTotal){
            // Sorted oldest first, so the loop removes the first length minus 5 entries; e.g. 8
            // files lose the 3 oldest and the newest 5 remain.
            Arrays.sort(files, (o1, o2) -> Long.compare(o1.lastModified(),o2.lastModified()));
            for(int i=0;i<files.length-leaveTotal;i++){
                File file = files[i];
                if(!file.delete()){
                    Log.e(TAG, "Failed to delete: "+file.getPath());
                }
            }

        }
    }

    public static void deleteFileRecurse(File f){
	    // Removes every regular file in the tree, walking into subfolders, but leaves the
	    // directories themselves in place, f included.
	    if(f.isDirectory()){
	    	File[] files = f.listFiles();
	    	if(files!=null && files.length>0){
		    	for (File file : files) {
		    		if(file!=null){
						if (file.isFile()) {
							file.delete();
						} else if (file.isDirectory()) {
							deleteFileRecurse(file);
						}
		    		}
				}
	    	}
	    }
    }


    private static final String fileProviderAuthority = "com.evteza.cloud.campus.files";

    /**
     * The authority must match a provider declared for the app, and the file must lie under a path
     * that provider exposes, or FileProvider throws IllegalArgumentException.
     */
    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(MyApplication.getInstance(), fileProviderAuthority, file);
    }
}
