/*
 * Hides the tracking marker's info window when it is clicked.
 */
package com.torvenex.driver

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal class MapReadyMarkerClickListener(private val owner: MapReadyClickListener) : GoogleMap.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker == owner.activity.trackingMarker) {
            marker.hideInfoWindow()
        }
        // Consumes every marker click, skipping the map's default camera move and info window.
        return true
    }
}
