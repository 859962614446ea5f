/**
 * Stand-in for the fused location LocationRequest (play-services-location needs Google Play
 * services): how often, and how precisely, location updates are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    /** Most precise fixes (GPS where available). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** Block-level precision; the default. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    /** Wanted time between updates, in milliseconds. */
    public long getInterval() {
        return interval;
    }

    public void setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval must not be negative");
        }
        this.interval = millis;
    }

    /** Shortest time between updates the app accepts, in milliseconds. */
    public long getFastestInterval() {
        return fastestInterval;
    }

    public void setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("fastest interval must not be negative");
        }
        this.fastestInterval = millis;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
