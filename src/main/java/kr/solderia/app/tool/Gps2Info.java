/*
 * Reads a cached location once, in the constructor, and never requests updates. When neither
 * provider has a fix or permission is missing, isGetLocation is false and both coordinates read 0.
 */
package kr.solderia.app.tool;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * One location read at construction: the last known GPS fix, else the last network fix.
 */
public class Gps2Info {

    private Location location;

    public Gps2Info(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // getLastKnownLocation returns only a stored fix, which may be old or null.
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            location = null;
        }
    }

    public boolean isGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
