// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Keeps the markers, polyline points and camera it is given, and shows them on its MapView. */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<LatLng> polylinePoints = new ArrayList<LatLng>();
    private CameraUpdate camera;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        refresh();
        return new Marker();
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylinePoints.addAll(options.getPoints());
        refresh();
        return new Polyline();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        refresh();
    }

    /** The options of every marker added, in order. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    /** The camera's target, or null if the camera was never moved. */
    public LatLng getCameraTarget() {
        return camera == null ? null : camera.target;
    }

    private void refresh() {
        StringBuilder sb = new StringBuilder();
        for (MarkerOptions m : markers) {
            sb.append(m.getTitle()).append(" - ").append(m.getSnippet())
                    .append(" ").append(m.getPosition()).append('\n');
        }
        if (!polylinePoints.isEmpty()) {
            sb.append("polyline ").append(polylinePoints).append('\n');
        }
        if (camera != null) {
            sb.append(String.format(Locale.US, "camera %s zoom %.1f", camera.target, camera.zoom));
        }
        view.show(sb.toString().trim());
    }
}
