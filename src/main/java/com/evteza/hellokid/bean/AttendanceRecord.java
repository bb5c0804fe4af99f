package com.evteza.hellokid.bean;

import com.evteza.hellokid.utils.TimeUtils;

import java.util.Date;

/**
 * One attendance of one student, as attendance/add takes it inside AttenRecords.
 */
public class AttendanceRecord {
    public int studentId;
    public String imageUrl;
    /**
     * Server time format, yyyy-MM-dd HH:mm:ss.
     */
    public String createTime;
    public double latitude;
    public double longitude;

    public AttendanceRecord(int studentId, String imageUrl, long createTime) {
        this.studentId = studentId;
        this.imageUrl = imageUrl;
        this.createTime = TimeUtils.getFmt2ServerDate(new Date(createTime));
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
