// Stand-in for the Baidu face SDK companion library's LivenessModel (not served anywhere): one
// face found in a frame.
package com.example.datalibrary.model;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

public class LivenessModel {
    private Object user;
    private float featureScore;
    private BDFaceImageInstance bdFaceImageInstance;
    private byte[] feature;

    /**
     * The best match's entity, from the FaceEntitySearcher; null when nothing matched.
     */
    public Object getUser() {
        return user;
    }

    public void setUser(Object user) {
        this.user = user;
    }

    /**
     * 0-100.
     */
    public float getFeatureScore() {
        return featureScore;
    }

    public void setFeatureScore(float featureScore) {
        this.featureScore = featureScore;
    }

    public BDFaceImageInstance getBdFaceImageInstance() {
        return bdFaceImageInstance;
    }

    public void setBdFaceImageInstance(BDFaceImageInstance bdFaceImageInstance) {
        this.bdFaceImageInstance = bdFaceImageInstance;
    }

    public byte[] getFeature() {
        return feature;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }
}
