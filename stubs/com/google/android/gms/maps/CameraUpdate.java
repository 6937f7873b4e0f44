// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Holds a camera target and zoom. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
