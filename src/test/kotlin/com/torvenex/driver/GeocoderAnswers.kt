package com.torvenex.driver

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plays the platform Geocoder for the app's own Geocoder instances (Robolectric's ShadowGeocoder keeps its answers per
 * instance and doesn't answer the synchronous getFromLocationName): the answers the tests set.
 */
@Implements(Geocoder::class)
class GeocoderAnswers {

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> {
        return byName.filter { it.getAddressLine(0)?.contains(locationName, ignoreCase = true) ?: true }.take(maxResults)
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        return byLocation.take(maxResults)
    }

    companion object {
        var byName: List<Address> = emptyList()
        var byLocation: List<Address> = emptyList()

        @JvmStatic
        @Implementation
        fun isPresent() = true

        fun reset() {
            byName = emptyList(); byLocation = emptyList()
        }

        fun address(line: String, lat: Double, lng: Double) = Address(java.util.Locale.US).apply {
            setAddressLine(0, line); latitude = lat; longitude = lng
        }
    }
}
