package com.quanetia.easytimepro.share;

/**
 * An event posted on the EventBus: its name says what happened, the values carry the details.
 */
public class MessageEvent {
    private final String name;
    private String password01 = "";
    private String password02 = "";
    private long l_value1;
    private long l_value2;
    private double d_value1;
    private double d_value2;
    private int i_value;
    private String isUpdated;
    private boolean isChanged;

    public MessageEvent(String name, int value) {
        this.name = name;
        this.i_value = value;
    }

    public MessageEvent(String name, String password01) {
        this.name = name;
        this.password01 = password01;
    }

    public MessageEvent(String name, String password01, String password02) {
        this.name = name;
        this.password01 = password01;
        this.password02 = password02;
    }

    public MessageEvent(String name, long l_value1, long l_value2) {
        this.name = name;
        this.l_value1 = l_value1;
        this.l_value2 = l_value2;
    }

    public MessageEvent(String isUpdated, boolean isChanged) {
        this.name = isUpdated;
        this.isUpdated = isUpdated;
        this.isChanged = isChanged;
    }

    public String getName() {
        return name;
    }

    public String getPassword01() {
        return password01;
    }

    public String getPassword02() {
        return password02;
    }

    public long getL_value1() {
        return l_value1;
    }

    public long getL_value2() {
        return l_value2;
    }

    public double getD_value1() {
        return d_value1;
    }

    public double getD_value2() {
        return d_value2;
    }

    public String getIsUpdated() {
        return isUpdated;
    }

    public boolean isChanged() {
        return isChanged;
    }

    @Override
    public String toString() {
        return "MessageEvent{name=" + name + ", " + password01 + ", " + password02 + ", " + l_value1 + ", "
                + l_value2 + ", " + d_value1 + ", " + d_value2 + ", " + i_value + ", " + isUpdated + ", " + isChanged + "}";
    }
}
