// Plain stand-in for the Google Play services Maps library, keeping what the app gives it.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Nothing to set up in the stand-in. */
    public static void initialize(Context context) {
    }
}
