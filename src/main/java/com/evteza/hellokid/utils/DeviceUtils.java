/*
 * Caches the device id from the auth library in a static field; while the cached value is empty,
 * each call asks the library again.
 */
package com.evteza.hellokid.utils;

import android.text.TextUtils;

import com.example.authlibrary.BdFaceAuth;
import com.evteza.hellokid.MyApplication;

public class DeviceUtils {
    private static String sn="";
    private DeviceUtils(){

    }
    public static String getDeviceSn() {
        if(TextUtils.isEmpty(sn)){
            sn = new BdFaceAuth().getDeviceId(MyApplication.getInstance());
        }
        return  sn;
    }


}
