/*
 * A plain bean for one punch. Every field except outdoor has a getter and a setter; outdoor has
 * only a getter, so outside this class it can be set only by code that writes the field directly.
 */
package com.quanetia.easytimepro.bean;

/**
 * One punch of the day: where it came from (source 1, 2 or 3), when, its type and place.
 */
public class SignRecordM {
    /**
     * source is stored as given; nothing here checks it against 1, 2 or 3.
     */
    private int source;
    private String describe;
    private long punch_time;
    private String punch_type;
    private boolean outdoor;

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public long getPunch_time() {
        return punch_time;
    }

    public void setPunch_time(long punch_time) {
        this.punch_time = punch_time;
    }

    public String getPunch_type() {
        return punch_type;
    }

    public void setPunch_type(String punch_type) {
        this.punch_type = punch_type;
    }

    public boolean getOutdoor() {
        return outdoor;
    }
}
