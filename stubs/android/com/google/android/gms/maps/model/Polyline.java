/**
 * Stand-in for Google Maps' Polyline (the Maps SDK needs Google Play services): a line on a
 * GoogleMap, made by GoogleMap.addPolyline, keeping its points.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }
}
