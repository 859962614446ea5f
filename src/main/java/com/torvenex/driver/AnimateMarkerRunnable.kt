package com.torvenex.driver

import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Runs one step per call, moving the marker one point along directionPoint and re-posting itself
 * every 100 ms until the interpolated time reaches 1 and every point has been visited.
 */
class AnimateMarkerRunnable internal constructor(internal val start: Long, internal val interpolator: LinearInterpolator, internal val duration: Long, internal val directionPoint: List<LatLng>?, internal val marker: Marker, internal val handler: Handler, internal val hideMarker: Boolean) : Runnable {

    internal var i = 0


    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        // LinearInterpolator returns its input unchanged, so with duration 5000 and elapsed 2500,
        // t is 0.5.
        val t = interpolator.getInterpolation(elapsed.toFloat() / duration)
        // i grows by one per run whatever the elapsed time, so after the last point later runs
        // only re-post until t reaches 1; with more points than 100 ms steps in the duration,
        // runs go on past it until the last point. A null directionPoint throws here.
        if (i < directionPoint!!.size) {
            Activity_TripsDetail.utils.Logcats("Latlonh", directionPoint[i].toString())
            // In the FAMILY category a fixed marker is dropped at every point: icon A at the
            // first, B at the last, C between.
            if (Activity_TripsDetail.settings!!.getString(Activity_TripsDetail.utils.DEVICECATEGORY, "CAR") == "FAMILY") {
                Activity_TripsDetail.options.position(directionPoint[i])
                if (i == 0) {
                    Activity_TripsDetail.options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_marker_a))
                } else if (i == directionPoint.size - 1) {
                    Activity_TripsDetail.options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_marker_b))
                } else {
                    Activity_TripsDetail.options.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerc))
                }
                Activity_TripsDetail.map.addMarker(Activity_TripsDetail.options)
            }


            // The last point has no successor, so no bearing is computed and the marker is not
            // moved to it.
            if (i < directionPoint.size - 1) {

                // Initial bearing from the current point towards the next one
                val lat1 = Activity_TripsDetail.degtoradiant(directionPoint[i].latitude)
                val long1 = Activity_TripsDetail.degtoradiant(directionPoint[i].longitude)
                val lat2 = Activity_TripsDetail.degtoradiant(directionPoint[i + 1].latitude)
                val long2 = Activity_TripsDetail.degtoradiant(directionPoint[i + 1].longitude)


                val longDiff = long2 - long1
                val y = Math.sin(longDiff) * Math.cos(lat2)
                val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(longDiff)

                val FinalBearing = Activity_TripsDetail.radtodeg(Math.atan2(y, x))


                // atan2 yields -180 to 180 degrees; negatives get 360 added so rotation stays in 0
                // to 360, e.g. -90 becomes 270.
                if (FinalBearing >= 0) {
                    Activity_TripsDetail.utils.Logcats("Latlonh", FinalBearing.toString())
                    marker.setRotation(FinalBearing.toString().toFloat())
                } else {
                    Activity_TripsDetail.utils.Logcats("Latlonh", (360 + FinalBearing).toString())
                    marker.setRotation((360 + FinalBearing).toString().toFloat())
                }
                marker.setPosition(directionPoint[i])

            }
        }
        i++
        if (t < 1.0 || i < directionPoint.size) {

            handler.postDelayed(this, 100)
        } else {


            // Once t reaches 1 and the points are done nothing is re-posted; visibility follows
            // hideMarker.
            if (hideMarker) {
                marker!!.isVisible = false
            } else {
                marker!!.isVisible = true
            }

        }


    }


}
