// Stand-in for the Baidu face SDK's BDFaceImageInstance (not served anywhere): one camera frame,
// NV21.
package com.baidu.idl.main.facesdk.model;

public class BDFaceImageInstance {
    public final byte[] data;
    public final int width;
    public final int height;

    public BDFaceImageInstance(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
