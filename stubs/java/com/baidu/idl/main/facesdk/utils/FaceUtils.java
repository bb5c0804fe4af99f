// Stand-in for the Baidu face SDK's FaceUtils (not served anywhere).
package com.baidu.idl.main.facesdk.utils;

import com.baidu.idl.main.facesdk.model.BDFaceSDKConfig;

public class FaceUtils {
    private static final FaceUtils INSTANCE = new FaceUtils();

    public static FaceUtils getInstance() {
        return INSTANCE;
    }

    public BDFaceSDKConfig getBDFaceSDKConfig() {
        return new BDFaceSDKConfig();
    }
}
