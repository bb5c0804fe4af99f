package com.evteza.hellokid.bean;

import com.evteza.hellokid.utils.TimeUtils;

import java.util.Date;

/**
 * One row of attendance/rule_record_log.
 */
public class AttendanceInfo {
    public int studentId;
    public String studentName;
    public String faceImage;
    /**
     * Server time format, yyyy-MM-dd HH:mm:ss.
     */
    public String createTime;

    /**
     * Milliseconds of createTime, or 0 when it does not parse.
     */
    public long parseCreateTime() {
        Date date = createTime == null ? null : TimeUtils.string2Date(createTime);
        return date == null ? 0 : date.getTime();
    }
}
