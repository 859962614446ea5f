/*
 * Restarts the trip replay on click: it swaps the tracking marker for a fresh one at position1,
 * registers a marker click handler and hands the marker and the activity's points to
 * animateMarker1. trackingMarker, points and position1 must already be set, or the non-null
 * assertions throw.
 */
package com.torvenex.driver

import android.view.View
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions

internal class MapReadyClickListener(internal val activity: Activity_TripsDetail) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.trackingMarker!!.remove()
        if (Activity_TripsDetail.settings!!.getString(Activity_TripsDetail.utils.DEVICECATEGORY, "CAR") != "FAMILY") {

            activity.trackingMarker = Activity_TripsDetail.map.addMarker(MarkerOptions()
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.help_play1))
                    .position(Activity_TripsDetail.position1!!)
                    .title("title")
                    .snippet("snippet"))

        } else {
            // FAMILY devices wipe the whole map, including the per-point markers the FAMILY
            // animation adds, not only the old tracking marker.
            Activity_TripsDetail.map.clear()

            activity.trackingMarker = Activity_TripsDetail.map.addMarker(MarkerOptions()
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.help_play1))
                    .position(Activity_TripsDetail.position1!!)
                    .title("title")
                    .snippet("snippet"))
        }

        Activity_TripsDetail.map.setOnMarkerClickListener(MapReadyMarkerClickListener(this))
        Activity_TripsDetail.animateMarker1(Activity_TripsDetail.map, activity.trackingMarker!!, activity.points!!, true)
    }
}
