// Stand-in for the Google Play services fused location client: it hands each request on to
// android.location.LocationManager (the GPS and network providers that exist) and delivers every
// fix to the LocationCallback on the given looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        // The request's priority is ignored. Both the GPS and network providers run at the fastest
        // interval, or at the interval when that is unset. Play services instead chooses sources
        // by priority and defaults the fastest interval to a sixth of the interval.
        long minTime = request.fastestInterval >= 0 ? request.fastestInterval : request.interval;
        List<String> providers = mLocationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, minTime, 0f, listener, looper);
            }
        }
        mListeners.put(callback, listener);
        return CompletedTask.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return CompletedTask.forResult(null);
    }
}
