package com.baidu.idl.face.main.activity;

import android.content.Context;

import com.example.authlibrary.BdFaceAuth;
import com.example.datalibrary.listener.SdkInitListener;

/**
 * The face SDK licence check: is this device's licence active? initLicenseSuccess if so,
 * initLicenseFail with the licence's error otherwise (then it has to be activated online).
 */
public class FaceSDKManager {
    private static volatile FaceSDKManager instance;

    private FaceSDKManager() {
    }

    public static FaceSDKManager getInstance() {
        if (instance == null) {
            synchronized (FaceSDKManager.class) {
                if (instance == null) {
                    instance = new FaceSDKManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context, SdkInitListener listener) {
        listener.initStart();
        new BdFaceAuth().initLicenseOffLine(context, (errorCode, msg) -> {
            if (errorCode == 0) {
                listener.initLicenseSuccess();
            } else {
                listener.initLicenseFail(errorCode, msg);
            }
        });
    }
}
