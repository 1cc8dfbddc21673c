/*
 * Stand-in for Google Play services' LocationSettingsRequest: the location requests whose
 * settings SettingsApi checks. The stand-in settings are always met, so it keeps none.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
