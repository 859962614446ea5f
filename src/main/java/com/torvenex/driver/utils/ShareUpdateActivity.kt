/*
 * Shows a location-sharing link and duration taken from the launching intent, and lets the user
 * send the link through a share chooser or copy it to the clipboard. After the user confirms in a
 * dialog, it posts a stop-sharing request on a background task. That request uses the credentials
 * that onCreate reads from preferences. On success the task clears the stored sharing flag and
 * closes the activity, and onDestroy cancels the task if it is still running.
 */
package com.torvenex.driver.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils
import org.json.JSONObject

class ShareUpdateActivity : Activity() {
    internal lateinit var tv_hrs_mins: TextView
    internal lateinit var tv_link: TextView
    internal lateinit var btn_stop_sharing: TextView
    internal lateinit var btn_sharing: TextView
    internal lateinit var tv_clipboard: TextView
    internal var vinnumber: String?
    internal var UserToken: String?

    private var settings: SharedPreferences? = null
    internal var authotoken: String?
    internal var url: String?
    internal var hours: String?

    internal lateinit var _clipboard: ClipboardManager
    val utils = AmberUtils()

    private var async_stopsharing: AsyncTask<String, Void, Boolean>? = null

    /**
     * The properties have no initializers, so they start as empty strings here; onCreate then
     * replaces them with stored preference values.
     */
    init {
        this.vinnumber = ""
        UserToken = ""
        authotoken = ""
        url = ""
        hours = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_update)
        _clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        authotoken = settings!!.getString(utils.AMBERAUTHTOKEN, "")
        vinnumber = settings!!.getString(utils.VINNUMBER, "")

        // getStringExtra returns null when the extra is absent, so hours and url may be null after
        // these lines.
        hours = intent.getStringExtra("hours")
        url = intent.getStringExtra("url")

        tv_hrs_mins = findViewById(R.id.tv_hrs_mins) as TextView
        tv_link = findViewById(R.id.tv_link) as TextView
        btn_stop_sharing = findViewById(R.id.btn_stop_sharing) as TextView

        btn_sharing = findViewById(R.id.btn_share_location) as TextView
        tv_clipboard = findViewById(R.id.tv_clipboard) as TextView

        tv_hrs_mins.text = hours
        tv_link.text = url

        // The label shows whether the clipboard's first item already equals the link. When the
        // clipboard is empty, the layout's own text is kept.
        if (_clipboard.hasPrimaryClip()) {
            val item = _clipboard.primaryClip!!.getItemAt(0)
            if (url != null && item.text == url) {
                tv_clipboard.text = resources.getString(R.string.clipboard_copied)
            } else {
                tv_clipboard.text = resources.getString(R.string.clipboard)
            }
        }

        btn_sharing.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Amber")
            // The link is appended to a fixed English sentence that becomes the shared message
            // body.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "You can track the location of my car live through this link " + url!!)

            startActivity(Intent.createChooser(sendIntent, "Share via"))
        }

        tv_clipboard.setOnClickListener {
            // Replacing the primary clip with the link makes the check in onCreate show the copied
            // label the next time the activity opens.
            val clip = ClipData.newPlainText("location sharing", url)
            _clipboard.setPrimaryClip(clip)

            tv_clipboard.text = resources.getString(R.string.clipboard_copied)
            Toast.makeText(applicationContext, resources.getString(R.string.tst_Copied), Toast.LENGTH_SHORT).show()
        }

        btn_stop_sharing.setOnClickListener {

            val builder = AlertDialog.Builder(this@ShareUpdateActivity)
            builder.setTitle("Are you sure?")

            builder.setMessage("When you stop sharing the URL will be deactivated and your location will no longer be shared.")

            // Without a data connection only an alert is shown. Otherwise the task is started and
            // kept so onDestroy can cancel it.
            builder.setPositiveButton("Stop Sharing") { dialog, which ->

                if (!utils.isDataConnected(applicationContext)) {
                    utils.InternetAlert(this@ShareUpdateActivity)
                } else {
                    // doInBackground never reads its params, so the empty string passed here has
                    // no effect.
                    async_stopsharing = StopSharing().execute("")
                }
            }

            builder.setNegativeButton(resources.getString(R.string.cancel)) { dialog, which -> dialog.cancel() }

            val alertDialog = builder.create()
            alertDialog.show()

        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a task in RUNNING state is cancelled, and cancel(true) may interrupt its worker
        // thread.
        if (async_stopsharing != null) {
            if (async_stopsharing!!.status == AsyncTask.Status.RUNNING)
                async_stopsharing!!.cancel(true)
        }
    }

    /**
     * Sends the stop-sharing request off the main thread and reports a Boolean success back to the
     * UI thread.
     */
    inner class StopSharing : AsyncTask<String, Void, Boolean>() {

        private var mProgressHUD: ProgressHUD

        init {
            this.mProgressHUD = ProgressHUD(this@ShareUpdateActivity)
        }

        override fun onPreExecute() {
            mProgressHUD.show(this@ShareUpdateActivity, "Loading..", true, true)
            // Making the HUD non-cancelable keeps it on screen until onPostExecute dismisses it.
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean {
            try {
                // keys and values are parallel lists, so the entry at index i of keys is sent with
                // the entry at index i of values; both must be added in the same order.
                val keys = ArrayList<String>()
                val values = ArrayList<String>()

                keys.add("DriverId")
                // DriverId and Language are read from preferences at request time, while the token
                // and Vin use the values cached in onCreate.
                values.add(settings!!.getString(utils.DRIVERID, "").toString())

                keys.add("AmberAuthToken")
                values.add("$authotoken")

                keys.add("Vin")
                values.add("$vinnumber")

                keys.add("UserToken")
                values.add("$UserToken")

                keys.add("Language")
                values.add(settings!!.getString(utils.LANGUAGE, "").toString())

                val response = PostDataHelper(keys, values, applicationContext).postDataNew(utils.STOPSHARING)
                utils.Logcats("response", "share stop:" + response)
                // A null response falls through to false, and any exception, such as unparsable
                // JSON, also ends in false.
                if (response != null) {
                    val json = JSONObject(response)
                    val success = utils.hasStringForKey(json, "success")
                    // The comparison ignores case, so "Y" or "y" counts as success and any other
                    // value such as "N" does not.
                    if (success.equals("Y", ignoreCase = true)) {
                        return true
                    } else {
                        return false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(resp: Boolean) {
            // The HUD is dismissed for both outcomes. On false the activity stays open and shows
            // no message.
            mProgressHUD.dialogcancel()

            if (resp) {
                val prefsEditor = settings!!.edit()
                prefsEditor.putString(utils.SHAREDFLAG, "")
                // commit writes synchronously, so the cleared flag is stored before finish closes
                // the activity.
                prefsEditor.commit()
                finish()

            }
        }
    }

}
