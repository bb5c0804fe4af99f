/*
 * Request body that FaceRegisterNewActivity fills in once the face photo's upload has returned a
 * URL.
 */
package com.evteza.hellokid.bean;

/**
 * face/add: a registered student's face feature (Base64) and photo.
 */
public class FeatureUpload {
    public int studentId;
    public String studentName;
    public String feature;
    /**
     * The uploaded photo's URL, not the image itself.
     */
    public String faceImage;

    public FeatureUpload(int studentId, String studentName, String feature, String faceImage) {
        this.studentId = studentId;
        this.studentName = studentName;
        this.feature = feature;
        this.faceImage = faceImage;
    }
}
