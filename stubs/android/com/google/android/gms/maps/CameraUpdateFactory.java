/*
 * Stand-in for Google Play services' CameraUpdateFactory. A bounds move puts the camera on the
 * bounds' centre with the largest zoom at which the bounds fit into the box less the padding on
 * each side, under the plain linear projection of Projection (256 * 2^zoom pixels per 360
 * degrees, on both axes), kept between GoogleMap.MIN_ZOOM and GoogleMap.MAX_ZOOM.
 * newLatLngBounds(bounds, padding) fits into the map view less the map's padding; it throws
 * IllegalStateException while the map view has no size (not laid out yet).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition positionOn(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition positionOn(GoogleMap map) {
                int width = map.getViewWidth();
                int height = map.getViewHeight();
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet.");
                }
                return fit(bounds, width - map.getPaddingLeft() - map.getPaddingRight(),
                        height - map.getPaddingTop() - map.getPaddingBottom(), padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition positionOn(GoogleMap map) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double boxWidth = width - 2.0 * padding;
        double boxHeight = height - 2.0 * padding;
        double latitudeSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double pixelsPerDegree = Math.min(boxWidth / longitudeSpan, boxHeight / latitudeSpan);
        double zoom = Math.log(pixelsPerDegree * 360 / 256) / Math.log(2);
        if (Double.isNaN(zoom) || zoom < GoogleMap.MIN_ZOOM) {
            zoom = GoogleMap.MIN_ZOOM;
        } else if (zoom > GoogleMap.MAX_ZOOM) {
            zoom = GoogleMap.MAX_ZOOM;
        }
        return new CameraPosition(bounds.getCenter(), (float) zoom);
    }
}
