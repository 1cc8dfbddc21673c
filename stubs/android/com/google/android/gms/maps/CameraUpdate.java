/*
 * Stand-in for Google Play services' CameraUpdate: a camera move (made by CameraUpdateFactory)
 * that GoogleMap.moveCamera / animateCamera applies. positionOn works out the camera position the
 * move leads to on a given map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition positionOn(GoogleMap map);
}
