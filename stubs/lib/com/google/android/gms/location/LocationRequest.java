package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest: how often and how precisely the app wants
 * location updates.
 */
public class LocationRequest {
    /** Asks for the most precise location, which needs the GPS provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * All three start at zero, whereas Play services starts with an hourly interval and
     * balanced-power priority.
     */
    private long interval;
    private long fastestInterval;
    private int priority;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
