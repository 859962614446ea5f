/**
 * Stand-in for Google Maps' CameraUpdate (the Maps SDK needs Google Play services): a camera move,
 * made by CameraUpdateFactory and carried out by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this move, starting from current. */
    abstract CameraPosition apply(CameraPosition current);
}
