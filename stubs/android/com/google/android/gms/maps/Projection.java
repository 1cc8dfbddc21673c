/*
 * Stand-in for Google Play services' Projection: a plain linear projection (not Mercator) of the
 * camera at the time GoogleMap.getProjection was called. The camera target sits at the centre of
 * the map view less the map's padding; one degree of latitude or longitude is
 * 256 * 2^zoom / 360 pixels; y grows southwards. toScreenLocation and fromScreenLocation are
 * inverse to each other (up to rounding to whole pixels).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng target;
    private final double pixelsPerDegree;
    private final double centreX;
    private final double centreY;

    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.target = camera.target;
        this.pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
        this.centreX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        this.centreY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        long x = Math.round(centreX + (location.longitude - target.longitude) * pixelsPerDegree);
        long y = Math.round(centreY - (location.latitude - target.latitude) * pixelsPerDegree);
        return new Point((int) x, (int) y);
    }

    public LatLng fromScreenLocation(Point point) {
        double longitude = target.longitude + (point.x - centreX) / pixelsPerDegree;
        double latitude = target.latitude - (point.y - centreY) / pixelsPerDegree;
        return new LatLng(latitude, longitude);
    }
}
