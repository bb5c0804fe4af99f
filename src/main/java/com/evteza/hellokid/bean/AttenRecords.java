package com.evteza.hellokid.bean;

import com.evteza.hellokid.http.annotation.HttpRename;

import java.util.List;

/**
 * attendance/add: the records (sent as a JSON array) of one attendance rule.
 */
public class AttenRecords {
    public List<AttendanceRecord> records;
    @HttpRename("rule_id")
    public int ruleId;

    public AttenRecords(List<AttendanceRecord> records, int ruleId) {
        this.records = records;
        this.ruleId = ruleId;
    }
}
