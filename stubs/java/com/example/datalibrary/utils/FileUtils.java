// Stand-in for the Baidu face SDK companion library's FileUtils (not served anywhere).
package com.example.datalibrary.utils;

import android.graphics.Bitmap;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Where the photos of recognised faces are kept.
     */
    public static File getBatchImportSuccessDirectory() {
        File dir = new File(Utils.getApp().getExternalFilesDir(null), "Success-Import");
        dir.mkdirs();
        return dir;
    }

    public static boolean saveBitmap(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A name short enough for the result line: more than 8 characters end in "...".
     */
    public static String spotString(String name) {
        return name != null && name.length() > 8 ? name.substring(0, 8) + "..." : name;
    }
}
