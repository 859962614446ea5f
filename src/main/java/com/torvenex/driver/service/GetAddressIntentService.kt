package com.torvenex.driver.service

import android.app.IntentService
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver

import java.io.IOException
import java.util.Locale

/**
 * Turns the Location in "add_location" into an address with the platform Geocoder, off the main
 * thread, and answers the ResultReceiver in "add_receiver": code 2 with the address lines joined
 * by ", " when one is found, code 1 with the reason otherwise. The text is in "address_result".
 * Code 0 is never sent: Proof_Activity's receiver answers it with another lookup.
 */
class GetAddressIntentService : IntentService("GetAddressIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        val receiver = intent?.getParcelableExtra<ResultReceiver>(EXTRA_RECEIVER) ?: return
        val location = intent.getParcelableExtra<Location>(EXTRA_LOCATION)
        if (location == null) {
            deliver(receiver, RESULT_NOT_FOUND, "No location")
            return
        }

        val addresses = try {
            Geocoder(this, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            null
        }

        val address = addresses?.firstOrNull()
        val text = if (address == null) "" else
            (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }
                .filter { it.isNotEmpty() }
                .joinToString(", ")
        if (text.isEmpty()) {
            deliver(receiver, RESULT_NOT_FOUND, "Address not found")
        } else {
            deliver(receiver, RESULT_FOUND, text)
        }
    }

    private fun deliver(receiver: ResultReceiver, resultCode: Int, text: String) {
        val bundle = Bundle()
        bundle.putString(KEY_RESULT, text)
        receiver.send(resultCode, bundle)
    }

    companion object {
        private const val EXTRA_RECEIVER = "add_receiver"
        private const val EXTRA_LOCATION = "add_location"
        private const val KEY_RESULT = "address_result"
        private const val RESULT_FOUND = 2
        private const val RESULT_NOT_FOUND = 1
    }
}
