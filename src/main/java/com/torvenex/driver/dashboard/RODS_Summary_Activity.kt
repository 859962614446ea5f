/*
 * Loads a driver's duty-status records from the summary service page by page and folds them into
 * one row per ReportingDate with on-duty, off-duty, sleeper and driving times. The rows and
 * per-day chart points are published into lists held in the companion object. onCreate, onResume
 * when NEED_TO_REFRESH is set, and onActivityResult each start a GetLogList that restarts at page
 * 1. FeaturedListScrollClass starts GetLogList(true) near the bottom of the list, which raises
 * page and re-folds every record fetched so far. The worker thread builds private lists that
 * onPostExecute swaps in before the adapter is created or refreshed.
 */
package com.torvenex.driver.dashboard

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Interpolator
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.torvenex.driver.adapter.HosAdapter
import com.torvenex.driver.carinfo.Activity_AlertsFilter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity, each GetLogList and the scroll listener share page, records, the filter dates,
 * noMoreList and Listscrollclass. The listener blocks a second page request by setting myloading
 * to true until the running load's onPostExecute sets it again.
 */
class RODS_Summary_Activity : AppCompatActivity() {
    /**
     * Read from settings in onCreate, empty when absent, and sent as the DriverId request
     * parameter of each load.
     */
    private var DriverId: String? = null
    private var FleetId: String? = null


    /**
     * Filled from the default display in onCreate and passed to HosAdapter when the adapter is
     * first made.
     */
    private var metrics: DisplayMetrics? = null
    private var lst_rodslist: ListView? = null
    private var adapter: HosAdapter? = null
    private var noTxt: TextView? = null
    private var filter: ImageView? = null
    private var fab: ImageView? = null
    private var back: ImageView? = null

    /**
     * Set on the worker thread of each successful load: true when the page held fewer than
     * LIST_LIMIT records, so no later page is expected. A next-page GetLogList copies it into
     * Listscrollclass.myloading in onPostExecute.
     */
    private var noMoreList = false
    private var mTfLight: Typeface? = null
    private var helpDialog: Dialog? = null

    /**
     * Created in onCreate before the first load so it is initialized when a load finishes; each
     * load that is not a next page replaces it with a fresh listener, which resets its request
     * counter.
     */
    internal lateinit var Listscrollclass: FeaturedListScrollClass
    /**
     * One-based page number sent as the Page parameter. GetLogList resets it to 1 for a new load,
     * and the scroll listener adds one before each next-page load.
     */
    internal var page = 1
    // The records of every page loaded so far: each page is summed with the ones before it, so a day whose records
    // arrive on two pages is one row.
    private var records = JSONArray()
    /**
     * Empty means no date filter, and the request then sends empty CustomStartDate and
     * CustomEndDate. Set from preferences after the filter screen returns, and cleared on refresh
     * and after the day-log screen returns.
     */
    private var filterstartdate: String? = ""
    private var filterendate: String? = ""
    /**
     * Captured when the activity object is created; the floating button formats this instant, not
     * the time of the click.
     */
    internal var now = Calendar.getInstance()
    /**
     * Page size sent as Limit; a page with fewer records than this ends further page requests.
     */
    internal var LIST_LIMIT = 50
    /**
     * settings holds the driver, fleet and filter values; helpSettings is read and written here
     * only for the flag that the help overlay has been shown.
     */
    private var settings: SharedPreferences? = null
    private var helpSettings: SharedPreferences? = null


    private val utils = AmberUtils()


    /**
     * Sets up the header, shows the help overlay on first visit, clears stored filters, finds the
     * views in init() and then starts the first load if the device is online.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // supportActionBar!! throws if the activity theme gives no action bar; the bar is hidden
        // and its title is copied into the layout's own header text.
        val mActionBar = supportActionBar!!
        mActionBar.hide()

        val mTitle = mActionBar.title
        setContentView(R.layout.activity_summary_rods)

        val left_linear = findViewById<LinearLayout>(R.id.left_linear)

        filter = findViewById(R.id.img_logout)
        back = findViewById(R.id.img_notification)
        // The getDrawable overload that takes a theme exists from API 21; older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter, applicationContext.theme))
            back!!.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.theme))
        } else {
            filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter))
            back!!.setImageDrawable(resources.getDrawable(R.drawable.back))
        }

        val mTitleTextView = findViewById<TextView>(R.id.txt_header_title)
        val right_linear = findViewById<LinearLayout>(R.id.right_linear)


        // Taps on the right side of the header are forwarded to the filter icon, so both open the
        // filter screen.
        right_linear.setOnClickListener { filter!!.performClick() }
        mTitleTextView.text = mTitle!!.toString()

        left_linear.visibility = View.VISIBLE
        right_linear.visibility = View.VISIBLE
        metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics!!)
        back!!.setOnClickListener { onBackPressed() }




        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)

        // The help overlay appears only while helpflag_hos is false. The flag is committed right
        // after show, so the overlay is not shown again even if the app closes before it is
        // dismissed.
        if (!helpSettings!!.getBoolean(utils.helpflag_hos, false)) {

            helpDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.helpscreen1, null)
            helpDialog!!.setContentView(dialogView)

            helpDialog!!.setCancelable(true)
            helpDialog!!.show()
            helpSettings!!.edit().putBoolean(utils.helpflag_hos, true).commit()
            val help_relative = dialogView.findViewById<RelativeLayout>(R.id.rlt_help1)
            val img_exit = dialogView.findViewById<ImageView>(R.id.img_banner)
            img_exit.setBackgroundResource(R.drawable.helpscreen_hos)

            // Tapping the banner or the surrounding layout dismisses the overlay;
            // setCancelable(true) also lets the back key close it.
            img_exit.setOnClickListener { helpDialog!!.dismiss() }
            help_relative.setOnClickListener { helpDialog!!.dismiss() }


        }
        // Empty string when the key was never saved.
        DriverId = settings!!.getString(utils.DRIVERID, "")
        FleetId = settings!!.getString(utils.FLEETID, "")
        // Each new activity starts without a date filter: the stored start, end and filter values
        // are blanked, and filterstartdate and filterendate already start empty.
        val edit = settings!!.edit()
        edit.putString(utils.FILTER_STARTDATE, "")
        edit.putString(utils.FILTER_ENDDATE, "")
        edit.putString(utils.FILTER, "")
        edit.commit()
        // init() must run before a load starts: GetLogList and its onPostExecute use noTxt and
        // lst_rodslist with !!, which stay null until init finds them.
        init()
        Listscrollclass = FeaturedListScrollClass()
        // Offline, only the alert is shown and nothing is loaded; the list stays empty until a
        // later refresh.
        if (!utils.isDataConnected(applicationContext)) {
            utils.InternetAlert(this@RODS_Summary_Activity)

        } else {
            // Both the list and the empty-state text are hidden while loading; onPostExecute shows
            // one of them.
            noTxt!!.visibility = View.GONE
            lst_rodslist!!.visibility = View.GONE
            val editor = settings!!.edit()
            // CHART_SET is committed as false before each load and again after rows arrive.
            editor.putBoolean(utils.CHART_SET, false)
            editor.commit()
            val loglist = GetLogList()
            loglist.execute()
        }
    }





    /**
     * Reloads only when NEED_TO_REFRESH has been set from elsewhere; the reload drops any date
     * filter.
     */
    override fun onResume() {
        super.onResume()
        if (NEED_TO_REFRESH) {
            filterstartdate = ""
            filterendate = ""

            if (!utils.isDataConnected(applicationContext)) {
                utils.InternetAlert(this@RODS_Summary_Activity)

            } else {
                // The flag is cleared only when the load actually starts, so an offline resume
                // leaves it set and the next resume tries again.
                NEED_TO_REFRESH = false
                noTxt!!.visibility = View.GONE
                lst_rodslist!!.visibility = View.GONE
                val editor = settings!!.edit()
                editor.putBoolean(utils.CHART_SET, false)
                editor.commit()
                val loglist = GetLogList()
                loglist.execute()
            }
        }
    }

    /**
     * Finds the list, empty-state text and floating button, and wires the button and the filter
     * icon to their screens; their returns carry request codes 10 and 9 into onActivityResult.
     */
    private fun init() {

        fab = findViewById(R.id.fab)


        fab!!.setOnClickListener {
            // Calendar.MONTH is zero-based, hence the plus one.
            val mnthOfYear = now.get(Calendar.MONTH) + 1
            val dayOfYear = now.get(Calendar.DAY_OF_MONTH)
            var datevalue = ""
            datevalue = if (dayOfYear < 10) {
                "0$dayOfYear"
            } else {
                "" + dayOfYear
            }
            // Builds a dd-MM-yyyy string with a two-digit day and month: day 5 of month 3 becomes
            // "05-03-" followed by the year.
            val selectedDateString = "$datevalue-${if (mnthOfYear < 10) "0$mnthOfYear" else "" + mnthOfYear}-${now.get(Calendar.YEAR)}"
            val intent = Intent(this@RODS_Summary_Activity, RODS_Activity::class.java)
            intent.putExtra("DATE", selectedDateString)
            // Request code 10 marks a return from the per-day log screen.
            startActivityForResult(intent, 10)
        }


        // Request code 9 marks a return from the filter screen.
        filter!!.setOnClickListener { startActivityForResult(Intent(this@RODS_Summary_Activity, Activity_AlertsFilter::class.java), 9) }
        lst_rodslist = findViewById(R.id.lst_rodslist)


        noTxt = findViewById(R.id.noTxt)

        noTxt!!.visibility = View.GONE

        mTfLight = Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf")

    }

    /**
     * Only RESULT_OK returns reload: code 9 applies the stored filter dates and code 10 clears
     * them; any other return leaves the list unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (!utils.isDataConnected(applicationContext)) {
                utils.InternetAlert(this@RODS_Summary_Activity)

            } else {
                // The chosen dates are read from settings, not from the returned Intent; a missing
                // key yields an empty string and so no filter on that end.
                filterstartdate = settings!!.getString(utils.FILTER_STARTDATE, "")
                filterendate = settings!!.getString(utils.FILTER_ENDDATE, "")
                if (!utils.isDataConnected(applicationContext)) {
                    utils.InternetAlert(this@RODS_Summary_Activity)

                } else {
                    noTxt!!.visibility = View.GONE
                    lst_rodslist!!.visibility = View.GONE
                    val loglist = GetLogList()
                    loglist.execute()
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            // After the per-day log screen, the whole unfiltered list is loaded again from page 1.
            filterstartdate = ""
            filterendate = ""
            if (!utils.isDataConnected(applicationContext)) {
                utils.InternetAlert(this@RODS_Summary_Activity)

            } else {
                noTxt!!.visibility = View.GONE
                lst_rodslist!!.visibility = View.GONE
                val loglist = GetLogList()
                loglist.execute()
            }
        }

    }

    /**
     * Eases from 0 toward 1 with a decaying oscillation; mAmplitude sets how fast the swing dies
     * out and mFrequency how often it crosses 1.
     */
    inner class MyBounceInterpolator(private var mAmplitude: Double, private var mFrequency: Double) : Interpolator {

        override fun getInterpolation(time: Float): Float {
            // Computes 1 - e^(-t/a)*cos(f*t), which is 0 at t=0. With a=0.2 and f=20 at t=1, e^-5
            // is about 0.0067 and cos(20) about 0.41, giving about 0.997.
            return (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1).toFloat()
        }
    }


    /**
     * Fetches one page, appends it to records and folds all records so far into day rows and chart
     * points. With next false it is a fresh load from page 1; with next true it is the scroll
     * listener's request for the following page. Each instance is executed once.
     */
    private inner class GetLogList(private val next: Boolean = false) : AsyncTask<String, String, String>() {

        /**
         * Parallel lists handed to PostDataHelper: each key pairs with the value at the same
         * index.
         */
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()

        /**
         * Shown in onPreExecute, cancelled in doInBackground's error handlers and cancelled again
         * in onPostExecute.
         */
        private val mProgressHUD = ProgressHUD(this@RODS_Summary_Activity)

        // The rows and chart points are built here, on the worker thread, under the names of the shown ones, and take
        // their place in onPostExecute.
        private val summarylist = ArrayList<HashMap<String, String>>()
        private val mDateLabels = ArrayList<String>()
        private val barVals1 = ArrayList<BarEntry>()
        private val barVals2 = ArrayList<BarEntry>()
        private val barVals3 = ArrayList<BarEntry>()
        private val barVals4 = ArrayList<BarEntry>()
        private val yVals1 = ArrayList<Entry>()
        private val yVals2 = ArrayList<Entry>()
        private val yVals3 = ArrayList<Entry>()
        private val yVals4 = ArrayList<Entry>()

        /**
         * Runs on the UI thread before doInBackground, so resetting page and records here happens
         * before the request reads them.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@RODS_Summary_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
            // A new load starts again from the first page.
            if (!next) {
                page = 1
                records = JSONArray()
            }
        }

        /**
         * Posts the request, then walks every record in order, keeping running totals for the
         * current ReportingDate in two forms: floats in hours for the chart and formatted strings
         * for the rows. A day is written out when the date changes or at the last record. The
         * returned string is always empty, and the results travel in the task's lists.
         */
        override fun doInBackground(vararg arg0: String): String? {

            var response: JSONObject
            var values1: JSONObject
            var jArrayEvent: JSONArray? = null
            var type: String
            var tohr: String
            var representDate: String
            var rep: String
            var data: String? = ""
            var LastDate = ""
            // Hours per status for the day being folded; they become the chart point values.
            var DrivingHr = 0f
            var OffDutyHr = 0f
            var SleeperHr = 0f
            var onDutyHr = 0f
            var driver_log_hr = "0 Min"
            // Text per status for the day being folded, such as "2 Hrs 15 Mins"; they become the
            // row values. A status with no record that day keeps "0 Min".
            var onDutyHr1 = "0 Min"
            var OffDutyHr1 = "0 Min"
            var sleeperHr1 = "0 Min"
            var DrivingHr1 = "0 Min"
            // X position of the next chart point; it is incremented before each point, so the
            // first day sits at 1.
            var chartX = 0f
            try {

                keys.add("DriverId")
                if (DriverId != null) {
                    values.add(DriverId!!)
                }

                keys.add("CustomStartDate")
                if (filterstartdate!!.length != 0) {
                    // A set filter covers whole days: start date X is sent as "X 00:00:00" and end
                    // date Y as "Y 23:59:59"; an empty filter is sent empty.
                    values.add(filterstartdate + " 00:00:00")
                } else {
                    values.add(filterstartdate!!)
                }

                keys.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    values.add(filterendate + " 23:59:59")
                } else {
                    values.add(filterendate!!)
                }

                keys.add("Page")
                // With page 3 and LIST_LIMIT 50, the request carries Page=3 and Limit=50.
                values.add(page.toString())

                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                val service = PostDataHelper(keys, values, applicationContext)


                // The service path is trimmed of leading and trailing whitespace and control
                // characters before posting.
                data = service.postDataNew(utils.SUMMARYLIST.trim { it <= ' ' })
                // A null response produces no rows; for a new load, onPostExecute then shows the
                // empty-state text.
                if (null == data) {
                    data = ""
                } else {

                    utils.Logcats("response", "Response:$data")

                    response = JSONObject(data)
                    // Any answer whose success field is not "Y" also produces no rows.
                    if ("Y" == utils.hasStringForKey(response, "success")) {
                        noTxt!!.visibility = View.GONE
                        val items = utils.hasJsonForKey(response, "items")
                        jArrayEvent = items.getJSONArray("list")
                        // Decided from this page alone, before records grows: 50 records keep
                        // paging open, while 49 close it.
                        noMoreList = jArrayEvent.length() < LIST_LIMIT
                        // The new page is appended and the fold below runs over all records from
                        // page 1, so rows from earlier pages are rebuilt rather than kept.
                        for (k in 0 until jArrayEvent.length()) records.put(jArrayEvent.get(k))
                        jArrayEvent = records

                        val thisDate = HashMap<String, String>()
                        thisDate[utils.LOG_DATE] = ""
                        thisDate[utils.ON_DUTY] = ""
                        thisDate[utils.OFF_DUTY] = ""
                        thisDate[utils.SLEEPER] = ""
                        thisDate[utils.DRIVING] = ""
                        // The first row is a placeholder with every field empty, added before any
                        // day row, so day rows start at index 1.
                        summarylist.add(thisDate)

                        if (jArrayEvent == null) {
                            data = ""
                        } else {
                            var i = 0
                            // Records are folded in the order received; a date whose records are
                            // not adjacent produces two rows and two chart points.
                            val size = jArrayEvent.length()
                            while (i < size) {
                                try {
                                    values1 = jArrayEvent.getJSONObject(i)
                                    // ReportingDate groups records into days, Type picks the
                                    // status, and TotalTime is read as a decimal number of hours.
                                    representDate = utils.hasStringForKey(values1, "ReportingDate")
                                    type = utils.hasStringForKey(values1, "Type")
                                    rep = utils.hasStringForKey(values1, "TotalTime")
                                    try {

                                        // TotalTime in hours is split into whole hours and rounded
                                        // minutes. "1.5" is 5400 s, giving 1 hour with 1800 s
                                        // left, so 30 minutes and "1 Hr 30 Mins"; "2.01" leaves 36
                                        // s, which rounds to 1 minute, giving "2 Hrs 1 Min". Zero
                                        // or negative totals become "0 Min".
                                        if (rep.toDouble() > 0) {
                                            val totalHour = rep.toDouble() * 3600
                                            var Hour_to_second: Double
                                            Hour_to_second = totalHour / 3600
                                            var hours = Hour_to_second.toInt()
                                            val leftOverMinutes = totalHour - hours * 3600// in second
                                            // Math.rint rounds half to even, so 1.5 minutes gives
                                            // 2 and 2.5 minutes also gives 2. "0.999" leaves 59.94
                                            // minutes, which rounds to 60 and is carried into "1
                                            // Hr".
                                            var minutes = Math.rint(leftOverMinutes / 60).toInt()
                                            // Minutes that round to 60 carry into the hours.
                                            if (minutes == 60) { hours++; minutes = 0 }
                                            utils.Logcats("tag", " rods summary activity log time:h m $hours && $minutes")
                                            // Singular below 2: 1 minute is "Min" and 2 or more
                                            // "Mins"; 1 hour is "Hr" and 2 or more "Hrs". A zero
                                            // minute part is left out, so 1 hour and 0 minutes is
                                            // "1 Hr".
                                            if (hours == 0 && minutes == 0) {
                                                tohr = "0 Min"
                                            } else if (hours == 0) {

                                                if (minutes < 2) {
                                                    tohr = "$minutes Min"
                                                } else {
                                                    tohr = "$minutes Mins"
                                                }
                                            } else if (hours < 2) {
                                                if (minutes == 0) {
                                                    tohr = "$hours Hr"

                                                } else if (minutes < 2) {
                                                    tohr = "$hours Hr $minutes Min"

                                                } else {
                                                    tohr = "$hours Hr $minutes Mins"

                                                }
                                            } else {
                                                if (minutes == 0) {
                                                    tohr = "$hours Hrs"
                                                } else if (minutes < 2) {
                                                    tohr = "$hours Hrs $minutes Min"

                                                } else {
                                                    tohr = "$hours Hrs $minutes Mins"
                                                }
                                            }
                                            utils.Logcats("tag", " rods summary activity log time:$tohr")

                                        } else {
                                            tohr = "0 Min"
                                        }


                                        // Date changed: the previous day's hour totals become the
                                        // next chart point, labelled with LastDate, before the
                                        // totals restart with this record.
                                        if (LastDate != representDate && LastDate != "") {

                                            var newDate = HashMap<String, String>()
                                            newDate[utils.LOG_DATE] = LastDate
                                            newDate[utils.ON_DUTY] = onDutyHr1
                                            newDate[utils.OFF_DUTY] = OffDutyHr1
                                            newDate[utils.SLEEPER] = sleeperHr1
                                            utils.Logcats("tag", "summary of rods line  no 492:$sleeperHr1&date:$LastDate")
                                            newDate[utils.DRIVING] = DrivingHr1
                                            // chartX starts at 1 for the first emitted day and
                                            // rises by one per day.
                                            chartX += 1f


                                            utils.Logcats("tag", "rodsss o f summary hashmap 472:" + newDate.toString())
                                            // Only the first ten days get chart points and labels;
                                            // later days still raise chartX.
                                            if (mDateLabels.size < 10) {
                                                barVals1.add(BarEntry(chartX, onDutyHr))
                                                yVals1.add(Entry(chartX, onDutyHr))

                                                barVals2.add(BarEntry(chartX, OffDutyHr))
                                                yVals2.add(Entry(chartX, OffDutyHr))

                                                barVals3.add(BarEntry(chartX, SleeperHr))
                                                yVals3.add(Entry(chartX, SleeperHr))

                                                barVals4.add(BarEntry(chartX, DrivingHr))
                                                yVals4.add(Entry(chartX, DrivingHr))

                                                mDateLabels.add(LastDate)
                                            }



                                            // The totals restart with this record alone: its
                                            // status takes TotalTime and the other three are zero.
                                            // An unknown Type leaves all four at zero.
                                            if (type == "DRIVING") {
                                                DrivingHr = rep.toFloat()
                                                onDutyHr = 0f
                                                OffDutyHr = 0f
                                                SleeperHr = 0f
                                            } else if (type == "ONDUTY(NOTDRIVING)") {
                                                onDutyHr = rep.toFloat()
                                                OffDutyHr = 0f
                                                SleeperHr = 0f
                                                DrivingHr = 0f
                                            } else if (type == "OFFDUTY") {
                                                OffDutyHr = rep.toFloat()
                                                onDutyHr = 0f
                                                SleeperHr = 0f
                                                DrivingHr = 0f
                                            } else if (type == "SLEEP") {
                                                SleeperHr = rep.toFloat()
                                                utils.Logcats("tag", "summary of rods line  no524:$sleeperHr1&date:$LastDate")
                                                onDutyHr = 0f
                                                OffDutyHr = 0f
                                                DrivingHr = 0f
                                            } else {
                                                onDutyHr = 0f
                                                OffDutyHr = 0f
                                                SleeperHr = 0f
                                                DrivingHr = 0f
                                            }


                                            newDate[utils.LOG_DATE] = representDate
                                            newDate[utils.ON_DUTY] = onDutyHr1
                                            newDate[utils.OFF_DUTY] = OffDutyHr1
                                            newDate[utils.SLEEPER] = sleeperHr1
                                            utils.Logcats("tag", "summary of rods line  no 492:$sleeperHr1&date:$representDate")
                                            newDate[utils.DRIVING] = DrivingHr1


                                            utils.Logcats("tag", "rodsss o f summary hashmap 472:" + newDate.toString())
                                            // At the last record, the day just started is also
                                            // charted, since no later date change will flush it.
                                            if (i == jArrayEvent.length() - 1) {
                                                newDate = HashMap<String, String>()
                                                newDate[utils.LOG_DATE] = representDate
                                                newDate[utils.ON_DUTY] = onDutyHr1
                                                newDate[utils.OFF_DUTY] = OffDutyHr1
                                                newDate[utils.SLEEPER] = sleeperHr1
                                                utils.Logcats("tag", "summary of rods line  no 544:$sleeperHr1&date:$representDate")
                                                newDate[utils.DRIVING] = DrivingHr1

                                                utils.Logcats("tag", "rodsss o f summary hashmap 532:" + newDate.toString())

                                                chartX += 1f
                                                if (mDateLabels.size < 10) {
                                                    barVals1.add(BarEntry(chartX, onDutyHr))
                                                    yVals1.add(Entry(chartX, onDutyHr))

                                                    barVals2.add(BarEntry(chartX, OffDutyHr))
                                                    yVals2.add(Entry(chartX, OffDutyHr))

                                                    barVals3.add(BarEntry(chartX, SleeperHr))
                                                    yVals3.add(Entry(chartX, SleeperHr))

                                                    barVals4.add(BarEntry(chartX, DrivingHr))
                                                    yVals4.add(Entry(chartX, DrivingHr))


                                                    mDateLabels.add(representDate)
                                                }
                                            }


                                        } else {

                                            // Same day, or first record: the matching status total
                                            // is overwritten, not added, so two DRIVING records of
                                            // 1 and 2 hours on one day leave 2. An unknown Type
                                            // changes nothing.
                                            if (type == "DRIVING") {
                                                DrivingHr = rep.toFloat()

                                            } else if (type == "ONDUTY(NOTDRIVING)") {
                                                onDutyHr = rep.toFloat()

                                            } else if (type == "OFFDUTY") {
                                                OffDutyHr = rep.toFloat()

                                            } else if (type == "SLEEP") {
                                                SleeperHr = rep.toFloat()
                                                utils.Logcats("tag", "summary of rods line  no 430:$sleeperHr1&date:$representDate")
                                            }
                                            // The last record closes the day and adds its chart
                                            // point.
                                            if (i == jArrayEvent.length() - 1) {
                                                val newDate = HashMap<String, String>()
                                                newDate[utils.LOG_DATE] = representDate
                                                newDate[utils.ON_DUTY] = onDutyHr1
                                                newDate[utils.OFF_DUTY] = OffDutyHr1
                                                newDate[utils.SLEEPER] = sleeperHr1
                                                utils.Logcats("tag", "summary of rods line  no 448:$sleeperHr1&date:$representDate")
                                                newDate[utils.DRIVING] = DrivingHr1

                                                utils.Logcats("tag", "rodsss o f summary hashmap448:" + newDate.toString())
                                                chartX += 1f

                                                if (mDateLabels.size < 10) {
                                                    barVals1.add(BarEntry(chartX, onDutyHr))
                                                    yVals1.add(Entry(chartX, onDutyHr))

                                                    barVals2.add(BarEntry(chartX, OffDutyHr))
                                                    yVals2.add(Entry(chartX, OffDutyHr))

                                                    barVals3.add(BarEntry(chartX, SleeperHr))
                                                    yVals3.add(Entry(chartX, SleeperHr))

                                                    barVals4.add(BarEntry(chartX, DrivingHr))
                                                    yVals4.add(Entry(chartX, DrivingHr))
                                                    mDateLabels.add(representDate)
                                                }
                                            }
                                        }

                                        // The same date-change test drives the rows: the finished
                                        // day is appended to summarylist with its text values,
                                        // then the texts restart from this record.
                                        if (LastDate != "" && LastDate != representDate) {

                                            val thisDate = HashMap<String, String>()
                                            thisDate[utils.LOG_DATE] = LastDate
                                            thisDate[utils.ON_DUTY] = onDutyHr1
                                            thisDate[utils.SLEEPER] = sleeperHr1
                                            thisDate[utils.DRIVING] = DrivingHr1
                                            thisDate[utils.OFF_DUTY] = OffDutyHr1
                                            summarylist.add(thisDate)
                                            utils.Logcats("tag", "new of summary list of all type and value: Date last else:" + thisDate.toString())

                                            // Mirrors the float reset above: the record's status
                                            // gets tohr and the others get "0 Min".
                                            if (type == "DRIVING") {
                                                DrivingHr1 = tohr
                                                onDutyHr1 = "0 Min"
                                                OffDutyHr1 = "0 Min"
                                                sleeperHr1 = "0 Min"
                                            } else if (type == "ONDUTY(NOTDRIVING)") {
                                                onDutyHr1 = tohr
                                                DrivingHr1 = "0 Min"
                                                OffDutyHr1 = "0 Min"
                                                sleeperHr1 = "0 Min"
                                            } else if (type == "OFFDUTY") {
                                                OffDutyHr1 = tohr
                                                onDutyHr1 = "0 Min"
                                                DrivingHr1 = "0 Min"
                                                sleeperHr1 = "0 Min"
                                            } else if (type == "SLEEP") {
                                                sleeperHr1 = tohr
                                                onDutyHr1 = "0 Min"
                                                DrivingHr1 = "0 Min"
                                                OffDutyHr1 = "0 Min"
                                            } else {
                                                DrivingHr1 = "0 Min"
                                                onDutyHr1 = "0 Min"
                                                OffDutyHr1 = "0 Min"
                                                sleeperHr1 = "0 Min"
                                            }

                                            utils.Logcats("tag", "new of summary list of all type and value: Date:$representDate != $representDate"
                                                    + "\nType:" + type
                                                    + "\nhr:" + tohr)
                                            // A date change on the final record also appends the
                                            // new one-record day.
                                            if (i == jArrayEvent.length() - 1) {
                                                val thisDate1 = HashMap<String, String>()
                                                thisDate1[utils.LOG_DATE] = representDate
                                                thisDate1[utils.ON_DUTY] = onDutyHr1
                                                thisDate1[utils.SLEEPER] = sleeperHr1
                                                thisDate1[utils.DRIVING] = DrivingHr1
                                                thisDate1[utils.OFF_DUTY] = OffDutyHr1
                                                summarylist.add(thisDate1)
                                                utils.Logcats("tag", "new of summary list of all type and value: Date last else222:" + thisDate1.toString())

                                            }


                                        } else {
                                            utils.Logcats("tag", "new of summary list of all type and value: Date:$representDate == $representDate"
                                                    + "\nType:" + type
                                                    + "\nhr:" + tohr)

                                            // Same day: the matching text is replaced by tohr; an
                                            // unknown Type leaves all texts unchanged.
                                            if (type == "DRIVING") {
                                                DrivingHr1 = tohr
                                                sleeperHr1 = sleeperHr1
                                            } else if (type == "ONDUTY(NOTDRIVING)") {
                                                onDutyHr1 = tohr
                                                sleeperHr1 = sleeperHr1

                                            } else if (type == "OFFDUTY") {
                                                OffDutyHr1 = tohr
                                                sleeperHr1 = sleeperHr1

                                            } else if (type == "SLEEP") {
                                                sleeperHr1 = tohr
                                            } else {
                                                sleeperHr1 = sleeperHr1
                                            }
                                            // The final record appends the running day; with a
                                            // single record this also covers index 0.
                                            if (1 == jArrayEvent.length() || i == jArrayEvent.length() - 1) {
                                                val thisDate1 = HashMap<String, String>()
                                                utils.Logcats("tag", "new of summary list of all type and value: Date:$thisDate1")
                                                thisDate1[utils.LOG_DATE] = representDate
                                                thisDate1[utils.ON_DUTY] = onDutyHr1
                                                thisDate1[utils.SLEEPER] = sleeperHr1
                                                thisDate1[utils.DRIVING] = DrivingHr1
                                                thisDate1[utils.OFF_DUTY] = OffDutyHr1
                                                summarylist.add(thisDate1)
                                                utils.Logcats("tag", "new of summary list of all type and value: Date last if:" + thisDate1.toString())


                                            }


                                        }

                                        // Example: records (D1, DRIVING, 2), (D1, SLEEP, 8), (D2,
                                        // OFFDUTY, 10) give the placeholder row, then D1 with
                                        // driving "2 Hrs" and sleeper "8 Hrs", then D2 with off
                                        // duty "10 Hrs". They also give chart points at x=1 for D1
                                        // and x=2 for D2.
                                        LastDate = representDate

                                        i++
                                    } catch (e: Exception) {
                                        mProgressHUD.dialogcancel()
                                        return ""
                                    }

                                } catch (e: Exception) {
                                    mProgressHUD.dialogcancel()
                                    return ""
                                }

                            }
                        }
                    }


                }

                // The result is emptied; callers read the task's lists, not this string.
                data = ""
            } catch (e: Exception) {
                // A failure in posting or parsing the response lands here before any row is built.
                mProgressHUD.dialogcancel()
                data = ""
            }

            return data

        }

        /**
         * Runs on the UI thread: publishes the rows and chart lists, updates the scroll listener,
         * then shows the list or the empty-state text.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            mProgressHUD.dialogcancel()
            // A next page that failed keeps the rows shown.
            if (!next || summarylist.size > 0) {
                // The companion list is refilled in place, so the list object given to HosAdapter
                // stays the one that holds the rows; the chart lists are replaced by reference
                // instead.
                RODS_Summary_Activity.summarylist.run { clear(); addAll(summarylist) }
                RODS_Summary_Activity.mDateLabels = mDateLabels
                RODS_Summary_Activity.barVals1 = barVals1
                RODS_Summary_Activity.barVals2 = barVals2
                RODS_Summary_Activity.barVals3 = barVals3
                RODS_Summary_Activity.barVals4 = barVals4
                RODS_Summary_Activity.yVals1 = yVals1
                RODS_Summary_Activity.yVals2 = yVals2
                RODS_Summary_Activity.yVals3 = yVals3
                RODS_Summary_Activity.yVals4 = yVals4
            }
            // A short page keeps the scroll listener from asking for more; a new load gets a fresh listener.
            if (next) Listscrollclass.myloading = noMoreList
            else {
                // A fresh listener starts with myloading true and its counter at zero, so paging
                // resumes only after the user scrolls again.
                Listscrollclass = FeaturedListScrollClass()
                lst_rodslist!!.setOnScrollListener(Listscrollclass)
            }

            utils.Logcats("tag", "summary list size:" + summarylist.size)
            // Each successful fold adds the placeholder row, so any "Y" answer, even one with an
            // empty list, counts as having rows here.
            if (RODS_Summary_Activity.summarylist.size > 0) {
                val editor = settings!!.edit()
                editor.putBoolean(utils.CHART_SET, false)
                editor.commit()
                // The adapter is made once per activity; later loads only notify it.
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                } else {

                    adapter = HosAdapter(this@RODS_Summary_Activity, RODS_Summary_Activity.summarylist, metrics!!)
                    lst_rodslist!!.adapter = adapter
                }
                noTxt!!.visibility = View.GONE
                lst_rodslist!!.visibility = View.VISIBLE
            } else {
                utils.Logcats("tag", "summary list size 0 :" + summarylist.size)
                // The list view has stayed hidden since the load started, so only the empty-state
                // text shows.
                noTxt!!.visibility = View.VISIBLE
            }
        }
    }







    /**
     * A page loader that adds one page's day rows and chart points directly to the companion
     * lists. It formats totals as decimal hours rather than hours and minutes, and it does not
     * touch records or page.
     */
    private inner class MoreGetLogList : AsyncTask<String, String, String>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()

        private val mProgressHUD = ProgressHUD(this@RODS_Summary_Activity)


        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@RODS_Summary_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)

        }

        /**
         * Folds this page alone, grouped by datelocal; the page's rows follow the existing ones,
         * and the result string is always empty.
         */
        override fun doInBackground(vararg arg0: String): String {

            val response: JSONObject
            var values1: JSONObject
            var type: String
            var rep: String
            var representDate: String
            var data: String? = ""

            var datelocal = ""
            var DrivingHr = 0f
            var OffDutyHr = 0f
            var SleeperHr = 0f
            var onDutyHr = 0f
            var chartX = 0f
            // Row count before this page, used to measure how many rows the page adds.
            val sizeBefore = summarylist.size
            try {

                keys.add("DriverId")
                if (DriverId != null) {
                    values.add(DriverId!!)
                }

                keys.add("CustomStartDate")
                if (filterstartdate!!.length != 0) {
                    values.add(filterstartdate + " 00:00:00")
                } else {
                    values.add(filterstartdate!!)
                }

                keys.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    values.add(filterendate + " 23:59:59")
                } else {
                    values.add(filterendate!!)
                }

                keys.add("Page")
                values.add(page.toString())

                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                val service = PostDataHelper(keys, values, applicationContext)


                data = service.postDataNew(utils.SUMMARYLIST.trim { it <= ' ' })
                if (null != data) {

                    utils.Logcats("response", "Response:$data")

                    response = JSONObject(data)
                    if ("Y" == utils.hasStringForKey(response, "success")) {
                        val items = utils.hasJsonForKey(response, "items")
                        val jArry = items.getJSONArray("list")
                        val thisDate = HashMap<String, String>()
                        thisDate[utils.LOG_DATE] = ""
                        thisDate[utils.ON_DUTY] = ""
                        thisDate[utils.OFF_DUTY] = ""
                        thisDate[utils.SLEEPER] = ""
                        thisDate[utils.DRIVING] = ""
                        // As in GetLogList, a placeholder row with empty fields comes before this
                        // page's day rows.
                        summarylist.add(thisDate)

                        if (jArry != null) {
                            var i = 0
                            val size = jArry.length()
                            while (i < size) {
                                values1 = jArry.getJSONObject(i)
                                representDate = utils.hasStringForKey(values1, "ReportingDate")
                                type = utils.hasStringForKey(values1, "Type")
                                rep = utils.hasStringForKey(values1, "TotalTime")
                                // First record or same day: the status total is overwritten by
                                // this record's hours.
                                if (datelocal == representDate || datelocal == "") {

                                    if (type == "DRIVING") {
                                        DrivingHr = rep.toFloat()

                                    } else if (type == "ONDUTY(NOTDRIVING)") {
                                        onDutyHr = rep.toFloat()

                                    } else if (type == "OFFDUTY") {
                                        OffDutyHr = rep.toFloat()

                                    } else if (type == "SLEEP") {
                                        SleeperHr = rep.toFloat()

                                    }
                                    if (i == jArry.length() - 1) {
                                        val newDate = HashMap<String, String>()
                                        newDate[utils.LOG_DATE] = representDate
                                        // Each field shows the float hours, a line break and the
                                        // unit: 1.5 becomes 1.5, a newline and "Hrs", while 1.0
                                        // gets "Hr" because totals of 1 or less use the singular.
                                        newDate[utils.ON_DUTY] = onDutyHr.toString() + "\n" + "" + (if (onDutyHr <= 1) "Hr" else "Hrs")
                                        newDate[utils.OFF_DUTY] = OffDutyHr.toString() + "\n" + "" + (if (OffDutyHr <= 1) "Hr" else "Hrs")
                                        newDate[utils.SLEEPER] = SleeperHr.toString() + "\n" + "" + (if (SleeperHr <= 1) "Hr" else "Hrs")
                                        newDate[utils.DRIVING] = DrivingHr.toString() + "\n" + "" + (if (DrivingHr <= 1) "Hr" else "Hrs")
                                        utils.Logcats("tag", "rods o f summary hashmap 697:" + newDate.toString())
                                        summarylist.add(newDate)

                                        chartX += 1f
                                        // These are the companion chart lists, so the ten-day cap
                                        // also counts days already charted by earlier loads.
                                        if (mDateLabels.size < 10) {
                                            barVals1.add(BarEntry(chartX, onDutyHr))
                                            yVals1.add(Entry(chartX, onDutyHr))

                                            barVals2.add(BarEntry(chartX, OffDutyHr))
                                            yVals2.add(Entry(chartX, OffDutyHr))

                                            barVals3.add(BarEntry(chartX, SleeperHr))
                                            yVals3.add(Entry(chartX, SleeperHr))

                                            barVals4.add(BarEntry(chartX, DrivingHr))
                                            yVals4.add(Entry(chartX, DrivingHr))
                                            mDateLabels.add(representDate)
                                        }
                                    }


                                } else {
                                    // the date changed: store the finished previous day, then start the new one
                                    val newDate = HashMap<String, String>()
                                    newDate[utils.LOG_DATE] = datelocal
                                    newDate[utils.ON_DUTY] = onDutyHr.toString() + "\n" + "" + (if (onDutyHr <= 1) "Hr" else "Hrs")
                                    newDate[utils.OFF_DUTY] = OffDutyHr.toString() + "\n" + "" + (if (OffDutyHr <= 1) "Hr" else "Hrs")
                                    newDate[utils.SLEEPER] = SleeperHr.toString() + "\n" + "" + (if (SleeperHr <= 1) "Hr" else "Hrs")
                                    newDate[utils.DRIVING] = DrivingHr.toString() + "\n" + "" + (if (DrivingHr <= 1) "Hr" else "Hrs")
                                    chartX += 1f

                                    utils.Logcats("tag", "rods o f summary hashmap 733:" + newDate.toString())

                                    summarylist.add(newDate)
                                    if (mDateLabels.size < 10) {
                                        barVals1.add(BarEntry(chartX, onDutyHr))
                                        yVals1.add(Entry(chartX, onDutyHr))

                                        barVals2.add(BarEntry(chartX, OffDutyHr))
                                        yVals2.add(Entry(chartX, OffDutyHr))

                                        barVals3.add(BarEntry(chartX, SleeperHr))
                                        yVals3.add(Entry(chartX, SleeperHr))

                                        barVals4.add(BarEntry(chartX, DrivingHr))
                                        yVals4.add(Entry(chartX, DrivingHr))
                                        mDateLabels.add(datelocal)

                                    }

                                    // The new day's totals start from this record alone, with the
                                    // other statuses at zero.
                                    if (type == "DRIVING") {
                                        DrivingHr = rep.toFloat()
                                        onDutyHr = 0f
                                        OffDutyHr = 0f
                                        SleeperHr = 0f
                                    } else if (type == "ONDUTY(NOTDRIVING)") {
                                        onDutyHr = rep.toFloat()
                                        OffDutyHr = 0f
                                        SleeperHr = 0f
                                        DrivingHr = 0f
                                    } else if (type == "OFFDUTY") {
                                        OffDutyHr = rep.toFloat()
                                        onDutyHr = 0f
                                        SleeperHr = 0f
                                        DrivingHr = 0f
                                    } else if (type == "SLEEP") {
                                        SleeperHr = rep.toFloat()
                                        onDutyHr = 0f
                                        OffDutyHr = 0f
                                        DrivingHr = 0f
                                    } else {
                                        onDutyHr = 0f
                                        OffDutyHr = 0f
                                        SleeperHr = 0f
                                        DrivingHr = 0f
                                    }

                                }
                                datelocal = representDate

                                i++
                            }
                        }
                    }

                    val newSize = summarylist.size
                    // Measured in rows, not records: the placeholder plus one row per finished
                    // day. A page of 50 records spread over a few days therefore adds far fewer
                    // than 50 rows and sets noMoreList.
                    if ((newSize - sizeBefore) < LIST_LIMIT) {
                        noMoreList = true
                    } else {
                        noMoreList = false
                    }
                } else {
                    data = ""
                }
            } catch (e: Exception) {
                // Any failure only cancels the HUD; rows added before it stay in the companion
                // list.
                if (mProgressHUD.isShowing) {
                    mProgressHUD.dialogcancel()
                }
            }

            return ""

        }

        /**
         * Refreshes the existing adapter and sets myloading from noMoreList; adapter!! needs a
         * GetLogList to have created the adapter already.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            mProgressHUD.dialogcancel()
            if (summarylist.size > 0) {


                val editor = settings!!.edit()
                editor.putBoolean(utils.CHART_SET, false)
                editor.commit()
                adapter!!.notifyDataSetChanged()
                if (noMoreList == true) {
                    Listscrollclass.myloading = true
                    adapter!!.notifyDataSetChanged()
                } else {
                    adapter!!.notifyDataSetChanged()
                    Listscrollclass.myloading = false
                }


                noTxt!!.visibility = View.GONE
                lst_rodslist!!.visibility = View.VISIBLE
            } else {
                noTxt!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Starts next-page loads when the list is scrolled near its end, guarded by myloading so that
     * only one request is outstanding.
     */
    inner class FeaturedListScrollClass : AbsListView.OnScrollListener {
        /**
         * Counts next-page requests made by this listener; once it is nonzero, scroll-state
         * changes no longer touch myloading.
         */
        private var mystopOverLoading = 0
        /**
         * Number of rows allowed below the visible ones before a request is made.
         */
        private val myvisibleThreshold = 1
        /**
         * Starts true, so onScroll fires no request until a scroll gesture begins and
         * onScrollStateChanged sets it false.
         */
        internal var myloading = true

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            // Scroll state 0 is idle. Before the first extra page is requested, the loading flag
            // just follows the scroll state. After that, only GetLogList.onPostExecute sets
            // it.
            if (mystopOverLoading == 0) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //its stopped
                    myloading = true
                } else {
                    // its scrolling
                    myloading = false
                }
            }
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            if (totalItemCount > 0) {
                // Near-end test: with 20 rows, 8 visible and the first visible at index 11,
                // 20-8=12 is not above 11+1, so a request starts; with the first visible at index
                // 10 it does not.
                if (!myloading && totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                    // A new GetLogList starts again from page 1.
                    mystopOverLoading++
                    page++

                    val loglist = GetLogList(true)
                    // With next true, onPreExecute keeps page and records, so this load fetches
                    // the page after the last one and refolds it with all earlier records.
                    loglist.execute()


                    // Blocks further requests until the load's onPostExecute sets myloading from
                    // noMoreList.
                    myloading = true
                }
            }
        }

    }


    companion object {

        /**
         * These lists live in the companion, so they are shared by every instance and outlive the
         * activity. Each load puts the pages it summed in their place.
         */
        private val summarylist = ArrayList<HashMap<String, String>>()
        /**
         * yVals1 and barVals1 hold on-duty hours, 2 off duty, 3 sleeper and 4 driving; each yVals
         * list has line entries and its barVals list bar entries with the same x and y.
         */
        var yVals1 = ArrayList<Entry>()
        var yVals2 = ArrayList<Entry>()
        var yVals3 = ArrayList<Entry>()
        var yVals4 = ArrayList<Entry>()
        var barVals1 = ArrayList<BarEntry>()
        var barVals2 = ArrayList<BarEntry>()
        var barVals3 = ArrayList<BarEntry>()
        var barVals4 = ArrayList<BarEntry>()

        /**
         * Labels of the charted days in chart order; GetLogList adds at most ten.
         */
        var mDateLabels = ArrayList<String>()

        /**
         * Set from outside so that the next onResume reloads without a filter; cleared when that
         * reload starts.
         */
        var NEED_TO_REFRESH = false

        /**
         * Returns the row indexes as strings, one per row including the placeholder: three rows
         * give "0", "1" and "2".
         */
        fun getxAxis(): Array<String> {
            val mStringasArray: Array<String>
            mStringasArray = Array(summarylist.size) { "" }
            for (i in summarylist.indices) {
                mStringasArray[i] = "" + i
            }
            return mStringasArray
        }


    }
}
