/*
 * Carries a named event and one group of values, set by whichever constructor built it: an int,
 * one or two texts, two longs, or a flag. Every field but name keeps its default under the other
 * constructors, so a receiver should read only the values that match the name it checks.
 */
package com.quanetia.easytimepro.share;

/**
 * An event posted on the EventBus: its name says what happened, the values carry the details.
 */
public class MessageEvent {
    private final String name;
    /**
     * Both texts start as "", so getText1 and getText2 return "" rather than null when a number or
     * flag constructor built the event.
     */
    private String text1 = "";
    private String text2 = "";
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

    public MessageEvent(String name, String text1) {
        this.name = name;
        this.text1 = text1;
    }

    public MessageEvent(String name, String text1, String text2) {
        this.name = name;
        this.text1 = text1;
        this.text2 = text2;
    }

    public MessageEvent(String name, long l_value1, long l_value2) {
        this.name = name;
        this.l_value1 = l_value1;
        this.l_value2 = l_value2;
    }

    /**
     * The name is also stored as isUpdated, so getName and getIsUpdated give the same text for a
     * flag event; every other constructor leaves isUpdated null.
     */
    public MessageEvent(String isUpdated, boolean isChanged) {
        this.name = isUpdated;
        this.isUpdated = isUpdated;
        this.isChanged = isChanged;
    }

    public String getName() {
        return name;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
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
        return "MessageEvent{name=" + name + ", " + text1 + ", " + text2 + ", " + l_value1 + ", "
                + l_value2 + ", " + d_value1 + ", " + d_value2 + ", " + i_value + ", " + isUpdated + ", " + isChanged + "}";
    }
}
