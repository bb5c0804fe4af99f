/*
 * Keeps a process-wide singleton that owns an encrypted MMKV store opened in multi-process mode,
 * builds face image paths, shrinks images before upload and serves the face-match threshold.
 * getImagePath names each file after a user code and the current time in milliseconds, and
 * uploadImageFile parses both back out of the name. Compression runs Luban first, then lowers JPEG
 * quality until the result fits a size cap.
 */
package com.evteza.hellokid.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evteza.hellokid.MyApplication;
import com.evteza.hellokid.utils.AppUtils;
import com.tencent.mmkv.MMKV;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import top.zibin.luban.Luban;

public class LocalManager {

    private static final String TAG = "LocalManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile LocalManager manager;
    final String cryptKey = "CRYPT_KEY_PLACEHOLDER";
    public final MMKV kv = MMKV.mmkvWithID("evteza", MMKV.MULTI_PROCESS_MODE, cryptKey);
    /**
     * -1 means "not loaded yet"; getFaceThreshold replaces it with the stored value on first read
     * and caches it.
     */
    private float faceThreshold = -1;

    public static LocalManager getInstance() {
        if (manager == null) {
            synchronized (LocalManager.class) {
                if (manager == null) {
                    manager = new LocalManager();
                }
            }
        }
        return manager;
    }

    private File imageRootDir;

    public File getImageDir() {
        return new File(MyApplication.getInstance().getExternalFilesDir(null), "images");
    }

    /**
     * The directory is created once and cached in imageRootDir; null is returned if it cannot be
     * made. Names look like "u7_123.jpg", which uploadImageFile depends on.
     */
    public File getImagePath(String usercode) {
        if (imageRootDir == null) {
            imageRootDir = getImageDir();
            if (!imageRootDir.exists()) {
                if (!imageRootDir.mkdirs()) return null;
            }
        }
        return new File(imageRootDir, usercode + "_" + System.currentTimeMillis() + ".jpg");
    }


    /**
     * For "u7_123.jpg" the user code is "u7" (text before the last "_") and the time text is "123"
     * (between that "_" and ".jp"); a name lacking either marker makes substring throw. Null is
     * returned when the time is not numeric or the upload gives an empty URL.
     */
    public String uploadImageFile(File imgFile) {
        String name = imgFile.getName();
        String userCode = name.substring(0, name.lastIndexOf("_"));
        File compressFile = compressFile(imgFile);
        String createTimeStr = name.substring(name.lastIndexOf("_") + 1, name.indexOf(".jp"));
        Long createTime = parseLongSafe(createTimeStr);
        if (createTime == null) {
            AppUtils.dLog("err get crate time: fileName: " + name + "  -> " + createTimeStr);
            return null;
        }
        AppUtils.logD("fileName: " + name + " time: " + createTime);
        String ossUrl = uploadOss(compressFile, createTime, userCode);
        if (TextUtils.isEmpty(ossUrl)) {
            AppUtils.localLogE("startUploadOrderFacePhotoLoop==ossUrl==is==empty");
            return null;
        }
        return ossUrl;
    }


    private Long parseLongSafe(String createTimeStr) {
        try {
            return Long.parseLong(createTimeStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any Luban failure or empty result falls back to the untouched input; otherwise Luban's
     * output is further capped at 500 KB.
     */
    private File compressFile(File imgFile) {
        try {
            List<File> result = Luban.with(MyApplication.getInstance()).load(imgFile).get();
            if (null != result && !result.isEmpty()) {
                return compressImageToSpecificSize(result.get(0), 500);
            }
        } catch (Exception e) {
            AppUtils.printStackTrace(e);
        }
        return imgFile;
    }


    /**
     * Quality starts at 100 and drops by 5 per pass, so the last try is 5. Size is compared in
     * whole KB by integer division: 512,999 bytes gives 500 and passes a 500 KB cap. On a
     * successful write the input is deleted and "compressed_" plus its name is returned; if
     * writing fails the input file is returned.
     */
    public static File compressImageToSpecificSize(File file, int maxFileSizeKB) {
        // 原始图片
        Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        // 质量控制
        int quality = 100;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        do {
            byteArrayOutputStream.reset();
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            quality -= 5;
        } while (byteArrayOutputStream.toByteArray().length / 1024 > maxFileSizeKB && quality > 0);

        // 保存到文件
        File compressedFile = new File(file.getParent(), "compressed_" + file.getName());
        try (FileOutputStream fos = new FileOutputStream(compressedFile)) {
            fos.write(byteArrayOutputStream.toByteArray());

            // 清理原始图片
            file.delete();

            return compressedFile;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    public void setFaceThreshold(float faceThreshold) {
        this.faceThreshold = faceThreshold;
    }

    /**
     * Values outside 80..100 fall back to 80, e.g. a stored 75 becomes 80. A value given through
     * setFaceThreshold is not written to the store and is clamped the same way here.
     */
    public float getFaceThreshold() {
        if(faceThreshold==-1){
            faceThreshold =
                kv.decodeFloat("FACE_THRESHOLD",80);
        }
        if (faceThreshold < 80 || faceThreshold > 100) {
            faceThreshold = 80;
        }
        return faceThreshold;
    }

    private static final String OSS_URL = "https://oss-bucket.example";

    private String uploadOss(File compressFile, long createTime, String userCode) {
        return "";

    }
}
