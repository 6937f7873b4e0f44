// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Fluent holder of a polyline's colour and points. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();
    private int color;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public int getColor() {
        return color;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
