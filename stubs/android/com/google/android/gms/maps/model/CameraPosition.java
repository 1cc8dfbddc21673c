/*
 * Stand-in for Google Play services' CameraPosition: where a GoogleMap's camera looks (target, the
 * point at the centre of the map's padded view) and its zoom (the world is 256 * 2^zoom pixels
 * wide).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
