/*
 * Polls a location endpoint every 18 seconds for as long as the service lives, and broadcasts the
 * returned coordinates inside the app. onCreate loads the preferences and starts one
 * GetLocationTask. The task's background step posts the stored credentials, parses the reply and
 * writes the coordinates into the service's fields. Its main-thread step broadcasts them and uses
 * the handler to start the next task. onDestroy cancels the current task and drops the pending
 * handler callback, which ends the chain.
 */
package com.torvenex.driver.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper

import org.json.JSONObject

class CurrentLocationService : Service() {

    /**
     * Written on the background thread in doInBackground and read in onPostExecute; AsyncTask runs
     * those two steps in order, so the broadcast sees the values from the same poll.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()

    /**
     * Set in onCreate before the first task starts; doInBackground dereferences it with !!, so no
     * task may be started before onCreate.
     */
    private var settings: SharedPreferences? = null
    private var flag = "Y"

    /**
     * Created with the no-argument constructor on the main thread that builds the service, so the
     * delayed runnable also runs there, where AsyncTask.execute must be called.
     */
    private val mHandler = Handler()
    /**
     * Holds only the latest task, which is the only one onDestroy can cancel.
     */
    private var task: AsyncTask<String, Void, Boolean>? = null

    internal val utils = AmberUtils()

    override fun onCreate() {
        super.onCreate()
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)

        // One task starts the polling chain. Each task schedules the next one from onPostExecute.
        task = GetLocationTask().execute("")

    }

    override fun onDestroy() {
        super.onDestroy()
        // The running poll and the next one end with the service.
        task?.cancel(true)
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Inner class, so it can write the service's latitude, longitude and flag directly.
     */
    internal inner class GetLocationTask : AsyncTask<String, Void, Boolean>() {
        internal var address = ""
        internal var time = ""
        internal var Speed = ""

        override fun onPreExecute() {
        }

        /**
         * Returns false if the response is null, success is not "Y" in any letter case, Details is
         * missing, or anything throws, including JSON parsing.
         */
        override fun doInBackground(vararg params: String): Boolean? {

            try {

                // Parallel lists: the name at index i goes with the value at index i, so each add
                // pair must stay together.
                val postDataParams = ArrayList<String>()
                val postDataValues = ArrayList<String>()

                postDataParams.add("DriverId")
                postDataValues.add("" + settings!!.getString(utils.DRIVERID, ""))

                postDataParams.add("AmberAuthToken")
                postDataValues.add("" + settings!!.getString(utils.AMBERAUTHTOKEN, ""))

                postDataParams.add("Vin")
                postDataValues.add("" + settings!!.getString(utils.VINNUMBER, ""))

                postDataParams.add("UserToken")
                postDataValues.add("" + settings!!.getString(utils.USERTOKEN, ""))

                postDataParams.add("Full")
                postDataValues.add("Y")


                val postHelper = PostDataHelper(postDataParams, postDataValues, applicationContext)

                // trim with it <= ' ' removes leading and trailing spaces and control characters
                // from the endpoint string.
                val response = postHelper.postDataNew(utils.LOCATION.trim { it <= ' ' })

                utils.Logcats("response", "get location tassk:" + response)

                if (response != null) {
                    val json = JSONObject(response)

                    val success = utils.hasStringForKey(json, "success")
                    if (success.equals("Y", ignoreCase = true)) {
                        val details = utils.hasJsonForKey(json, "Details")

                        if (details != null) {

                            // parseDouble throws on a missing or non-numeric value. The catch
                            // below turns that into false, which skips this broadcast.
                            this@CurrentLocationService.latitude = java.lang.Double.parseDouble(utils.hasStringForKey(details, "Latitude"))
                            this@CurrentLocationService.longitude = java.lang.Double.parseDouble(utils.hasStringForKey(details, "Longitude"))
                            this@CurrentLocationService.flag = utils.hasStringForKey(details, "ParkingFlag")
                            this.Speed = utils.hasStringForKey(details, "Speed")
                            this.address = utils.hasStringForKey(details, "Address")
                            this.time = utils.dashtime(utils.hasStringForKey(json, "ServerCurrentTime"), utils.hasStringForKey(details, "DateTime"))

                            return true
                        }
                    }
                }

                return false
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return false
        }

        /**
         * doInBackground only returns true or false, so the !! cannot throw here; a cancelled task
         * gets onCancelled instead, so no further poll is scheduled.
         */
        override fun onPostExecute(resp: Boolean?) {
            // Only a true result broadcasts. A failed poll is tried again after the same delay.
            if (resp!!) {
                val intent = Intent(STATUS_INTENT)
                intent.putExtra("_LAT", latitude)
                intent.putExtra("_LONG", longitude)

                LocalBroadcastManager.getInstance(this@CurrentLocationService).sendBroadcast(intent)
            }

            // Poll the location again after a delay
            mHandler.postDelayed({
                utils.Logcats("tag", "handler run")
                // Replaces task so that onDestroy cancels the newest poll; the 18000 ms starts
                // after the previous poll finished, so a 2 s request gives a 20 s cycle.
                task = GetLocationTask().execute("")
            }, 18000)

        }

    }

    companion object {
        /**
         * Action string that receivers of the coordinate broadcast must register for; the private
         * setter lets only this class change it.
         */
        var STATUS_INTENT = "status"
            private set
    }
}
