package com.evteza.hellokid.bean;

import java.io.Serializable;

/**
 * registerFace: whose face to record. Passed to FaceRegisterNewActivity as the "info" extra.
 */
public class RegFace implements Serializable {
    public int studentId;
    public String studentName;

    @Override
    public String toString() {
        return "RegFace{studentId=" + studentId + ", studentName='" + studentName + "'}";
    }
}
