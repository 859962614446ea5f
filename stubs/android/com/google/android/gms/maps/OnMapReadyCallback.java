/**
 * Stand-in for Google Maps' OnMapReadyCallback (the Maps SDK needs Google Play services): told when
 * a map fragment's GoogleMap can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
