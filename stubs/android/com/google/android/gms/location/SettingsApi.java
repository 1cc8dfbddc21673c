/*
 * Stand-in for Google Play services' SettingsApi (LocationServices.SettingsApi): on this host
 * nothing in the device settings stands between the app and the stand-in location source, so
 * every check succeeds.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        return new PendingResult<>(new LocationSettingsResult(new Status(Status.SUCCESS)));
    }
}
