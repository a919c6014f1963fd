package com.quanetia.easytimepro.bean;

/**
 * The exception counts of a period: late arrivals, early leaves, absences, leaves and overtimes.
 */
public class SummaryM {
    private int late_count;
    private int early_leave_count;
    private int absent_count;
    private int leave_count;
    private int overtime_count;

    public int getLate_count() {
        return late_count;
    }

    public int getEarly_leave_count() {
        return early_leave_count;
    }

    public int getAbsent_count() {
        return absent_count;
    }

    public int getLeave_count() {
        return leave_count;
    }

    public int getOvertime_count() {
        return overtime_count;
    }
}
