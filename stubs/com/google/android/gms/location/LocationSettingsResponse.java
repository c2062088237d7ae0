// Stand-in for the Google Play services location settings response (the check passed).
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
