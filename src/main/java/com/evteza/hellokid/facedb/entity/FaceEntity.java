package com.evteza.hellokid.facedb.entity;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

/**
 * A student's face feature: a row of facelib, and an item of face/feature_list.
 */
public class FaceEntity {
    private int studentId;
    /**
     * The feature bytes, Base64.
     */
    @SerializedName("feature")
    private String value;
    private String studentName;

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    /**
     * The feature as the engine takes it, or null when there is none or it is not Base64.
     */
    public byte[] getFeatureData() {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "FaceEntity{studentId=" + studentId + ", studentName='" + studentName + "'}";
    }
}
