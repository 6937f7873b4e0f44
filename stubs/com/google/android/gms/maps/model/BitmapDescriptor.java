// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps.model;

/** Holds the hue of a default marker icon. */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
