/*
 * Presents an emergency screen with two tiles. One tile texts the emergency contacts or notifies a
 * security provider. The other calls the recovery provider, copies the location, or reports the
 * vehicle. onCreate reads the stored profile, contacts and coordinates from SharedPreferences and
 * starts AlertTask, whose server reply sets LiveTrackFlag and stores the tokens that
 * sosNotifyProvid later posts. Both tiles only show a notice until LiveTrackFlag becomes "Y", so
 * AlertTask must finish before either tile acts. Coordinates come from preferences or the device's
 * last known fix and go into map links for SMS and the clipboard, while a separate dialog posts
 * free text through sendEmergency.
 */
package com.torvenex.driver.dashboard

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the state shared by onCreate, the click handlers and the three AsyncTasks; the tasks are
 * inner classes, so they read and write these fields directly.
 */
class Activity_Emergency : Activity() {

    internal lateinit var llt_sos:LinearLayout
    internal lateinit var llt_king:LinearLayout
    internal lateinit var _clipboard: ClipboardManager
    /**
     * Semicolon-terminated list of contact phones: contacts 111 and 222 give "111;222;", which the
     * sms: URI of the SOS option uses as its recipients.
     */
    internal var str_sos = ""
    /**
     * Recovery provider phone, read again from preferences on each recovery-tile tap and dialled
     * by ShareCall.
     */
    internal var str_king: String? = ""
    internal var str_kingmsg = ""
    /**
     * Assigned only inside the onCreate JSON block and read nowhere else; if parsing throws before
     * it, the field stays uninitialised.
     */
    internal lateinit var KingAlarmText: String
    internal lateinit var  KingAlarmImage: String
    /**
     * Text placed before the map link in the SOS SMS; stays empty if the contacts JSON cannot be
     * read.
     */
    internal var SOSMessage = ""
    internal val utils = AmberUtils()
    internal lateinit var sos:TextView
    internal lateinit var img_king:ImageView
    internal lateinit var tv_king:TextView
    internal lateinit var settings: SharedPreferences
    internal var array: JSONArray? = null
    internal var position = 0
    internal lateinit var lm: LocationManager
    /**
     * Kept as strings because they are concatenated straight into map links; getLocation may
     * replace them with stored or last-known values, and the listener with a live fix.
     */
    internal var latitude: String? = ""
    internal var longitude: String? = ""
    /**
     * Unregisters itself from lm on its first non-null fix.
     */
    private val locListener = MyLocationListener()
    internal var location: Location? = null
    internal var FleetId: String? = null
    internal var UserToken: String? = null
    internal var VinNumber: String? = null
    internal var DriverId: String? = null
    internal var DeviceType: String? = null
    internal lateinit var whole: LinearLayout
    /**
     * Gate for both tiles: it starts as "N" and only AlertTask changes it. Before that task
     * finishes, or when no network was found and the task never ran, every tap shows the
     * no-schedule notice.
     */
    internal var LiveTrackFlag = "N"
    private var dialog: AlertDialog? = null
    private var helpDialog: Dialog? = null
    private lateinit var helpSettings: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency)
        _clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)

        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        val helpShown = helpSettings.getBoolean(utils.helpflag_sos, false)

        // help screen is shown only once
        if (!helpShown) {
            helpDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.helpscreen1, null)
            helpDialog!!.setContentView(dialogView)
            helpDialog!!.setCancelable(true)
            helpDialog!!.show()
            // The flag is committed as soon as the dialog shows, so a help screen dismissed at
            // once still counts as seen.
            helpSettings.edit().putBoolean(utils.helpflag_sos, true).commit()
            val rlt_help1= dialogView.findViewById<RelativeLayout>(R.id.rlt_help1)
            val img_banner= dialogView.findViewById<ImageView>(R.id.img_banner)
            img_banner.setBackgroundResource(R.drawable.helpscreen_sos)
            img_banner.setOnClickListener { helpDialog!!.dismiss() }
            rlt_help1.setOnClickListener { helpDialog!!.dismiss() }
        }

        // Profile values are read once here and AlertTask posts these copies, while
        // sosNotifyProvid reads the preferences again so it sees the tokens AlertTask wrote.
        FleetId = settings.getString(utils.FLEETID, "")
        UserToken = settings.getString(utils.USERTOKEN, "")
        VinNumber = settings.getString(utils.VINNUMBER, "")
        DriverId = settings.getString(utils.DRIVERID, "")
        DeviceType = settings.getString(utils.SOS_DEVICETYPE, "")
        llt_sos=findViewById(R.id.llt_sos)
        llt_king=findViewById(R.id.llt_king)
        img_king=findViewById(R.id.img_king)
        whole = findViewById(R.id.whole) as LinearLayout
        val displayMetrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE)as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // Sizing the root to the full display in pixels makes it fill the screen, so a tap outside
        // the tiles reaches the finish listener set on whole.
        whole.layoutParams = LinearLayout.LayoutParams(width, height)

        sos=findViewById(R.id.sos)
        tv_king=findViewById(R.id.tv_king)

        // AlertTask runs only with a data connection; otherwise an alert is shown and
        // LiveTrackFlag stays "N".
        val isInternetPresent = utils.isDataConnected(applicationContext)

        if (!isInternetPresent) {
            utils.InternetAlert(this)
        } else {
            AlertTask().execute()
        }
        // Runs whatever the connectivity, since it reads only preferences and the last known fix.
        getLocation()

        utils.Logcats("Amber", DeviceType!!)
        whole.setOnClickListener { finish() }

        try {
            // With no stored contacts, the default empty string makes the JSONObject constructor
            // throw JSONException, which the empty catch absorbs, leaving the label, image and
            // str_sos unchanged. All string keys are read before anything is applied, so one
            // missing key also skips the label, image and contact list.
            val jsonUserDetails = JSONObject(settings.getString(utils.EMERGENCYCONTACTS,""))
            str_king = settings.getString(utils.SOS_RecoveryProviderPhone, "")
            str_kingmsg = jsonUserDetails.getString("KingAlarmMessage")
             KingAlarmText = jsonUserDetails.getString("KingAlarmText")
             KingAlarmImage = jsonUserDetails.getString("KingAlarmImage")
             SOSMessage = jsonUserDetails.getString("SOSMessage")
            if (KingAlarmText.length>0){
                // Only English shows the server-supplied KingAlarmText. "es" shows a fixed Spanish
                // label and every other language a fixed Russian one; an unset preference falls
                // back to "en".
                val lang = settings.getString(utils.LANGUAGE, "en")
                 if (lang.equals("en")){
                    tv_king.setText(KingAlarmText)
                }else if (lang.equals("es")){
                    tv_king.setText("Recuperar vehículo robado")
                }else {
                    tv_king.setText("Мониторинг угнанного авто")
                }
            }
            utils.Logcats("Amber",KingAlarmImage)
            // Picasso loads the image URL into img_king asynchronously; an empty value skips the
            // request.
            if (KingAlarmImage.length > 0){
                utils.Logcats("Amber",KingAlarmImage)
                Picasso.get().load(KingAlarmImage).into(img_king)
            }
            if (jsonUserDetails.getJSONArray("EmergencyContacts") != null) {
                if (jsonUserDetails.getJSONArray("EmergencyContacts").length() > 0) {

                    // Each contact's Phone gets a trailing semicolon, so the separator also
                    // follows the last number.
                    for (i in 0 until jsonUserDetails.getJSONArray("EmergencyContacts").length()) {
                        str_sos += jsonUserDetails.getJSONArray("EmergencyContacts")
                            .getJSONObject(i).getString("Phone") + ";"
                    }
                } else {
                    str_sos = jsonUserDetails.getJSONArray("EmergencyContacts").getJSONObject(0)
                        .getString("Phone")
                }
            }
        } catch (e: JSONException) {
        }

        llt_sos.setOnClickListener{
            if (LiveTrackFlag == "N"){

                val builder = AlertDialog.Builder(this)
                builder.setMessage("There is no schedule assigned for you")
                builder.setPositiveButton("DONE") { dialog, _ -> dialog.dismiss()  }

                val alertDialog = builder.create()
                alertDialog.show()

            }else {
                // The order of options fixes the click indices: 0 opens the SMS composer and 1
                // starts the provider notification.
                var options= arrayOf(resources.getString(R.string.str_Message), resources.getString(R.string.str_Notify_Security_Provider))
                val arrayAdapter = ArrayAdapter<String>(this, R.layout.select_dialog_item, R.id.text1,options)
                val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
                dialog.setContentView(R.layout.dialog_alert)
                dialog.setCancelable(true)
                val listView:ListView = dialog.findViewById(R.id.list_alert)
                val img_close:ImageView = dialog.findViewById(R.id.alert_close_img)
                img_close.setColorFilter(resources.getColor(R.color.white))
                img_close.setOnClickListener {
                    dialog.dismiss()
                }

                listView.setAdapter(arrayAdapter)
                listView.setOnItemClickListener { adapterView, view, i, l ->
                    if (i==0){
                        val smsIntent = Intent(Intent.ACTION_VIEW)
                        smsIntent.data = Uri.parse("sms:" + str_sos)
                        smsIntent.putExtra(
                            "sms_body",
                            SOSMessage + " http://www.google.com/maps/place/" + latitude + "," + longitude + "/@" + latitude + "," + longitude + ",17z"
                        )
                        startActivity(smsIntent)
                    }else{
                        // Only the exact value "N" blocks the notification, showing the stored
                        // text; any other value, including an unset key read as "", goes on to the
                        // confirmation.
                        if (settings.getString(utils.SOSRecoveryStatus, "") == "N") {
                            Toast.makeText(applicationContext, settings.getString(utils.SOSRecoveryStatusTxt, ""),
                                Toast.LENGTH_SHORT).show()
                        } else {
                            val builder = AlertDialog.Builder(this)
                            builder.setMessage(resources.getString(R.string.str_Are_you_provider))
                            builder.setPositiveButton(resources.getString(R.string.str_Confirm)) { dialog, which ->
                                try {
                                    // The SOS tile posts to the SMSNOTIFY endpoint. The activity
                                    // finishes at once, and any result toast comes from the task.
                                    sosNotifyProvid(utils.SMSNOTIFY, "SMS").execute()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                finish()
                            }
                            // The empty handler still closes the dialog, since AlertDialog buttons
                            // dismiss it by default.
                            builder.setNegativeButton(resources.getString(R.string.cancel)) { dialog, which -> }
                            val alertDialog = builder.create()
                            alertDialog.show()
                        }
                    }
                }
                dialog.show()
            }

        }

        // The recovery tile has the same LiveTrackFlag gate as the SOS tile.
        llt_king.setOnClickListener{
            if (LiveTrackFlag == "N"){

                val builder = AlertDialog.Builder(this)
                builder.setMessage("There is no schedule assigned for you")
                builder.setPositiveButton("DONE") { dialog, _ -> dialog.dismiss()  }

                val alertDialog = builder.create()
                alertDialog.show()

            }else {
                utils.Logcats("vvv", settings.getString(utils.SOS_RecoveryProviderPhone, "Y")!!)
                // Refreshed on each tap, so ShareCall dials the number stored now rather than the
                // one read in onCreate.
                str_king = settings.getString(utils.SOS_RecoveryProviderPhone, "")
                // The status defaults to "Y", so an unset key allows the recovery menu; any other
                // stored value shows the stored text instead.
                if (settings.getString(utils.SOS_VehicleRecoveryStatus1, "Y") == "Y")
                    recovery_vehicle_alert()
                else {
                    Toast.makeText(applicationContext, settings.getString(utils.SOS_VehicleRecoveryStatusTxt1, "Y"), Toast.LENGTH_SHORT).show()
                }
            }

        }


    }

    /**
     * Builds the recovery menu in a full-screen translucent dialog. List positions 0, 1 and 2
     * follow the order of options: call the provider, copy the map link, report the vehicle.
     */
    private fun recovery_vehicle_alert() {
        var options = arrayOf(resources.getString(R.string.str_Call), resources.getString(R.string.str_Copy_Location), resources.getString(R.string.str_Notify_Security_Provider))

        val arrayAdapter = ArrayAdapter<String>(this, R.layout.select_dialog_item, R.id.text1,options)
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_alert)
        dialog.setCancelable(true)
        val listView = dialog.findViewById(R.id.list_alert) as ListView
        val img_close  = dialog.findViewById(R.id.alert_close_img) as ImageView

        img_close.setColorFilter(Color.TRANSPARENT)

        img_close.setOnClickListener { dialog.dismiss() }

        listView.setAdapter(arrayAdapter)
        listView.setOnItemClickListener { adapterView, view, i, l ->
            if (i == 0) {
                ShareCall()
            }else if (i ==1){
                // Uses the same link format as the SOS SMS, built from the current strings. If no
                // coordinates were found, the preference defaults give place/0,0.0.
                val clip = ClipData.newPlainText("location sharing", "http://www.google.com/maps/place/" + latitude + "," + longitude + "/@" + latitude + "," + longitude + ",17z")
                _clipboard.setPrimaryClip(clip)
                Toast.makeText(applicationContext, resources.getString(R.string.tst_Copied), Toast.LENGTH_SHORT).show()
            }else{
                val builder = AlertDialog.Builder(this)
                builder.setMessage(resources.getString(R.string.str_Are_Sure_Report))
                builder.setPositiveButton(resources.getString(R.string.str_Confirm)) { dialog, which ->
                    try {
                        // The recovery tile posts to the NOTIFY endpoint. Apart from that, the
                        // flow is the same as the SOS notify path.
                        sosNotifyProvid(utils.NOTIFY, "SMS").execute()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    finish()
                }
                builder.setNegativeButton(resources.getString(R.string.cancel)) { dialog, which -> }
                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
        dialog.show()
    }


    /**
     * Opens an SMS draft to the recovery provider whose body is str_kingmsg followed by a map
     * link.
     */
    private fun ShareMessage() {
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.data = Uri.parse("sms:" + str_king!!)
        smsIntent.putExtra("sms_body", str_kingmsg + " http://www.google.com/maps/place/" + latitude + "," + longitude + "+/@" + latitude + "," + longitude + ",17z")
        startActivity(smsIntent)
    }

    /**
     * ACTION_CALL dials directly and needs CALL_PHONE. Without it, the permission is requested
     * with request code 0, a toast is shown and the method returns without calling. The user must
     * choose Call again once permission is granted.
     */
    internal fun ShareCall() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:" + str_king!!)

        if (ActivityCompat
                .checkSelfPermission(
                    this,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 0)
            Toast.makeText(applicationContext, "Call Permission Denied", Toast.LENGTH_SHORT)
                .show()

            return
        } else
            startActivity(callIntent)
    }


    /**
     * Prefers stored coordinates: latitude defaults to "0" and longitude to "0.0", and only a
     * latitude of "0" or a blank one triggers a device lookup. The lookup reads last known fixes
     * and requests no updates.
     */
    fun getLocation() {
        latitude = settings.getString(utils.MAP_LATITUTE, "0")
        longitude = settings.getString(utils.MAP_LONGITUTE, "0.0")
        if (latitude != "0" && latitude!!.trim { it <= ' ' }.length != 0) {
            // stored coordinates are used as they are
        } else {
            utils.Logcats("vvv", "get device latitude ")
            try {

                // lm is assigned only here, in the fallback branch, and MyLocationListener uses
                // it, so the listener relies on this branch having run.
                lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                var gps_loc: Location? = null
                var network_loc: Location? = null

                val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val network_enabled =
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                utils.Logcats("vvv", "gps_enabled $gps_enabled")
                utils.Logcats("vvv", "network_enabled $network_enabled")


                // Returns early only when GPS is enabled and neither fine nor coarse location
                // permission is granted, keeping the stored coordinates.
                if (gps_enabled && ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (network_enabled)
                    network_loc =
                        lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)


                utils.Logcats("vvv", "gps_loc " + gps_loc)
                utils.Logcats("vvv", "net_loc " + network_loc)
                // The smaller accuracy radius is the better fix; a missing one gives way to the other.
                val finalLoc =
                    if (network_loc == null || gps_loc != null && gps_loc.accuracy <= network_loc.accuracy)
                        // GPS accuracy 20 m against network 50 m picks GPS; a null GPS fix picks
                        // network; both null gives null.
                        gps_loc
                    else
                        network_loc

                utils.Logcats("vvv", "finalLoc $finalLoc")

                // If both fixes were null, finalLoc!! throws, the catch logs it, and latitude and
                // longitude keep the stored strings such as "0" and "0.0".
                latitude = finalLoc!!.latitude.toString()
                longitude = finalLoc.longitude.toString()
                utils.Logcats("vvv", "latitude " + latitude!!)
            } catch (ex: Exception) {
                utils.Logcats("vvv", "error " + ex.localizedMessage)
            }

        }
    }


    /**
     * Replaces latitude and longitude with the first non-null fix it receives, then unregisters
     * itself from lm.
     */
    inner class MyLocationListener : LocationListener {
        override fun onLocationChanged(location: Location?) {
            if (location != null) {
                lm.removeUpdates(locListener)
                latitude = location.latitude.toString()
                longitude = location.longitude.toString()

            }

        }

        /**
         * The remaining callbacks ignore status and provider changes.
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }
    /**
     * Takes a View, the signature a layout onClick attribute calls. Blank text, after trimming,
     * keeps the dialog open with a prompt. Otherwise sendEmergency starts and the dialog closes at
     * once, before the reply arrives.
     */
    fun amberShiledClick(v: View) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.alert_dialog_content_lay)
        val ed_content = dialog.findViewById<EditText>(R.id.ed_content)
        val btn_submit = dialog.findViewById<Button>(R.id.btn_submit)
        val btn_cancel = dialog.findViewById<Button>(R.id.btn_cancel)

        btn_cancel.setOnClickListener { dialog.dismiss() }

        btn_submit.setOnClickListener {
            val content = ed_content.text.toString().trim { it <= ' ' }
            if (!content.isEmpty()) {
                sendEmergency(content).execute()
                dialog.dismiss()
            } else {
                Toast.makeText(applicationContext, "Please enter emergency alert", Toast.LENGTH_SHORT).show()
            }
        }

        val window = dialog.window
        // Removes the default dialog window background so only the inflated layout is drawn.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

    }
    /**
     * Posts the typed alert, FleetId, DriverId and fixed paging values Page 1 and Limit 5 to
     * SOS_EMERGENCY. Returns true only when the reply's success field is "Y".
     */
    @SuppressLint("StaticFieldLeak")
    inner class sendEmergency(internal var Content: String) : AsyncTask<String, Void, Boolean>() {
        internal var response: String? = null
        internal var context: Context? = null
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var enginecount: String? = null
        internal var enginestatus: String? = null
        /**
         * setCancelable(false) in onPreExecute keeps the HUD on screen until onPostExecute
         * dismisses it.
         */
        private val mProgressHUD = ProgressHUD(this@Activity_Emergency)

        override fun onPreExecute() {
            this.mProgressHUD.show(this@Activity_Emergency, "Loading...", true, true)
            this.mProgressHUD.setCancelable(false)

        }

        override fun doInBackground(vararg arg0: String): Boolean? {
            try {
                keys.add("FleetId")
                if (FleetId != null) {
                    values.add(FleetId!!)
                }
                keys.add("Content")
                values.add(Content)
                keys.add("DriverId")
                if (DriverId != null) {
                    values.add(DriverId!!)
                }
                keys.add("Page")
                values.add(1.toString())
                keys.add("Limit")
                values.add(5.toString())
                val post = PostDataHelper(keys, values, applicationContext)
                val response = post.postDataNew(utils.SOS_EMERGENCY.trim { it <= ' ' })
                utils.Logcats("response", response)
                if (response != null) {

                    utils.Logcats("response", response)
                    val json = JSONObject(response)
                    // A success value other than "Y", a null response or a parse failure all end
                    // as false.
                    return utils.hasStringForKey(json, "success") == "Y"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(resp: Boolean?) {
            try {

                this.mProgressHUD.dialogcancel()
                // Only a true result shows the success toast; false dismisses the HUD silently.
                if (resp!!) {

                    Toast.makeText(applicationContext, "Your emergency alert message sending successfully to admin", Toast.LENGTH_SHORT).show()


                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }
    /**
     * Posts DriverId, UserToken, AdminUserToken, AmberAuthToken and Vin, all read again from
     * preferences, to the given URL. The two tokens are those AlertTask stored for the first
     * live-tracked item, or empty after its initial clear when none was found.
     */
    @SuppressLint("StaticFieldLeak")
    inner class sosNotifyProvid(internal var URL: String, internal var TYPE: String) :
        AsyncTask<String, Void, Boolean>() {
        internal var json: JSONObject? = null

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                val key = ArrayList<String>()
                val values = ArrayList<String>()

                key.add("DriverId")
                // Indexed adds 0 to 4 follow the order of the key list, so each value lines up
                // with the key added just before it.
                values.add(0, settings.getString(utils.DRIVERID, "").toString())

                key.add("UserToken")
                values.add(1, settings.getString(utils.USERTOKEN, "").toString())

                key.add("AdminUserToken")
                values.add(2, settings.getString(utils.ADMIN_TOKEN, "").toString())


                key.add("AmberAuthToken")
                values.add(3, settings.getString(utils.AMBERAUTHTOKEN, "").toString())

                key.add("Vin")
                values.add(4, settings.getString(utils.VINNUMBER, "").toString())

                val mPostConnection = PostDataHelper(key, values, applicationContext)

                // Success means the reply's success field equals "Y"; a null response or any other
                // value gives false.
                val response = mPostConnection.postDataNew(URL.trim { it <= ' ' })
                if (response != null) {
                    utils.Logcats("response", "vichecle recorvery response:$response")
                    json = JSONObject(response)
                    if (json != null) {
                        if (utils.hasStringForKey(json!!, "success") == "Y") {
                            return true
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return false
            }

            return false

        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)

            // json is assigned before any true result, so it is non-null whenever aBoolean is true.
            if (aBoolean!!) {
                // On success the reply's Reason text is toasted and finish is called; a false
                // result shows nothing.
                val Reason = utils.hasStringForKey(json!!, "Reason")
                if (TYPE == "SMS") {

                    Toast.makeText(applicationContext, Reason, Toast.LENGTH_SHORT).show()
                } else {


                    Toast.makeText(applicationContext, Reason, Toast.LENGTH_SHORT).show()

                }
                finish()
            }
        }
    }
    /**
     * Looks up the driver's vehicles to decide whether live tracking applies, setting
     * LiveTrackFlag and storing the matching tokens for sosNotifyProvid.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AlertTask : AsyncTask<String, Void, Boolean>() {
        internal var response: String? = null
        internal var context: Context? = null
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var enginecount: String? = null
        internal var enginestatus: String? = null
        private val mProgressHUD = ProgressHUD(this@Activity_Emergency)

        override fun onPreExecute() {
            this.mProgressHUD.show(this@Activity_Emergency, "Loading...", true, true)
            this.mProgressHUD.setCancelable(false)
            // Clearing both tokens first means a reply without a live-tracked item leaves them
            // empty instead of keeping values from an earlier run.
            val f = settings.edit()
            f.putString(utils.AMBERAUTHTOKEN, "")
            f.putString(utils.ADMIN_TOKEN, "")
            f.commit()
        }

        override fun doInBackground(vararg arg0: String): Boolean? {
            try {
                keys.add("FleetId")
                if (FleetId != null) {
                    values.add(FleetId!!)
                }
                keys.add("Vin")
                if (VinNumber != null) {
                    values.add(VinNumber!!)
                }
                keys.add("UserToken")
                if (UserToken != null) {
                    values.add(UserToken!!)
                }
                keys.add("DriverId")
                if (DriverId != null) {
                    values.add(DriverId!!)
                }
                keys.add("Page")
                values.add(1.toString() + "")
                keys.add("Limit")
                values.add(5.toString() + "")
                val post = PostDataHelper(keys, values, applicationContext)
                // Queries MYCAR_LIST with fleet, VIN, user token and driver ID.
                val response = post.postDataNew(utils.MYCAR_LIST.trim { it <= ' ' }
                    .toString())
                utils.Logcats("response", response)
                if (response != null) {

                    utils.Logcats("response", response)
                    val json = JSONObject(response)
                    if (utils.hasStringForKey(json, "success") == "Y") {

                        val items = utils.hasArrayForKey(json, "Items")
                        if (items != null) {
                            val hm = HashMap<String, String>()
                            val k = items.length()
                            // LiveTrackFlag is overwritten on this background thread and read by
                            // the tile handlers on the main thread. The first "Y" item commits its
                            // tokens and returns; otherwise the flag ends as the last item's
                            // value. Items N, Y, N stop at the second with Y; items N, N end with
                            // N; no items keep the current value.
                            for (j in 0 until k) {
                                val searchs = items.getJSONObject(j)
                                LiveTrackFlag = utils.hasStringForKey(searchs, "LiveTrackFlag")
                                if (LiveTrackFlag == "Y") {
                                    val f = settings.edit()
                                    f.putString(
                                        utils.AMBERAUTHTOKEN, utils.hasStringForKey(searchs, "AmberAuthToken")
                                    )
                                    // The item's UserId is stored as ADMIN_TOKEN, which
                                    // sosNotifyProvid sends as AdminUserToken.
                                    f.putString(utils.ADMIN_TOKEN, utils.hasStringForKey(searchs, "UserId"))
                                    f.putString(utils.USERTOKEN, utils.hasStringForKey(searchs, "UserToken"))
                                    f.putString(utils.VINNUMBER, utils.hasStringForKey(searchs, "Vin"))
                                    f.commit()
                                    return true

                                }
                            }
                        }
                        // A success of "Y" returns true even when no item was live-tracked; the
                        // result does not change what onPostExecute does.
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

        /**
         * Dismisses the HUD whatever the result; LiveTrackFlag and the stored tokens were already
         * set in doInBackground.
         */
        override fun onPostExecute(resp: Boolean?) {
            try {

                this.mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

}
