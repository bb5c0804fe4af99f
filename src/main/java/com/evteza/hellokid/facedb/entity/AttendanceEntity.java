/*
 * Holds one attendance record: the rule and student it belongs to, the check-in time, status and
 * note text, the student name, a local face image path and a face image URL, and the latitude and
 * longitude at check-in. Equality and hashing use only id, ruleId and studentId, so two records
 * that differ only in time, status or image count as equal and collapse into one entry in a
 * HashSet or map key.
 */
package com.evteza.hellokid.facedb.entity;

import java.util.Objects;

/**
 * 考勤记录
 */
public class AttendanceEntity {
    public long id;
    public int ruleId;
    /**
     * 关联考勤规则学生id
     */
    public int studentId;


    /**
     * 考勤时间
     */
    public long createTime;
    public int status;
    public String markText;

    public String studentName;

    /**
     * 本地人脸图片
     */
    public String faceFile;
    /**
     * 人脸图片地址
     */
    public String faceUrl;
    /**
     * 考勤时的经纬度
     */
    public double latitude, longitude;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AttendanceEntity)) {
            return false;
        }
        AttendanceEntity entity = (AttendanceEntity) obj;
        // Matches the three fields hashed in hashCode, so equal objects always have equal hash
        // codes.
        return id == entity.id && ruleId == entity.ruleId && studentId == entity.studentId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, ruleId, studentId);
    }

    @Override
    public String toString() {
        return "AttendanceEntity{" +
                "id=" + id +
                ", ruleId=" + ruleId +
                ", studentId=" + studentId +
                ", studentName='" + studentName + '\'' +
                ", faceFile='" + faceFile + '\'' +
                ", faceUrl='" + faceUrl + '\'' +
                ", createTime=" + createTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", status=" + status +
                ", markText=" + markText +
                '}';
    }
}
