/**
 * Stand-in for Google Maps' CameraPosition (the Maps SDK needs Google Play services): where the map
 * camera looks (target) and how close (zoom).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Collects a target (required) and zoom (0 if not given). */
    public static final class Builder {

        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Throws NullPointerException when no target was given. */
        public CameraPosition build() {
            if (target == null) {
                throw new NullPointerException("a camera position needs a target");
            }
            return new CameraPosition(target, zoom);
        }
    }
}
