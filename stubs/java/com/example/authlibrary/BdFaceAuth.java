// Stand-in for the Baidu face SDK's licence library (not served anywhere). There is no licence
// server here: every licence check and every activation is refused.
package com.example.authlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.idl.main.facesdk.callback.Callback;

import java.util.UUID;

public class BdFaceAuth {
    public static final int LICENSE_REFUSED = -1;

    /**
     * A stable id for this device, made on first use.
     */
    public String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bdface_auth", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * Checks the licence stored on the device: there is none.
     */
    public void initLicenseOffLine(Context context, Callback callback) {
        callback.onResponse(LICENSE_REFUSED, "设备未授权");
    }

    /**
     * Activates the licence with the licence server: there is none here.
     */
    public void initLicenseOnLine(Context context, String key, Callback callback) {
        callback.onResponse(LICENSE_REFUSED, "授权服务不可用，激活失败");
    }
}
