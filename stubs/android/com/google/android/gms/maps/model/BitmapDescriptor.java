/**
 * Stand-in for Google Maps' BitmapDescriptor (the Maps SDK needs Google Play services): names the
 * image a marker is drawn with, by drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource the image is made from. */
    public int getResourceId() {
        return resourceId;
    }
}
