/**
 * Stand-in for Google Maps' Projection (the Maps SDK needs Google Play services): the map's
 * screen/earth conversion. The app only fetches it, so it offers no conversions.
 */
package com.google.android.gms.maps;

public final class Projection {

    Projection() {
    }
}
