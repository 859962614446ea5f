/**
 * Stand-in for Google Maps' CameraUpdateFactory (the Maps SDK needs Google Play services): makes
 * camera moves to a given position, or to fit a box of the earth into an area of the screen.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /** Side of one map tile, in pixels: at zoom z the whole earth is 256 * 2^z pixels wide. */
    private static final double TILE_SIZE = 256.0;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    /**
     * Centres the box and picks the largest zoom at which it fits into width x height pixels, less
     * padding on every side (Web Mercator projection).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude))
                    / (2.0 * Math.PI);
                double usableWidth = Math.max(1, width - 2 * padding);
                double usableHeight = Math.max(1, height - 2 * padding);
                float zoom = Math.min(fitZoom(usableWidth, lngFraction), fitZoom(usableHeight, latFraction));
                return new CameraPosition.Builder().target(bounds.getCenter()).zoom(zoom).build();
            }
        };
    }

    static double mercatorY(double latitude) {
        double clamped = Math.max(-85.0511, Math.min(85.0511, latitude));
        return Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(clamped) / 2.0));
    }

    /** Zoom at which a span of the given fraction of the earth fills the given pixels. */
    private static float fitZoom(double pixels, double fraction) {
        if (fraction <= 0.0) {
            return MAX_ZOOM;
        }
        double zoom = Math.log(pixels / (TILE_SIZE * fraction)) / Math.log(2.0);
        return (float) Math.max(0.0, Math.min(MAX_ZOOM, zoom));
    }
}
