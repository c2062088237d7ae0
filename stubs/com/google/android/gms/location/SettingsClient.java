// Stand-in for the Google Play services settings client: the check passes when the GPS or the
// network location provider is enabled in android.location.LocationManager, and fails otherwise.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager mLocationManager;

    SettingsClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // The request is ignored here. Failure is a plain Exception, where Play services gives a
        // ResolvableApiException that can be resolved.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return CompletedTask.forResult(new LocationSettingsResponse());
        }
        return CompletedTask.forException(new Exception("No location provider is enabled"));
    }
}
