/* Stand-in for Google Play services' LocationRequest (a host library): how often and how exactly to locate. */
package com.google.android.gms.location;

public class LocationRequest {
    private int priority = 102;
    private long interval = 3600000L;
    private long fastestInterval;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** How often to ask the platform for a fix: the interval, but never below the fastest one. */
    long getInterval() {
        return Math.max(interval, fastestInterval);
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
