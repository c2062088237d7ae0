// Stand-in for the Google Play services location request: the intervals used for LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = -1;
    /**
     * High accuracy by default here; Play services defaults to balanced power accuracy.
     */
    int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
