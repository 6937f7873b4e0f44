// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps.model;

/** A marker icon; the stand-in does not draw it. */
public final class BitmapDescriptor {
}
