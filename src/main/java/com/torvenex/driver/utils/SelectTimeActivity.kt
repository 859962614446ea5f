/*
 * Lets the driver pick how long to share location from a fixed list, then posts that choice with
 * stored credentials and opens ShareUpdateActivity with the returned link. onCreate reads the
 * tokens from preferences and wires the list. A tap records the chosen label in hours, highlights
 * it, and starts Getsharedetails when connected. The task posts in the background, writes url back
 * onto the activity, and navigates on the main thread. onDestroy cancels a task that is still
 * running.
 */
package com.torvenex.driver.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import com.torvenex.driver.R
import com.torvenex.driver.adapter.HoursAdapter
import com.torvenex.driver.sub.AmberUtils

import org.json.JSONObject

class SelectTimeActivity : Activity() {
    internal var context: Context? = null
    private val utils = AmberUtils()
    internal lateinit var lv: ListView
    internal lateinit var adp: HoursAdapter
    private var settings: SharedPreferences? = null
    internal var vinnumber: String? = ""
    internal var UserToken: String? = ""
    internal var authotoken: String? = ""
    internal var url: String? = ""
    internal var hours: String? = ""
    internal var flag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_location)
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        vinnumber = settings!!.getString(utils.VINNUMBER, "")
        authotoken = settings!!.getString(utils.AMBERAUTHTOKEN, "")
        lv = findViewById<View>(R.id.lst_hour) as ListView
        // The adapter gets the same shared array that the click handler indexes, so a list
        // position maps straight to its label.
        adp = HoursAdapter(this@SelectTimeActivity, hourslist)
        lv.adapter = adp
        lv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            hours = hourslist[position]
            adp.selectedIndex = position
            adp.notifyDataSetChanged()
            if (!utils.isDataConnected(applicationContext)) utils.InternetAlert(this@SelectTimeActivity) else async_postsharing = Getsharedetails().execute("")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (async_postsharing != null) {
            // Only a RUNNING task is cancelled; AsyncTask then calls onCancelled instead of
            // onPostExecute, so no navigation follows a destroyed activity.
            if (async_postsharing!!.status == AsyncTask.Status.RUNNING) async_postsharing!!.cancel(true)
        }
    }

    /**
     * Holds only the latest task; each connected tap starts a new one and overwrites this
     * reference.
     */
    private var async_postsharing: AsyncTask<String, Void?, Boolean>? = null

    inner class Getsharedetails : AsyncTask<String, Void?, Boolean>() {
        private val mProgressHUD: ProgressHUD

        init {
            mProgressHUD = ProgressHUD(this@SelectTimeActivity)
        }

        internal var locationtime: String? = ""
        override fun onPreExecute() {
            mProgressHUD.show(this@SelectTimeActivity, "Loading", true, false)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                val mParam = ArrayList<String>()
                val mValue = ArrayList<String>()
                mParam.add("DriverId")
                mValue.add("" + settings!!.getString(utils.DRIVERID, ""))
                mParam.add("AmberAuthToken")
                mValue.add("" + authotoken)
                mParam.add("Vin")
                mValue.add("" + vinnumber)
                mParam.add("UserToken")
                mValue.add("" + UserToken)
                mParam.add("Hours")
                // The strip order matters: "8 Hours" loses " Hours" to give "8", while "1 Hour"
                // skips the first replace and the second gives "1". Stripping " Hour" first would
                // turn "8 Hours" into "8s".
                hours?.replace(" Hours", "")?.replace(" Hour", "")?.let { mValue.add(it) }
                mParam.add("Language")
                mValue.add("" + settings!!.getString(utils.LANGUAGE, ""))
                val postdata = PostDataHelper(mParam, mValue, applicationContext)
                // The trim drops leading and trailing whitespace and control characters from the
                // endpoint constant.
                val response = postdata.postDataNew(utils.POSTSHARING.trim { it <= ' ' })
                utils.Logcats("response", response)
                if (response != null) {
                    val responseJSONObject = JSONObject(response)
                    // Success needs "success" to equal Y, ignoring case. Any other value, or a
                    // null response, reports failure.
                    return if (utils.hasStringForKey(responseJSONObject, "success").equals("Y", ignoreCase = true)) {
                        url = utils.hasStringForKey(responseJSONObject, "Url")
                        locationtime = utils.shareTimeCalculation(
                                utils.hasStringForKey(responseJSONObject, "ExpiryDate"),
                                utils.hasStringForKey(responseJSONObject, "ServerCurrentTime"))
                        true
                    } else {
                        false
                    }
                } else {
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A parse or network exception ends up here and is reported as failure, the same as a
            // rejected request.
            return false
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            mProgressHUD.dialogcancel()
            // On failure the dialog is only dismissed, so the driver stays on the list and can tap
            // again.
            if (aBoolean!!) {
                val preferenceEditor = settings!!.edit()
                // SHAREDFLAG is cleared to an empty string and committed before the next screen
                // starts.
                preferenceEditor.putString(utils.SHAREDFLAG, "")
                preferenceEditor.commit()
                val intent = Intent(this@SelectTimeActivity, ShareUpdateActivity::class.java)
                intent.putExtra("hours", locationtime)
                intent.putExtra("url", url)
                startActivity(intent)
                // finish removes this picker from the back stack, so going back skips it.
                finish()
            }
        }
    }

    companion object {
        /**
         * The labels must keep the " Hour" or " Hours" suffix, because doInBackground strips it to
         * get the numeric value sent to the server.
         */
        var hourslist = arrayOf(
                "1 Hour",
                "8 Hours",
                "12 Hours",
                "24 Hours"
        )
    }
}
