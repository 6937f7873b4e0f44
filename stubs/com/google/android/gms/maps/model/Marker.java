// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps.model;

/** Plain holder returned by GoogleMap. */
public final class Marker {
}
