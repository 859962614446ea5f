/*
 * Shows one driver's report screen: a driving summary fetched from the server, a speedometer dial
 * animated up to the top speed, and a filter screen that can narrow the date range. onCreate binds
 * the views, reads the fleet, token, VIN and driver IDs from shared preferences and starts
 * AlertTask. AlertTask fills alertslist on a background thread, and its onPostExecute fills the
 * labels from the first entry, sets the dial scale and starts the bounce animation. When that
 * animation ends, a Handler steps the needle upward. A filter result from request code 200 reruns
 * AlertTask with the chosen dates, and GetMoreAlertTask with FeaturedListScrollClass appends
 * further pages to the same alertslist.
 */
package com.torvenex.driver.dashboard

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.torvenex.driver.adapter.Incidenceadapter
import com.torvenex.driver.carinfo.Activity_AlertsFilter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.CropCircleTransformation
import com.torvenex.driver.utils.MyTextView
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.torvenex.driver.utils.Speedometer
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONObject

class Incidence_Activity : AppCompatActivity() {
    private lateinit var settings: SharedPreferences
    private var helpSettings: SharedPreferences? = null
    private var helpDialog: Dialog? = null
    /**
     * Holds the most recently started task, either the first-page AlertTask or a paging
     * GetMoreAlertTask, so that onDestroy can cancel it while it runs.
     */
    private var async_alerts: android.os.AsyncTask<String, Void, Boolean>? = null
    private var adap: Incidenceadapter? = null
    private var overall_txt: TextView? = null
    private var weekly_txt: TextView? = null
    private var daily_txt: TextView? = null
    private var line_overall: TextView? = null
    private var line_weekly: TextView? = null
    private var line_daily: TextView? = null
    private var img_driver: ImageView? = null
    private var txt_drivername: TextView? = null
    private var txt_distance: TextView? = null
    private var txt_topspeed: TextView? = null
    private var txt_total_time: TextView? = null
    private var txt_hardbrake: TextView? = null
    private var txt_overspeed: TextView? = null
    private var txt_suddenaccel: TextView? = null
    private var txt_ideltime: TextView? = null
    private var medium_tf: Typeface? = null
    private var bold_tf: Typeface? = null
    private var filter: ImageView? = null
    private var back: ImageView? = null
    private lateinit var img_line: ImageView

    private var speed_maxValue: TextView? = null
    private lateinit var speed_Value: TextView
    private lateinit var speedometer: Speedometer

    /**
     * Shared by both tasks: AlertTask clears it and refills it with page 1, and GetMoreAlertTask
     * appends later pages. Each entry is one server item keyed by the response field names.
     */
    private val alertslist = ArrayList<HashMap<String, String>>()
    private var UserToken: String? = null
    private var VinNumber: String? = null
    private var filterstartdate: String? = ""
    private var filterendate: String? = ""
    private var FleetId: String? = null
    private var DriverId: String? = null
    /**
     * Page number sent to the server. AlertTask resets it to 1, and FeaturedListScrollClass
     * increments it before each GetMoreAlertTask runs.
     */
    internal var page = 1
    internal var LIST_LIMIT = 15
    internal var now = Calendar.getInstance()
    internal var START_FLAG = 7
    internal var END_FLAG = 6
    internal var CALENDAR_FLAG = -1
    val utils = AmberUtils()
    private var date_format = SimpleDateFormat("yyyy-MM")
    internal lateinit var Listscrollclass: FeaturedListScrollClass
    private lateinit var animZoomIn: Animation
    val trans = CropCircleTransformation()
    /**
     * Set by GetMoreAlertTask when a page comes back with fewer than LIST_LIMIT new items; its
     * onPostExecute reads it to decide whether paging stays blocked.
     */
    internal var noMoreList = false
    /**
     * Needle step counter shared with the Runnable posted when the bounce animation ends; it is
     * reset to 0 on every animation end.
     */
    internal var i = 0
    internal var mHandler = Handler()
    /**
     * Highest needle value the Runnable steps to. AlertTask's onPostExecute replaces it with the
     * server's top speed; until then it stays at 100.
     */
    private var maxSpeed = 100f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action_bar = supportActionBar
        action_bar!!.hide()
        val Title = action_bar.title
        bold_tf = Typeface.createFromAsset(resources.assets, "fonts/Roboto-Bold.ttf")
        medium_tf = Typeface.createFromAsset(resources.assets, "fonts/Roboto-Medium.ttf")
        setContentView(R.layout.activity_incidence)

        val txt_header_title = findViewById<TextView>(R.id.txt_header_title)
        val left_linear = findViewById<LinearLayout>(R.id.left_linear)
        filter = findViewById<ImageView>(R.id.img_logout)
        back = findViewById<ImageView>(R.id.img_notification)
        speedometer = findViewById(R.id.Speedometer)
        speed_Value = findViewById(R.id.txt_speed_Value)
        speed_maxValue = findViewById(R.id.txt_speed_maxValue)
        val right_linear = findViewById<LinearLayout>(R.id.right_linear)
        txt_header_title.text = Title!!.toString()
        left_linear.visibility = View.VISIBLE
        right_linear.visibility = View.VISIBLE
        // Forwards taps on the whole right header area to the filter icon, so both start the
        // filter screen through the same listener.
        right_linear.setOnClickListener { filter!!.performClick() }
        left_linear.setOnClickListener { onBackPressed() }
        // On API 21 and up the theme-aware getDrawable overload is used; older releases only have
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter, applicationContext.theme))
            back!!.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.theme))
        } else {
            filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter))
            back!!.setImageDrawable(resources.getDrawable(R.drawable.back))
        }

        // Must run after setContentView, because it looks up views in that layout, and after the
        // typefaces are loaded, because it applies them to the tab labels.
        initparams()
        Listscrollclass = FeaturedListScrollClass()
        settings = getSharedPreferences(utils.PreferenceName, MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, MODE_PRIVATE)
        txt_drivername!!.text = settings.getString(utils.DRIVER_NAME, "Amber Driver")

        // Show the help screen only the first time
        if (!helpSettings!!.getBoolean(utils.helpflag_report, false)) {
            helpDialog = Dialog(this@Incidence_Activity, android.R.style.Theme_Translucent_NoTitleBar)
            val inflater = this@Incidence_Activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.helpscreen1, null)
            helpDialog!!.setContentView(dialogView)
            helpDialog!!.setCancelable(true)
            helpDialog!!.show()
            helpSettings!!.edit().putBoolean(utils.helpflag_report, true).commit()
            val rlt_help1 = dialogView.findViewById<RelativeLayout>(R.id.rlt_help1)
            val img_banner = dialogView.findViewById<ImageView>(R.id.img_banner)
            img_banner.setBackgroundResource(R.drawable.helpscreen_reports)
            img_banner.setOnClickListener { helpDialog!!.dismiss() }
            rlt_help1.setOnClickListener { helpDialog!!.dismiss() }
        }
        FleetId = settings.getString(utils.FLEETID, "")
        UserToken = settings.getString(utils.USERTOKEN, "")
        VinNumber = settings.getString(utils.VINNUMBER, "")
        DriverId = settings.getString(utils.DRIVERID, "")

        // Clears any stored filter on entry. Along with the empty filterstartdate and filterendate
        // fields, this makes the first request unfiltered; later dates come back only through
        // onActivityResult.
        val editor = settings.edit()
        editor.putString(utils.FILTER, "")
        editor.putString(utils.FILTER_ENDDATE, "")
        editor.putString(utils.FILTER_STARTDATE, "")
        editor.commit()
        // Without a data connection the user gets an alert and no request starts, so the labels
        // keep their layout values.
        if (!utils.isDataConnected(applicationContext)) {
            utils.InternetAlert(this@Incidence_Activity)
        } else {
            async_alerts = AlertTask().execute("")
        }

        filter!!.setOnClickListener {
            val intent = Intent(this@Incidence_Activity.applicationContext, Activity_AlertsFilter::class.java)
            // Request code 200 is the one onActivityResult checks before reading the new filter
            // dates.
            startActivityForResult(intent, 200)
        }

        // AlertTask was already started above, but its onPostExecute runs later on this same main
        // thread, so animZoomIn is assigned before that code uses it.
        animZoomIn = AnimationUtils.loadAnimation(applicationContext, R.anim.dashboard_bounce)
        animZoomIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // Step the speedometer needle up to the top speed, from 0 on every load
                i = 0
                // Posts itself every 20 ms while i is at most maxSpeed, then stops reposting. With
                // a top speed of 150 that is 151 steps, about 3 seconds. The label shows i and the
                // distance unit that AlertTask saved.
                val r = object : Runnable {
                    override fun run() {
                        if(i<=maxSpeed) {
                            speedometer.onSpeedChanged(i.toFloat())
                            speed_Value.text = "$i\n${settings.getString(utils.DISTANCEUNIT,"")}"
                            mHandler.postDelayed(this, 20)
                            i++
                        }
                    }
                }
                mHandler.post(r)
            }
        })

        findViewById<FrameLayout>(R.id.score_img).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only when the filter screen returns RESULT_OK for request code 200. The dates are
        // read from the preferences that screen writes, not from the returned Intent.
        if (resultCode == RESULT_OK && requestCode == 200) {
            filterendate = settings.getString(utils.FILTER_ENDDATE, "")
            filterstartdate = settings.getString(utils.FILTER_STARTDATE, "")
            if (!utils.isDataConnected(applicationContext)) {
                utils.InternetAlert(this@Incidence_Activity)
            } else {
                alertslist.clear()
                async_alerts = AlertTask().execute("")
            }
        }
    }

    /**
     * Shown when the summary request fails or returns no items; pressing DONE closes both the
     * dialog and this activity.
     */
    fun ReportsAlert() {

        val dialog1 = Dialog(this@Incidence_Activity)
        dialog1.setContentView(R.layout.dialog_message)
        val txt_message = dialog1.findViewById<TextView>(R.id.ed_content)
        txt_message.isEnabled = false
        val title = dialog1.findViewById<TextView>(R.id.title)
        title.text = "Reports Alert"
        txt_message.text = "There is no reports for you"
        val submit_linear = dialog1.findViewById<LinearLayout>(R.id.submit_linear)
        val btn_done = dialog1.findViewById<Button>(R.id.btn_cancel)

        submit_linear.visibility = View.GONE
        btn_done.text = "DONE"
        btn_done.setOnClickListener {
            dialog1.dismiss()
            finish()
        }
        dialog1.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog1.show()
    }


    override fun onPointerCaptureChanged(hasCapture: Boolean) {

    }

    /**
     * Loads the first page of the summary. Its keys and values lists belong to the instance, so
     * each run uses a new AlertTask object.
     */
    inner class AlertTask : AsyncTask<String, Void, Boolean>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()

        var mProgressHUD= ProgressHUD(this@Incidence_Activity)

        internal var context: Context? = null
        internal var response: String? = null
        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        /**
         * Runs on the main thread before the request, showing a progress HUD that cannot be
         * cancelled and resetting alertslist and page so that the result always starts from page
         * 1.
         */
        protected override fun onPreExecute() {
            mProgressHUD.show(this@Incidence_Activity,"Loading...",true,true)
            mProgressHUD.setCancelable(false)
            alertslist.clear()
            page = 1
        }

        /**
         * Builds two parallel lists of parameter names and values for PostDataHelper. A null ID
         * adds its key but not its value.
         */
        override fun doInBackground(vararg params: String): Boolean? {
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

                keys.add("DeviceOffset")
                values.add("19800")

                keys.add("Page")
                values.add("" + page)
                keys.add("Limit")
                values.add("" + LIST_LIMIT)
                keys.add("CustomStartDate")
                // A chosen start date D is sent as "D 00:00:00" and the end date as "D 23:59:59",
                // so the range covers both whole days. With no filter an empty string is sent.
                if (filterstartdate!!.length != 0) {
                    values.add("$filterstartdate 00:00:00")
                } else {
                    values.add(filterstartdate!!)
                }
                keys.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    values.add("$filterendate 23:59:59")
                } else {
                    values.add(filterendate!!)
                }

                val helper = PostDataHelper(keys, values,
                        applicationContext)
                val response = helper.postDataNew(utils.DRIVER_LIST)
                // A null response skips parsing and falls through to return false, the same result
                // as a failed success flag or a thrown exception.
                if (response != null) {
                    utils.Logcats("drimver summary response", "drimver summary response" + response)
                    val jsonobject = JSONObject(response)
                    if (utils.hasStringForKey(jsonobject, "success") == "Y") {
                        val editor = settings.edit()
                        // The distance unit is saved so that the needle Runnable can label the
                        // speed, which is read from preferences on every step.
                        editor.putString(utils.DISTANCEUNIT, utils.hasStringForKey(jsonobject, "DistanceUnit"))
                        editor.commit()

                        val jsonarray = utils.hasArrayForKey(jsonobject, "items")
                        if (jsonarray != null) {
                            // A new map is created after each add, so every list entry is its own
                            // object rather than the same map overwritten.
                            var map = HashMap<String, String>()
                            for (i in 0 until jsonarray.length()) {
                                val json_obj = jsonarray.getJSONObject(i)
                                map["TotalDrivingTime"] = utils.hasStringForKey(json_obj, "TotalDrivingTime")
                                map["DriverId"] = utils.hasStringForKey(json_obj, "DriverId")
                                map["TotalIdleTime"] = utils.hasStringForKey(json_obj, "TotalIdleTime")
                                map["DriverName"] = utils.hasStringForKey(json_obj, "DriverName")
                                map["TopSpeed"] = utils.hasStringForKey(json_obj, "TopSpeed")
                                map["TotalDistance"] = utils.hasStringForKey(json_obj, "TotalDistance")
                                map["SuddenAcceleration"] = utils.hasStringForKey(json_obj, "SuddenAcceleration")
                                map["DriverImage"] = utils.hasStringForKey(json_obj, "DriverImage")
                                map["HardBreaking"] = utils.hasStringForKey(json_obj, "HardBreaking")
                                map["Speeding"] = utils.hasStringForKey(json_obj, "Speeding")
                                alertslist.add(map)
                                map = HashMap()
                            }
                        }
                        // Returns true even when items is missing or empty; onPostExecute then
                        // checks the list size and treats that case as no data.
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
         * Runs on the main thread. The summary comes from the first entry only, and every failure
         * path ends in the zeroed labels with ReportsAlert.
         */
        override fun onPostExecute(resp: Boolean?) {
            try {
                mProgressHUD.dialogcancel()
                // Both a false result and an empty list take the zeroed branch below.
                if (resp!! && alertslist.size != 0) {
                    val alert_map = alertslist[0]
                    val image = alert_map["DriverImage"]
                    val DriverName = alert_map["DriverName"]
                    val TopSpeed = alert_map["TopSpeed"]
                    val TotalDistance = alert_map["TotalDistance"]
                    val TotalDrivingTime = alert_map["TotalDrivingTime"]
                    val HardBreaking = alert_map["HardBreaking"]
                    val SuddenAcceleration = alert_map["SuddenAcceleration"]
                    val TotalIdleTime = alert_map["TotalIdleTime"]
                    val Speeding = alert_map["Speeding"]

                    txt_distance!!.text = utils.getSepareteNumbers("$TotalDistance") + " " + utils.getDistanceUnit(settings, "$TotalDistance")
                    txt_drivername!!.text = DriverName
                    txt_hardbrake!!.text = HardBreaking
                    // TotalIdleTime and TotalDrivingTime are decimal hours, which
                    // calculateDuration turns into day, hour and minute text.
                    txt_ideltime!!.text = calculateDuration(TotalIdleTime)

                    txt_suddenaccel!!.text = SuddenAcceleration
                    txt_topspeed!!.text = TopSpeed +" "+utils.getSpeedUnit(settings)
                    txt_overspeed!!.text = Speeding
                    txt_total_time!!.text = calculateDuration(TotalDrivingTime)
                    // The server's photo, else the one stored at log-in; with neither, no photo is loaded.
                    val photo = if (image.isNullOrEmpty()) settings.getString(utils.DRIVER_IMG, "") else image
                    if (!photo.isNullOrEmpty()) Picasso.get().load(photo).transform(trans).into(img_driver)

                    // A missing or non-numeric TopSpeed throws here. The catch below handles it,
                    // so the dial keeps its scale and the animation does not start.
                    val max = TopSpeed!!.toFloat()
                    // Picks the dial scale from the top speed. For example, 150 gives a 200 scale
                    // with the needle stopping at 150, and 250 (or more) gives a 300 scale.
                    if(max >200) {
                        speedometer.setMMaxSpeed(300f)
                        findViewById<MyTextView>(R.id.txt_speed_maxValue).text = "300"
                        maxSpeed = max
                    }
                    else if(max <= 200 && max >100) {
                        speedometer.setMMaxSpeed(200f)
                        findViewById<MyTextView>(R.id.txt_speed_maxValue).text = "200"
                        maxSpeed = max
                    }else{
                        speedometer.setMMaxSpeed(100f)
                        findViewById<MyTextView>(R.id.txt_speed_maxValue).text = "100"
                        maxSpeed = max
                    }
                    // Starting the bounce animation is what leads to the needle sweep, through the
                    // listener set in onCreate.
                    findViewById<FrameLayout>(R.id.score_img).startAnimation(animZoomIn)
                } else {
                    // Falls back to the stored driver name and photo, or to the license drawable
                    // when no photo is stored, and shows zero for every figure.
                    txt_drivername!!.text = settings.getString(utils.DRIVER_NAME, "")
                    if (settings.getString(utils.DRIVER_IMG, "") == "") {
                        Picasso.get().load("drawable://${R.drawable.license}").transform(trans).into(img_driver)
                    } else {
                        Picasso.get().load(settings.getString(utils.DRIVER_IMG, "")).transform(trans).into(img_driver)
                    }
                    ReportsAlert()
                    txt_distance!!.text = "0 " + utils.getDistanceUnit(settings, "0")
                    txt_hardbrake!!.text = "0"
                    txt_ideltime!!.text = "0"
                    txt_suddenaccel!!.text = "0"
                    txt_topspeed!!.text = "0" +" " + utils.getSpeedUnit(settings)
                    txt_overspeed!!.text = "0"
                    txt_total_time!!.text = "0"
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Formats a decimal number of hours. Null or empty input returns "", and non-numeric input
     * throws NumberFormatException. Example: "2.5" gives hours 2, seconds = 9000 - 7200 = 1800 s,
     * minutes 30. "27.25" gives 1 day, 3 hours, 15 minutes.
     */
    fun calculateDuration(time: String?): String {
        // Stays empty when the input is null or empty, so the caller's label is cleared rather
        // than left with an old value.
        var total_hours = ""
        if ((time != null) && (time.isNotEmpty())) {
            val decimalHours = time.toFloat()
            val hours = decimalHours.toInt()
            // Takes only the fractional part in seconds. For example, "0.75" gives hours 0 and
            // seconds 2700.
            val seconds = (3600 * decimalHours - hours * 3600).toInt()

            // Integer division drops leftover seconds: 2700 seconds gives 45 minutes, and anything
            // under 60 seconds gives 0.
            val minutes = seconds / 60
            // Whole hours of zero use the minutes-only form, so "0.75" becomes "45 Mins", and
            // "0.01" (36 seconds) becomes "0 Mins".
            if (hours > 0) {
                // Exactly 24 hours does not pass this test, so "24.0" gives the hours form with 24
                // and 0 minutes, and days first appear at 25 hours.
                if (hours > 24) {
                    // Splits the whole hours into days and the remainder. For example, 50 hours
                    // gives 2 days and 2 hours.
                    val days = hours / 24
                    val remainingHours = hours % 24
                    if (days == 1) {
                        total_hours = "$days Day ${utils.mins_roundoff(remainingHours)} Hrs ${utils.mins_roundoff(minutes)} Mins"
                    } else {
                        total_hours = "$days Day ${utils.mins_roundoff(remainingHours)} Hrs ${utils.mins_roundoff(minutes)} Mins"
                    }
                } else {
                    // Uses "Hr" for exactly one hour and "Hrs" otherwise; both values go through
                    // utils.mins_roundoff for display.
                    if (hours == 1) {
                        total_hours = "${utils.mins_roundoff(hours)} Hr ${utils.mins_roundoff(minutes)} Mins"
                    } else {
                        total_hours = "${utils.mins_roundoff(hours)} Hrs ${utils.mins_roundoff(minutes)} Mins"
                    }
                }
            } else {
                // Uses "Min" for exactly one minute; zero and other counts use "Mins".
                if (minutes == 1) {
                    total_hours = "$minutes Min"
                } else {
                    total_hours = "$minutes Mins"
                }
            }
        }
        return total_hours
    }

    /**
     * Binds the summary labels and sets up the Overall, Weekly and Daily tabs, with Overall
     * selected at start. The tab listeners only change font, colour and which underline is
     * visible; they start no request.
     */
    private fun initparams() {
        overall_txt = findViewById(R.id.txt_overall)
        weekly_txt = findViewById(R.id.txt_weekly)
        daily_txt = findViewById(R.id.txt_daily)

        line_overall = findViewById(R.id.line_overall)
        line_weekly = findViewById(R.id.line_weekly)
        line_daily = findViewById(R.id.line_daily)
        // These lines are hidden here, and then Overall's line is shown again below, after the
        // fonts are set.
        line_overall!!.visibility = View.GONE
        line_weekly!!.visibility = View.GONE
        line_daily!!.visibility = View.GONE

        img_driver = findViewById(R.id.img_driver)
        img_line = findViewById(R.id.bottom_line_img)
        // INVISIBLE keeps the bottom line's space in the layout, which GONE would not.
        img_line.visibility = View.INVISIBLE

        txt_drivername = findViewById(R.id.txt_drivername)
        txt_distance = findViewById(R.id.txt_distance)
        txt_topspeed = findViewById(R.id.txt_topspeed)
        txt_total_time = findViewById(R.id.txt_total_time)
        txt_hardbrake = findViewById(R.id.txt_hardbrake)
        txt_overspeed = findViewById(R.id.txt_overspeed)
        txt_suddenaccel = findViewById(R.id.txt_suddenaccel)
        txt_ideltime = findViewById(R.id.txt_ideltime)

        overall_txt!!.setTypeface(bold_tf, Typeface.BOLD)
        overall_txt!!.setTextColor(resources.getColor(R.color.white))

        weekly_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
        weekly_txt!!.setTextColor(resources.getColor(R.color.light_white))

        daily_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
        daily_txt!!.setTextColor(resources.getColor(R.color.light_white))

        line_overall!!.visibility = View.VISIBLE
        line_weekly!!.visibility = View.GONE
        line_daily!!.visibility = View.GONE
        // Each tab listener makes its own label bold and white, dims the other two and shows only
        // its own underline, so exactly one tab looks selected.
        daily_txt!!.setOnClickListener {
            daily_txt!!.setTypeface(bold_tf, Typeface.BOLD)
            daily_txt!!.setTextColor(resources.getColor(R.color.white))

            weekly_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
            weekly_txt!!.setTextColor(resources.getColor(R.color.light_white))

            overall_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
            overall_txt!!.setTextColor(resources.getColor(R.color.light_white))

            line_overall!!.visibility = View.GONE
            line_weekly!!.visibility = View.GONE
            line_daily!!.visibility = View.VISIBLE
        }
        weekly_txt!!.setOnClickListener {
            weekly_txt!!.setTypeface(bold_tf, Typeface.BOLD)
            weekly_txt!!.setTextColor(resources.getColor(R.color.white))

            daily_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
            daily_txt!!.setTextColor(resources.getColor(R.color.light_white))

            overall_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
            overall_txt!!.setTextColor(resources.getColor(R.color.light_white))

            line_overall!!.visibility = View.GONE
            line_weekly!!.visibility = View.VISIBLE
            line_daily!!.visibility = View.GONE
        }
        overall_txt!!.setOnClickListener {
            overall_txt!!.setTypeface(bold_tf, Typeface.BOLD)
            overall_txt!!.setTextColor(resources.getColor(R.color.white))

            weekly_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
            weekly_txt!!.setTextColor(resources.getColor(R.color.light_white))

            daily_txt!!.setTypeface(medium_tf, Typeface.NORMAL)
            daily_txt!!.setTextColor(resources.getColor(R.color.light_white))

            line_overall!!.visibility = View.VISIBLE
            line_weekly!!.visibility = View.GONE
            line_daily!!.visibility = View.GONE
        }
    }


    /**
     * Cancels the tracked task only while it is RUNNING; a finished or pending task is left alone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (async_alerts != null) {
            if (async_alerts!!.status == AsyncTask.Status.RUNNING) {
                async_alerts!!.cancel(true)
            }
        }
    }

    /**
     * Fetches the next page for the current filter and appends it to alertslist without clearing
     * it. It shows no progress HUD.
     */
    inner class GetMoreAlertTask : AsyncTask<String, Void, Boolean>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()

        internal var context: Context? = null
        internal var response: String? = null
        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        protected override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String): Boolean? {
            // Read before parsing so that the difference below counts only the items this page
            // added.
            val previousSize = alertslist.size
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
                // Sends the page value that FeaturedListScrollClass incremented just before
                // starting this task.
                keys.add("Page")
                values.add("" + page)

                keys.add("DriverId")
                if (DriverId != null) {
                    values.add(DriverId!!)
                }
                keys.add("Limit")
                values.add("" + LIST_LIMIT)
                keys.add("CustomStartDate")
                if (filterstartdate!!.length != 0) {
                    values.add("$filterstartdate 00:00:00")
                } else {
                    values.add(filterstartdate!!)
                }
                keys.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    values.add("$filterendate 23:59:59")
                } else {
                    values.add(filterendate!!)
                }

                val helper = PostDataHelper(keys, values,
                        applicationContext)
                // Trims leading and trailing characters at or below a space from the endpoint
                // string before posting.
                val response = helper.postDataNew(utils.DRIVER_LIST.trim { it <= ' ' })
                if (response != null) {
                    utils.Logcats("response", response)
                    val jsonobject = JSONObject(response)
                    if (utils.hasStringForKey(jsonobject, "success") == "Y") {
                        val jsonarray = utils.hasArrayForKey(jsonobject, "items")
                        if (jsonarray != null) {
                            var map = HashMap<String, String>()
                            for (i in 0 until jsonarray.length()) {
                                val json_obj = jsonarray.getJSONObject(i)
                                map["TotalDrivingTime"] = utils.hasStringForKey(json_obj, "TotalDrivingTime")
                                map["DriverId"] = utils.hasStringForKey(json_obj, "DriverId")
                                map["TotalIdleTime"] = utils.hasStringForKey(json_obj, "TotalIdleTime")
                                map["DriverName"] = utils.hasStringForKey(json_obj, "DriverName")
                                map["TopSpeed"] = utils.hasStringForKey(json_obj, "TopSpeed")
                                map["TotalDistance"] = utils.hasStringForKey(json_obj, "TotalDistance")
                                map["SuddenAcceleration"] = utils.hasStringForKey(json_obj, "SuddenAcceleration")
                                map["DriverImage"] = utils.hasStringForKey(json_obj, "DriverImage")
                                map["HardBreaking"] = utils.hasStringForKey(json_obj, "HardBreaking")
                                map["Speeding"] = utils.hasStringForKey(json_obj, "Speeding")
                                alertslist.add(map)
                                map = HashMap()
                            }
                        }

                        // A short page means the server has run out. For example, with LIST_LIMIT
                        // 15, a size before of 15 and 10 new items, 25 - 15 = 10 < 15, so
                        // noMoreList becomes true.
                        if (alertslist.size - previousSize < LIST_LIMIT) {
                            noMoreList = true
                        } else {
                            noMoreList = false
                        }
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
         * On success, refreshes the adapter and sets myloading: true blocks further paging when
         * noMoreList is set, and false allows the next load.
         */
        override fun onPostExecute(resp: Boolean?) {
            try {
                if (resp!!) {
                    adap!!.notifyDataSetChanged()
                    if (noMoreList) {
                        Listscrollclass.myloading = true
                        adap!!.notifyDataSetChanged()
                    } else {
                        adap!!.notifyDataSetChanged()
                        Listscrollclass.myloading = false
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Starts the next page when the list is scrolled near its end. myloading acts as a lock, so
     * one load runs at a time and none runs before a scroll starts.
     */
    inner class FeaturedListScrollClass : AbsListView.OnScrollListener {

        /**
         * Counts loads started from onScroll. Once it is nonzero, onScrollStateChanged no longer
         * changes myloading, and only GetMoreAlertTask can release the lock.
         */
        private var mystopOverLoading = 0
        private val myvisibleThreshold: Int
        internal var myloading: Boolean = false

        init {
            myvisibleThreshold = 1
            // Starts locked, so no page loads until a scroll gesture clears myloading.
            myloading = true
        }

        /**
         * Before the first load, moving the list unlocks paging and an idle list locks it again,
         * so only an active scroll can trigger the first load.
         */
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            if (mystopOverLoading == 0) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    myloading = true
                } else {
                    myloading = false
                }
            }
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            if (totalItemCount > 0) {
                // Loads when the items below the visible window number at most the threshold. For
                // example, total 15, visible 10 and first 4 gives 5 <= 5, so the load fires.
                if (!myloading && totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                    mystopOverLoading += 1
                    // page is incremented on the main thread before the task starts, so the
                    // background request reads the new value; myloading is then set to block
                    // repeated triggers during the same scroll.
                    page += 1
                    async_alerts = GetMoreAlertTask().execute("")
                    myloading = true
                }
            }
        }
    }

}
