// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Fluent holder of a polyline's points; the colour is not shown. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
