/*
 * Stand-in for Google Play services' fused location provider (LocationServices.FusedLocationApi).
 * It delivers only the fixes a run gives it:
 * - the starting fix comes from the system property "standin.location" ("lat,lng", e.g.
 *   "39.2204519,-8.1988817"), read whenever no fix has been delivered yet;
 * - FusedLocationProviderApi.deliver(Location) makes a fix the last location and calls every
 *   registered listener whose client is connected, posted on the main looper.
 * A listener registered while a fix is known gets that fix, posted on the main looper.
 * With no fix given, getLastLocation returns null and no update arrives. getLastLocation on a
 * client not connected yet throws IllegalStateException.
 * FusedLocationProviderApi.reset() forgets the delivered fix and every registered listener, so
 * tests that share a process do not see each other's state.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String LOCATION_PROPERTY = "standin.location";

    private final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<>();
    private Location lastLocation;

    FusedLocationProviderApi() {
    }

    /**
     * Hook for runs and tests: the device "moves" to this fix.
     */
    public static void deliver(Location location) {
        LocationServices.FusedLocationApi.deliverFix(location);
    }

    /**
     * Hook for tests: back to the starting state (no delivered fix, no listener).
     */
    public static void reset() {
        LocationServices.FusedLocationApi.clear();
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return currentFix();
    }

    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        listeners.put(listener, client);
        final Location fix = currentFix();
        if (fix != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(listener) == client && client.isConnected()) {
                        listener.onLocationChanged(fix);
                    }
                }
            });
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    private void deliverFix(final Location location) {
        lastLocation = location;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Map.Entry<LocationListener, GoogleApiClient>> registered = new ArrayList<>(listeners.entrySet());
                for (Map.Entry<LocationListener, GoogleApiClient> entry : registered) {
                    if (entry.getValue().isConnected()) {
                        entry.getKey().onLocationChanged(location);
                    }
                }
            }
        });
    }

    private void clear() {
        lastLocation = null;
        listeners.clear();
    }

    private Location currentFix() {
        if (lastLocation != null) {
            return lastLocation;
        }
        String value = System.getProperty(LOCATION_PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
