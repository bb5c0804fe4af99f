/*
 * A set of unrelated static helpers used across the app. They cover emailing the log folder with
 * device details, checking and watching connectivity, hiding system bars, debug-only logging, MD5
 * and hex encoding, nearest-value lookup and disposing RxJava subscriptions. Most of them reach
 * the system through MyApplication.getInstance() or a passed-in Context and keep no state of their
 * own.
 */
package com.evteza.hellokid.utils;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.evteza.hellokid.AppConstant;
import com.evteza.hellokid.MyApplication;
import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.utils.email.SendMailUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    private static final String TAG = "AppUtils";

    public static void uploadLog() {
        // The mail is sent synchronously, so it runs on a new thread to keep network I/O off the
        // caller's thread; nothing reports back when it finishes or fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The subject carries the device serial so mails from different devices can be
                // told apart.
                String subject = "HelloKid " + DeviceUtils.getDeviceSn();
                String content = "model:" + Build.MODEL + "\r\n";
                content += "sdkint:" + Build.VERSION.SDK_INT + "\r\n";
                content += "RELEASE:" + Build.VERSION.RELEASE + "\r\n";
                content += "version:1.0.8\r\n";
                content += "code:18\r\n";
                content += "ref:39da08c\r\n";
                // School and user ids come from the shared key-value store in LocalManager.
                content += "school_id:" + LocalManager.getInstance().kv.decodeInt("schoolId") + "\r\n";
                content += "uid:" + LocalManager.getInstance().kv.decodeInt("userId");

                List<File> fileList = new ArrayList<>();
                File logDir = FileUtils.getLogDir();
                // Only files directly inside the log folder are attached; subfolders are skipped,
                // and a missing folder yields a mail with no attachments.
                if (logDir.isDirectory()) {
                    File[] files = logDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) fileList.add(file);
                        }
                    }
                }
                String receiver = "log-receiver@mail.example";
                // Blocks this background thread until sending completes.
                SendMailUtil.sendSync(receiver, subject, content, fileList.toArray(new File[0]));
            }
        }).start();
    }

    public static int formatDoubleTOInt(double dou1, double dou2) {
        // valueOf goes through the double's decimal string, so 1.005 stays 1.005 and rounds
        // half-up to 1.01; with dou2 = 100 the product is 101.000 and 101 is returned.
        BigDecimal bld1 = BigDecimal.valueOf(dou1);
        bld1 = bld1.setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal bld2 = BigDecimal.valueOf(dou2);
        BigDecimal result = bld1.multiply(bld2);
        // intValue drops any fraction, so 2.999 becomes 2; a product beyond int range keeps only
        // its low-order 32 bits.
        return result.intValue();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        //noinspection deprecation
        NetworkInfo[] array = cm.getAllNetworkInfo();
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                //noinspection deprecation
                if (array[i].getState() == NetworkInfo.State.CONNECTED) {//如果某一个网络运营商已经连接的话则认为连接成功
                    return true;
                }
            }
        }
        return false;
    }

    public static void registerNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        // Follows the system default network only; the same callback object must be passed to
        // unregisterNetworkCallback to stop it.
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    public static void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        connectivityManager.unregisterNetworkCallback(callback);
    }

    public static void hideBottomUIMenu(final Activity context) {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = context.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = context.getWindow().getDecorView();
            // IMMERSIVE_STICKY keeps the bars hidden and lets a swipe reveal them only for a short
            // time.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static void hideBottomUIMenu(final Presentation context) {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = context.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = context.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static void printStackTrace(Exception e) {
        // Stack traces are printed only when AppConstant.DEBUG is set; in other builds the
        // exception is dropped silently.
        if (AppConstant.DEBUG) e.printStackTrace();
    }

    public static void printStackTrace(Throwable e) {
        if (AppConstant.DEBUG) e.printStackTrace();
    }

    public static void logD(String msg) {
        if (AppConstant.DEBUG) Log.d("logD", msg);
    }

    public static void logE(String msg) {
        if (AppConstant.DEBUG) Log.e("logE", msg);
    }

    /**
     * 加密字符串MD5之后并且大写
     */
    public static String getMD5UpperString(String str) {

        // Gives the same 32 hex digits as encryptMD5, in upper case.
        return encryptMD5(str).toUpperCase();

    }

    public static String encryptMD5(String securityStr) {
        /*
         * 返回字符数组
         */
        byte[] encryptStr = securityStr.getBytes();

        /*
         * 加密
         *
         * MessageDigest 类为应用程序提供信息摘要算法的功能
         */
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(encryptStr);   //加密
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //得到加密完后的字符数组
        byte[] byteArray = messageDigest.digest();

        StringBuilder md5StrBuff = new StringBuilder();

        /*
         * 遍历字符数组
         *
         * Integer.toHexString(int i) :返回一个字符串表示形式的无符号整数值参数16基数
         */
        for (int i = 0; i < byteArray.length; i++) {

            // toHexString drops leading zeros, so a byte such as 0x05 gives 5 and is padded to 05
            // to keep two digits per byte.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }

        }

        // MD5 yields 16 bytes, so the result is always 32 lower-case hex characters.
        return md5StrBuff.toString();
    }

    public static void localLogI(String s) {
        // These three go through Cat and are not gated by AppConstant.DEBUG, unlike logD and logE.
        Cat.i("logi", s);
    }

    public static void localLogE(String s) {
        Cat.e("loge", s);
    }

    public static void localLogE(String s, Throwable e) {
        Cat.e("loge", s, e);
    }


    public static Integer getClosestNumber(Integer[] intarray, Integer num) {
        // The array must be non-empty. Because of <=, a later element wins a tie: for {3, 7} and 5
        // both are 2 away and 7 is returned.
        int mindis = Math.abs(num - intarray[0]);
        int minnum = intarray[0];
        for (int i : intarray) {
            int cha = Math.abs(num - i);
            if (cha <= mindis) {
                mindis = cha;
                minnum = i;
            }
        }
        return minnum;
    }

    public static Integer getClosestNumber(List<Integer> intarray, Integer num) {
        // Same rule as the array version: the list must be non-empty, and the last of equally
        // close values wins.
        int mindis = Math.abs(num - intarray.get(0));
        int minnum = intarray.get(0);
        for (int i : intarray) {
            int cha = Math.abs(num - i);
            if (cha <= mindis) {
                mindis = cha;
                minnum = i;
            }
        }
        return minnum;
    }

    /**
     * Convert byte[] to hex string.这里我们可以将byte转换成int，然后利用Integer.toHexString(int)来转换成16进制字符串。
     *
     * @param src byte[] data
     * @return hex string
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 gives ff; values below
            // 16, such as 0x0A, are padded to 0a.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static void getScreenPx(Context context) {
        DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays();
        // Only logs, and only when at least two displays exist; the first two are taken as main
        // and secondary screens.
        if (displays.length < 2) return;
        int width1 = displays[0].getMode().getPhysicalWidth();
        int height1 = displays[0].getMode().getPhysicalHeight();
        int width2 = displays[1].getMode().getPhysicalWidth();
        int height2 = displays[1].getMode().getPhysicalHeight();
        //拥有两个显示屏
        Log.e("fk", "主屏宽: " + width1 + " " + "主屏高: " + height1
                + "  副屏宽：" + width2 + " " + "副屏高：" + height2);
    }

    public static void uploadException(Context context, Throwable e) {
    }

    public static void uploadExceptionCustom(String message, String detailMessage) {
    }

    public static void dLog(String msg) {
        // Uses this class's tag.
        dLog(TAG, msg);
    }

    public static void dLog(String tag, String msg) {
        // Writes only in debug builds.
        if (AppConstant.DEBUG) Log.d(tag, msg);
    }

    public static void dispose(Disposable disposable) {
        // Skips null and already-disposed subscriptions, so it can be called more than once.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
