package com.torvenex.driver.sub

import com.google.android.gms.maps.model.LatLng

/**
 * Gives the position a marker should be at when the given fraction (0 to 1) of its move from a
 * to b has passed.
 */
interface LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /**
     * Moves along the great circle through a and b at constant speed (spherical linear
     * interpolation of the two points as unit vectors).
     */
    class Spherical : LatLngInterpolator {

        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat1 = Math.toRadians(a.latitude)
            val lng1 = Math.toRadians(a.longitude)
            val lat2 = Math.toRadians(b.latitude)
            val lng2 = Math.toRadians(b.longitude)

            val x1 = Math.cos(lat1) * Math.cos(lng1)
            val y1 = Math.cos(lat1) * Math.sin(lng1)
            val z1 = Math.sin(lat1)
            val x2 = Math.cos(lat2) * Math.cos(lng2)
            val y2 = Math.cos(lat2) * Math.sin(lng2)
            val z2 = Math.sin(lat2)

            // The angle between the points from both its sine and cosine, which stays accurate for
            // points close together.
            val cx = y1 * z2 - z1 * y2
            val cy = z1 * x2 - x1 * z2
            val cz = x1 * y2 - y1 * x2
            val angle = Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), x1 * x2 + y1 * y2 + z1 * z2)

            if (angle < 1e-9) {
                return a
            }

            val sinAngle = Math.sin(angle)
            val wa = Math.sin((1 - fraction) * angle) / sinAngle
            val wb = Math.sin(fraction * angle) / sinAngle

            val x = wa * x1 + wb * x2
            val y = wa * y1 + wb * y2
            val z = wa * z1 + wb * z2

            val lat = Math.atan2(z, Math.sqrt(x * x + y * y))
            val lng = Math.atan2(y, x)
            return LatLng(Math.toDegrees(lat), Math.toDegrees(lng))
        }
    }
}
