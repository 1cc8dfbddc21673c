/*
 * Stand-in for Google Play services' LocationRequest: the priority and intervals asked for.
 * The stand-in location source delivers only the fixes a run gives it, so it times nothing by
 * them.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
