/*
 * Shows the signed-in driver's trips as a paged, time-of-day-coloured timeline. onCreate reads the
 * token, fleet, driver and filter dates from shared preferences, sets up the list, and starts
 * TripsTask. TripsTask fetches page 1 into tripslist, keeps the paging cursor values, and attaches
 * a parked-or-driving header and the adapter. The scroll listener calls GetMoreTripsTask when the
 * user nears the end. That task sends the last row's TimelineId and laststarttime as a cursor and
 * appends the rows it gets back. The same listener restyles the visible children's date badges,
 * connectors and gradients from each trip's start and end times.
 */
package com.torvenex.driver.dashboard

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.torvenex.driver.Activity_TripsDetail
import com.torvenex.driver.R
import com.torvenex.driver.adapter.Tripsadapter
import com.torvenex.driver.carinfo.Activity_AlertsFilter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.torvenex.driver.utils.TripsUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the driver's trip timeline. TripsTask loads the first page and builds the parked/driving
 * header. GetMoreTripsTask appends further pages as the list nears its end. The filter screen
 * result restarts the activity so that it reloads.
 */
class TripReport_Activity : AppCompatActivity() {
    private var back: ImageView? = null
    private var date_filter: ImageView? = null
    private var list_trips: ListView? = null
    private var adap: Tripsadapter? = null
    /**
     * Sent as TripType by both tasks. Because it is a val, the request always carries this same
     * value.
     */
    private val tripstype = ""
    /**
     * Read from preferences in onCreate. When it is non-empty, both tasks send Filter as Custom
     * and add " 00:00:00" to it. A stored yyyy-MM-dd value is therefore sent as that day at
     * midnight.
     */
    private var filterstartdate: String? = ""
    /**
     * Read from preferences in onCreate. When it is non-empty, both tasks send it with " 23:59:59"
     * added, so the range covers the whole end day.
     */
    private var filterendate: String? = ""
    private val AccessToken = ""

    /**
     * This and the next three lateinit fields are set only by TripsTask, and only when the
     * response has success Y. Reading them before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var SubscriptionText: String
    internal lateinit var SubscriptionLink: String
    internal lateinit var ProfileImage: String
    internal lateinit var SubscriptionFlag: String
    private var UserToken: String? = null
    private var VinNumber: String? = null
    private var FleetId: String? = null
    /**
     * Page number sent to the trips endpoint. TripsTask resets it to 1. The scroll listener
     * increments it before it checks whether to prefetch, so the first GetMoreTripsTask sends 2.
     */
    internal var page = 1
    /**
     * Sent as Limit by both tasks. GetMoreTripsTask treats a page with fewer rows than this as the
     * last one.
     */
    internal var LIST_LIMIT = 5
    /**
     * Starts as Y. TripsTask replaces it with ParkingDetails.ParkingFlag, and onScroll reads it to
     * colour the first row's top connector. The adapter gets the value held when initparams runs,
     * so a later reassignment here does not reach that argument.
     */
    internal var ParkingFlag = "Y"
    private val CALENDAR_FLAG = -1
    private val START_FLAG = 2
    private val END_FLAG = 6
    /**
     * While true, onScroll starts no new page request. It is set true when a request starts.
     * GetMoreTripsTask clears it only after a full page arrives, so a short page or a failed
     * request leaves it true.
     */
    internal var myloading = false
    /**
     * Set in GetMoreTripsTask's background step and read in its onPostExecute to decide whether
     * paging stops.
     */
    internal var noMoreList = false
    /**
     * Paging cursor. TripsTask sets it from LastStartTime, and GetMoreTripsTask sends it as
     * LastDateTime and then replaces it with each response's value. If TripsTask never set it,
     * reading it inside GetMoreTripsTask's try throws, and that task returns false.
     */
    internal lateinit var laststarttime: String
    /**
     * The ServerTz from the first page. GetMoreTripsTask uses it to convert intermediate-point
     * DateTime values. Trip start and end times use the ServerTz of the page being parsed instead.
     */
    internal lateinit var timezone: String
    private var DriverId: String? = null
    internal lateinit var mProgressHUD: ProgressHUD
    internal var btm_loader: LinearLayout? = null
    internal lateinit var txt_empty_alert: TextView
    internal var tv_subscribe: TextView? = null
    internal var tv_cancel: TextView? = null
    internal var now = Calendar.getInstance()
    private var helpDialog: Dialog? = null
    /**
     * One string map per trip. Both tasks fill it and the adapter reads it. Because the header
     * sits at list position 0, list position p shows tripslist[p - 1]. The item click and scroll
     * code rely on this offset.
     */
    private val tripslist = ArrayList<HashMap<String, String>>()
    /**
     * Holds whichever task started last, TripsTask or GetMoreTripsTask, so onDestroy can cancel
     * it.
     */
    private var async_trips: AsyncTask<String, Void, Boolean>? = null
    private var DashSubscriptionText: String? = null
    /**
     * This and endValue come only from page 1 (count and end). onScroll prefetches only while
     * count parsed as an integer is greater than endValue. For example, count "12" and end "5"
     * allow a request. Both must hold decimal integers by then.
     */
    private var count = "0"
    private var endValue = "0"
    internal var tv_desc: TextView? = null
    internal var tv_username: TextView? = null
    private var settings: SharedPreferences? = null
    private var helpSettings: SharedPreferences? = null
    private val utils = AmberUtils()
    private val triputils = TripsUtils()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        // The title is read from the action bar before the bar is hidden and copied into the
        // layout's own header text. The !! calls require the theme to provide an action bar with a
        // title.
        val mActionBar = supportActionBar
        val title = mActionBar!!.title
        mActionBar.setDisplayShowCustomEnabled(true)
        mActionBar.setDisplayShowTitleEnabled(false)
        mActionBar.hide()
        // The layout must be set before any findViewById call below, and before initparams, which
        // looks up the list and loader views.
        setContentView(R.layout.activity_tripreport)


        // This local LinearLayout is the tap target for going back. It shadows the ImageView field
        // of the same name, which is set two lines down through this.back.
        val back = findViewById<LinearLayout>(R.id.left_linear)
        val mTitleTextView = findViewById<TextView>(R.id.txt_header_title)
        val right_linear = findViewById<LinearLayout>(R.id.right_linear)
        mTitleTextView.text = title!!.toString()
        // date_filter must be assigned here, before initparams runs, because initparams attaches
        // the click listener that opens the filter screen to it.
        date_filter = findViewById(R.id.img_logout)
        this.back = findViewById(R.id.img_notification)
        back.visibility = View.VISIBLE
        right_linear.visibility = View.VISIBLE
        back.setOnClickListener { onBackPressed() }
        mProgressHUD = ProgressHUD(this)
        // Taps anywhere in the right header area go to the filter icon's click handler, which
        // initparams sets up.
        right_linear.setOnClickListener { date_filter!!.performClick() }

        back.setOnClickListener { onBackPressed() }
        // From API 21, the theme-aware getDrawable overload is used. Older versions take the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            date_filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter, applicationContext.theme))
            this.back!!.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.theme))
        } else {
            date_filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter))
            this.back!!.setImageDrawable(resources.getDrawable(R.drawable.back))
        }
        // initparams creates list_trips and the adapter, so it must run before the scroll listener
        // below dereferences list_trips.
        initparams()
        // Preferences must be loaded before the token, filter and currency reads below and in the
        // item click handler.
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)

        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)


        // The help overlay appears only while helpflag_trip is false. The flag is committed right
        // after show(), so the overlay appears once, even if it is never tapped.
        if (!helpSettings!!.getBoolean(utils.helpflag_trip, false)) {
            helpDialog = Dialog(this@TripReport_Activity, android.R.style.Theme_Translucent_NoTitleBar)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.helpscreen1, null)
            helpDialog!!.setContentView(dialogView)

            helpDialog!!.setCancelable(true)
            helpDialog!!.show()
            helpSettings!!.edit().putBoolean(utils.helpflag_trip, true).commit()
            val rel_help = dialogView.findViewById<RelativeLayout>(R.id.rlt_help1)

            val img_banner = dialogView.findViewById<ImageView>(R.id.img_banner)
            img_banner.setBackgroundResource(R.drawable.helpscreen_trips)

            // A tap on the banner image or on the surrounding layout closes the overlay.
            // setCancelable also lets the back key close it.
            img_banner.setOnClickListener { helpDialog!!.dismiss() }
            rel_help.setOnClickListener { helpDialog!!.dismiss() }
        }
        // Missing keys become empty strings here. The tasks then send them as empty values,
        // because they are prefixed with "".
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        VinNumber = settings!!.getString(utils.VINNUMBER, "")
        FleetId = settings!!.getString(utils.FLEETID, "")

        UserToken = settings!!.getString(utils.USERTOKEN, "")
        DriverId = settings!!.getString(utils.DRIVERID, "")

        // The filter dates are read on every onCreate. The restart in onActivityResult relies on
        // this to apply a new filter.
        filterendate = settings!!.getString(utils.FILTER_ENDDATE, "")
        filterstartdate = settings!!.getString(utils.FILTER_STARTDATE, "")

        list_trips!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            // A prefetch starts once the last item is within this many rows of the bottom. With 20
            // items, 5 visible and firstVisibleItem 14, 20 - 5 = 15 <= 14 + 1, so it starts.
            internal var myvisibleThreshold = 1
            internal var mystopOverLoading = 0
            // This only gates loading until the first prefetch. Once mystopOverLoading is non-zero
            // it never resets, and from then on only GetMoreTripsTask.onPostExecute changes
            // myloading.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (mystopOverLoading == 0) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        myloading = true
                    } else {
                        myloading = false
                    }
                }
            }

            // First decides whether to fetch another page, then hand-styles the visible child
            // views so the timeline connectors and date badges match the rows' trips.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                try {
                    if (totalItemCount > 0) {
                        if (!myloading) {
                            if (totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                                mystopOverLoading++
                                // do your loading
                                page++
                                if (Integer.parseInt(count) > Integer.parseInt(endValue)) {
                                    async_trips = GetMoreTripsTask(this@TripReport_Activity).execute("")
                                    // Setting this at once blocks repeat requests from the next
                                    // scroll events until GetMoreTripsTask.onPostExecute decides.
                                    myloading = true
                                }
                            }
                        }
                    }
                } catch (e: NullPointerException) {
                    return
                }

                if (totalItemCount > 0) {

                    try {
                        // firstVisibleItem 0 means the header is on screen, so child 1 is the
                        // first trip row. Its top connector gets the header's blue when parked and
                        // green otherwise. A missing child throws, and the catch below ends the
                        // call.
                        if (firstVisibleItem == 0) {
                            if (ParkingFlag == "Y") {
                                list_trips!!.getChildAt(1).findViewById<View>(R.id.view_top).setBackgroundColor(Color.parseColor("#00aeff"))
                            } else {
                                list_trips!!.getChildAt(1).findViewById<View>(R.id.view_top).setBackgroundColor(Color.parseColor("#5ad410"))
                            }
                        }
                        // Child i shows list position firstVisibleItem + i. Because of the header
                        // offset, that is tripslist[firstVisibleItem + i - 1].
                        for (i in 0 until visibleItemCount) {
                            if (firstVisibleItem == 0) {
                                if (ParkingFlag == "Y") {
                                    list_trips!!.getChildAt(1).findViewById<View>(R.id.view_top).setBackgroundColor(Color.parseColor("#00aeff"))
                                } else {
                                    list_trips!!.getChildAt(1).findViewById<View>(R.id.view_top).setBackgroundColor(Color.parseColor("#5ad410"))
                                }
                            }
                            // Child 1 maps to tripslist[firstVisibleItem]. For example, with
                            // firstVisibleItem 3, child 1 is list position 4, which is
                            // tripslist[3]. This row gets the full end-date badge, the type label
                            // and the time-of-day gradient.
                            if (i == 1) {

                                val txt_trips_enddate = list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_enddate)
                                txt_trips_enddate.visibility = View.VISIBLE
                                list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_type).visibility = View.VISIBLE
                                list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_end2).visibility = View.INVISIBLE
                                list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_end1).visibility = View.VISIBLE
                                list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_end).visibility = View.INVISIBLE
                                list_trips!!.getChildAt(i).findViewById<View>(R.id.view_common).visibility = View.VISIBLE
                                list_trips!!.getChildAt(i).findViewById<LinearLayout>(R.id.llt_enddate).visibility = View.VISIBLE
                                list_trips!!.getChildAt(i).findViewById<LinearLayout>(R.id.llt_endtitle).visibility = View.VISIBLE
                                list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_editplace_top).visibility = View.VISIBLE
                                var dates = ""
                                // The day label is appended after a comma only when it is
                                // non-empty, for example ", Today". TripsTask and GetMoreTripsTask
                                // always set EndTimeDay, and set StartTimeDay only when the start
                                // and end fall on different days.
                                if (tripslist[firstVisibleItem]["EndTimeDay"].toString().trim { it <= ' ' } != "") {
                                    dates = ", " + tripslist[firstVisibleItem]["EndTimeDay"].toString().trim { it <= ' ' }
                                }
                                txt_trips_enddate.text = utils.convertion_date(tripslist[firstVisibleItem]["EndTime"].toString()) + dates
                                // With flag true, comparedate sets both the icon and its circular
                                // background for the time-of-day period of EndTime.
                                comparedate(tripslist[firstVisibleItem]["EndTime"].toString(), list_trips!!.getChildAt(i).findViewById(R.id.img_date_end1), txt_trips_enddate, true)
                                // StartTime goes in as value1 and EndTime as value.
                                // comparedateforview therefore puts EndTime's colour at the top of
                                // the gradient and StartTime's at the bottom.
                                comparedateforview(tripslist[firstVisibleItem]["StartTime"].toString(), tripslist[firstVisibleItem]["EndTime"].toString(), list_trips!!.getChildAt(i).findViewById(R.id.view_common))
                                // A non-empty TimelineEndName keeps the start date on this same
                                // row, and the next child becomes a plain grey-topped row.
                                // Otherwise this row's start date is written into the next child's
                                // end-date slot instead.
                                if (tripslist[firstVisibleItem]["TimelineEndName"].toString().trim { it <= ' ' }.length > 0) {
                                    utils.Logcats("tag", "tag of trip report scroll listener of list view line 296")
                                    val txt_trips_startdate = list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_startdate)
                                    txt_trips_startdate.visibility = View.VISIBLE
                                    list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_start1).visibility = View.VISIBLE

                                    if (tripslist[firstVisibleItem]["ParkedTimeDuration"].toString().trim { it <= ' ' }.length > 0) {
                                        list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_parked_time).visibility = View.VISIBLE
                                    }
                                    list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_driver_name).visibility = View.VISIBLE
                                    list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_editplace_btm).visibility = View.VISIBLE

                                    var startdate = ""
                                    if (tripslist[firstVisibleItem]["StartTimeDay"].toString().trim { it <= ' ' } != "") {
                                        startdate = ", " + tripslist[firstVisibleItem]["StartTimeDay"].toString().trim { it <= ' ' }
                                    }
                                    txt_trips_startdate.text = utils.convertion_date(tripslist[firstVisibleItem]["StartTime"].toString()) + startdate
                                    utils.Logcats("tag", "time time of  list scroll listener:" + tripslist[firstVisibleItem]["StartTime"] + "\ndate:" + startdate)
                                    comparedate(tripslist[firstVisibleItem]["StartTime"].toString(), list_trips!!.getChildAt(i).findViewById(R.id.img_date_start1), txt_trips_startdate, false)

                                    // Child i + 1 may be off screen. getChildAt then returns null,
                                    // and the catch skips the next-row styling.
                                    try {
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end2).visibility = View.INVISIBLE
                                        utils.Logcats("tag", "tag of trip report scroll listener of list view line 329")
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end1).visibility = View.INVISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<TextView>(R.id.txt_trips_enddate).visibility = View.VISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<TextView>(R.id.txt_trips_type).visibility = View.GONE
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end).visibility = View.VISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<TextView>(R.id.txt_trips_parked_time).visibility = View.INVISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<TextView>(R.id.txt_trips_driver_name)
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_editplace_top).visibility = View.INVISIBLE
                                        val top = list_trips!!.getChildAt(i + 1).findViewById<View>(R.id.view_top)
                                        top.visibility = View.VISIBLE
                                        top.setBackgroundColor(Color.parseColor("#F4F4F4"))
                                    } catch (ignored: Exception) {
                                    }
                                } else {
                                    // Here the start time belongs to the next child. This row only
                                    // hides its own start icons and shows the parked time and
                                    // driver name.
                                    val txt_trips_startdate = list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_startdate)
                                    txt_trips_startdate.visibility = View.VISIBLE
                                    list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_start).visibility = View.GONE
                                    list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_start1).visibility = View.GONE
                                    utils.Logcats("tag", "tag of trip report scroll listener of list view line 360")
                                    if (tripslist[firstVisibleItem]["ParkedTimeDuration"].toString().trim { it <= ' ' }.length > 0) {
                                        list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_parked_time).visibility = View.VISIBLE
                                    }
                                    list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_driver_name).visibility = View.VISIBLE

                                    try {
                                        val txt_next_enddate = list_trips!!.getChildAt(i + 1).findViewById<TextView>(R.id.txt_trips_enddate)
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end1).visibility = View.INVISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end2).visibility = View.VISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<TextView>(R.id.txt_trips_parked_time).visibility = View.INVISIBLE
                                        utils.Logcats("tag", "tag of trip report scroll listener of list view line 378")
                                        list_trips!!.getChildAt(i + 1).findViewById<TextView>(R.id.txt_trips_driver_name)
                                        txt_next_enddate.visibility = View.VISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end).visibility = View.INVISIBLE
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_editplace_top).visibility = View.VISIBLE
                                        val top = list_trips!!.getChildAt(i + 1).findViewById<View>(R.id.view_top)
                                        top.visibility = View.VISIBLE
                                        // The next child's top connector takes the colour of this
                                        // trip's start-time period.
                                        setTopViewColor(tripslist[firstVisibleItem]["StartTime"].toString(), top)
                                        // Clears the image and background of the next child's
                                        // img_date_end1, so no icon from a previous styling shows
                                        // in that slot.
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end1).setImageResource(0)
                                        list_trips!!.getChildAt(i + 1).findViewById<ImageView>(R.id.img_date_end1).setBackgroundResource(0)

                                        var startdate = ""
                                        if (tripslist[firstVisibleItem]["StartTimeDay"].toString().trim { it <= ' ' } != "") {
                                            startdate = ", " + tripslist[firstVisibleItem]["StartTimeDay"].toString().trim { it <= ' ' }
                                        }
                                        utils.Logcats("tag", "time of time tag of trip report scroll listener of list view line 404:" + tripslist[firstVisibleItem]["StartTime"] + "\n" + startdate)
                                        txt_next_enddate.text = utils.convertion_date(tripslist[firstVisibleItem]["StartTime"].toString()) + startdate
                                        // With flag false, comparedate sets only the circle image
                                        // and the text colour on img_date_end2.
                                        comparedate(tripslist[firstVisibleItem]["StartTime"].toString(), list_trips!!.getChildAt(i + 1).findViewById(R.id.img_date_end2), txt_next_enddate, false)
                                    } catch (ignored: Exception) {
                                    }
                                }

                            } else {
                                // Children other than 1 get the compact layout: end badge icon
                                // only, no type label, and the start icon shown.
                                utils.Logcats("tag", "tag of trip report scroll listener of list view line 418")
                                try {
                                    // Child 2 is the i + 1 row that the i == 1 branch already
                                    // restyled, so its end-date slot is left as that branch set
                                    // it.
                                    if (i != 2) {
                                        list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_end2).visibility = View.INVISIBLE
                                        list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_end1).visibility = View.INVISIBLE
                                        utils.Logcats("tag", "tag of trip report scroll listener of list view line 425")
                                        list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_enddate).visibility = View.VISIBLE
                                        list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_type).visibility = View.GONE
                                        list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_end).visibility = View.VISIBLE
                                        list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_editplace_top).visibility = View.INVISIBLE
                                        list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_editplace_btm).visibility = View.INVISIBLE
                                        list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_parked_time).visibility = View.INVISIBLE
                                        utils.Logcats("tag", "tag of trip report scroll listener of list view line 438")
                                        list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_driver_name)
                                    }
                                    list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_start1).visibility = View.INVISIBLE
                                    list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_date_start).visibility = View.VISIBLE
                                    list_trips!!.getChildAt(i).findViewById<TextView>(R.id.txt_trips_startdate).visibility = View.VISIBLE
                                    list_trips!!.getChildAt(i).findViewById<View>(R.id.view_common).visibility = View.GONE
                                    utils.Logcats("tag", "tag of trip report scroll listener of list view line 455")

                                } catch (ignored: Exception) {
                                }

                                try {

                                    // Only child 0 runs this block. Its own trip is
                                    // tripslist[firstVisibleItem - 1]. When firstVisibleItem is 0,
                                    // child 0 is the header, the index is -1, and the throw is
                                    // swallowed by the catch.
                                    if (i < 1) {
                                        utils.Logcats("tag", "tag of trip report scroll listener of list view line 462")
                                        val top = list_trips!!.getChildAt(i).findViewById<View>(R.id.view_top)
                                        if (tripslist[firstVisibleItem + i - 1]["TimelineEndName"].toString().trim { it <= ' ' }.length > 0) {
                                            top.visibility = View.VISIBLE
                                            top.setBackgroundColor(Color.parseColor("#F4F4F4"))
                                        } else {
                                            top.setBackgroundColor(Color.parseColor("#00000000"))
                                            top.visibility = View.VISIBLE
                                        }

                                    }
                                    // This also runs for child 0, after the block above. When
                                    // TimelineEndName is empty, its INVISIBLE result replaces the
                                    // transparent top set there.
                                    if (i != 1) {
                                        utils.Logcats("tag", "tag of trip report scroll listener of list view line 478")
                                        val top = list_trips!!.getChildAt(i).findViewById<View>(R.id.view_top)
                                        if (tripslist[firstVisibleItem + i - 1]["TimelineEndName"].toString().trim { it <= ' ' }.length > 0) {
                                            top.visibility = View.VISIBLE
                                            top.setBackgroundColor(Color.parseColor("#F4F4F4"))
                                            list_trips!!.getChildAt(i).findViewById<ImageView>(R.id.img_editplace_btm).visibility = View.INVISIBLE
                                            utils.Logcats("tag", "tag of trip report scroll listener of list view line 488")
                                        } else {
                                            top.visibility = View.INVISIBLE
                                        }
                                    }
                                } catch (ignored: Exception) {
                                }

                            }
                        }
                    } catch (e: NullPointerException) {
                        return
                    }

                }
            }
        })
        // Without a connection, only the alert is shown and no trips are requested.
        if (!utils.isDataConnected(applicationContext)) {
            utils.InternetAlert(this@TripReport_Activity)
        } else {
            async_trips = TripsTask(applicationContext).execute("")
        }
    }

    private fun initparams() {


        list_trips = findViewById(R.id.lst_trips)
        txt_empty_alert = findViewById(R.id.txt_empty_alert)
        btm_loader = findViewById(R.id.bottom)
        txt_empty_alert.visibility = View.INVISIBLE
        // The adapter wraps tripslist itself, so rows the tasks add become visible after
        // notifyDataSetChanged. It is attached to the list only when TripsTask succeeds with rows.
        adap = Tripsadapter(this@TripReport_Activity, tripslist, ParkingFlag)
        date_filter!!.setOnClickListener {
            val i = Intent(this@TripReport_Activity, Activity_AlertsFilter::class.java)
            // Request code 9 is the one onActivityResult checks before restarting the screen.
            startActivityForResult(i, 9)
        }

        // Position 0 is the header, so position p maps to tripslist[p - 1]. Only rows with a
        // non-empty Polyline open the detail screen. Both tasks always set that key, so the !!
        // holds for rows they built.
        list_trips!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            if (position > 0) {
                if (tripslist[position - 1]["Polyline"]!!.length != 0) {
                    val intent: Intent
                    intent = Intent(applicationContext, Activity_TripsDetail::class.java)
                    intent.putExtra("Id", tripslist[position - 1]["Id"])
                    intent.putExtra("TripStartPoint", tripslist[position - 1]["TripStartPoint"])
                    intent.putExtra("TripEndPoint", tripslist[position - 1]["TripEndPoint"])
                    intent.putExtra("StartTime", tripslist[position - 1]["StartTime"])
                    intent.putExtra("EndTime", tripslist[position - 1]["EndTime"])
                    intent.putExtra("Distance", tripslist[position - 1]["Distance"])
                    intent.putExtra("Fuel", tripslist[position - 1]["Fuel"])
                    // Position is the tripslist index as a string, not the list position, which is
                    // one higher.
                    intent.putExtra("Position", (position - 1).toString())
                    intent.putExtra("TopSpeed", tripslist[position - 1]["TopSpeed"])
                    intent.putExtra("TripType", tripslist[position - 1]["TripType"])
                    intent.putExtra("Duration", tripslist[position - 1]["Duration"])
                    intent.putExtra("Mileage", tripslist[position - 1]["Mileage"])
                    intent.putExtra("Idle", tripslist[position - 1]["Idle"])
                    intent.putExtra("Id", tripslist[position - 1]["Id"])
                    intent.putExtra("LatLong", tripslist[position - 1]["LatLong"])
                    intent.putExtra("Polyline", tripslist[position - 1]["Polyline"])
                    intent.putExtra("ShowDetailsFlag", tripslist[position - 1]["ShowDetailsFlag"])
                    intent.putExtra("Warning", tripslist[position - 1]["Warning"])
                    intent.putExtra("EndTimeDay", tripslist[position - 1]["EndTimeDay"])
                    intent.putExtra("StartTimeDay", tripslist[position - 1]["StartTimeDay"])
                    intent.putExtra("TripExistStartPoint", tripslist[position - 1]["TripExistStartPoint"])
                    intent.putExtra("TripExistEndPoint", tripslist[position - 1]["TripExistEndPoint"])
                    // CurrencyCode comes from preferences rather than from the trip row.
                    intent.putExtra("CurrencyCode", settings!!.getString(utils.CURRENCYCODE, ""))
                    intent.putExtra("DriverName", tripslist[position - 1]["DriverName"])
                    intent.putExtra("ParkedTimeDuration", tripslist[position - 1]["ParkedTimeDuration"])
                    startActivity(intent)
                }
            }
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Only a task that is still RUNNING is cancelled. After cancel, AsyncTask calls
        // onCancelled instead of onPostExecute, so the UI updates for that task are skipped.
        if (async_trips != null) {
            if (async_trips!!.status == AsyncTask.Status.RUNNING) {
                async_trips!!.cancel(true)
                list_trips!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Turns a decimal hour count into text. The integer part gives the hours, and the fraction
     * times 60, rounded, gives the minutes. Null or empty input gives "". A non-numeric string
     * throws NumberFormatException to the calling task.
     */
    fun calculateDuration(value: String?): String {
        var duration = ""
        if (value != null) {
            if (value.length > 0) {
                val durationwithpoint = java.lang.Float.parseFloat(value)
                val hoursdurationwithoutpoint = durationwithpoint.toInt()

                // For example, "2.5" gives hours 2 and (9000 - 7200) / 60 = 30 minutes. "0.75"
                // skips the hours branch and gives "45 Mins".
                val sub = (3600 * durationwithpoint - hoursdurationwithoutpoint * 3600) / 60
                val round = Math.round(sub)

                if (hoursdurationwithoutpoint > 0) {
                    // Only more than 24 hours splits into days. "26.25" gives 1 day, 2 hours and
                    // 15 minutes, while exactly 24 stays "24 Hrs". utils.mins_roundoff formats the
                    // hour and minute numbers in both branches.
                    if (hoursdurationwithoutpoint > 24) {
                        val days = hoursdurationwithoutpoint / 24
                        val hours = hoursdurationwithoutpoint % 24

                        if (days == 1) {
                            duration = days.toString() + " Day " + utils.mins_roundoff(hours) + " Hrs " + utils.mins_roundoff(round) + " Mins"
                        } else {
                            duration = days.toString() + " Day " + utils.mins_roundoff(hours) + " Hrs " + utils.mins_roundoff(round) + " Mins"
                        }

                    } else {
                        if (hoursdurationwithoutpoint == 1) {
                            duration = utils.mins_roundoff(hoursdurationwithoutpoint) + " Hr " + utils.mins_roundoff(round) + " Mins"
                        } else {
                            duration = utils.mins_roundoff(hoursdurationwithoutpoint) + " Hrs " + utils.mins_roundoff(round) + " Mins"
                        }
                    }
                } else {
                    duration = round.toString() + " Mins"
                }
            }
        }
        return duration
    }

    /**
     * Reads only the leading yyyy-MM-dd part. DateFormat.parse ignores trailing text, so two times
     * on the same calendar day give equal Dates. Unparseable text is logged and gives null. A null
     * argument throws NullPointerException to the caller.
     */
    fun convertStringtoDate(value: String?): Date? {
        val format = SimpleDateFormat("yyyy-MM-dd")
        var date: Date? = null
        try {
            date = format.parse(value)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date
    }

    /**
     * Labels a date by whole 24-hour spans between it and now, using integer division. With a date
     * at yesterday's midnight and now 15:00 today, 39 / 24 = 1 gives "Yesterday". A future date
     * gives a negative span and the formatted date. Null throws at the !!.
     */
    fun calculateday(date: Date?): String {
        val format = SimpleDateFormat("MMM dd yyyy")
        val now = Date()
        val diffDays = (now.time - date!!.time) / (1000 * 60 * 60 * 24)
        var dayresult = ""
        if (diffDays == 0L) {
            dayresult = "Today"
        } else if (diffDays == 1L) {
            dayresult = "Yesterday"
        } else {
            dayresult = format.format(date)
        }
        return dayresult
    }

    private inner class GetMoreTripsTask(activity: Activity) : AsyncTask<String, Void, Boolean>() {
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()
        override fun onPreExecute() {
            // The bottom loader stays visible until onPostExecute hides it, whether the request
            // succeeded or not.
            btm_loader!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): Boolean {
            // This is the list size before the page is added. It picks the last trip's TimelineId
            // as the paging cursor. An empty list makes the index -1 throw, and the task returns
            // false.
            val sizeBefore = tripslist.size
            try {
                // querys and values are parallel lists; entry i of one pairs with entry i of the
                // other. Each add must therefore stay paired, and in this order.
                val querys = ArrayList<String>()
                val values = ArrayList<String>()

                querys.add("AmberAuthToken")
                values.add(AccessToken)

                querys.add("Vin")
                values.add("")

                querys.add("UserToken")
                values.add("" + UserToken)

                querys.add("FleetId")
                values.add("" + FleetId)

                querys.add("DriverId")
                values.add("" + DriverId)

                querys.add("Filter")
                // Filter is Custom only when a start date is set. An end date alone does not
                // switch it.
                if (filterstartdate == "") {
                    values.add("")
                } else {
                    values.add("Custom")
                }

                querys.add("TripType")
                values.add(tripstype)

                querys.add("CustomStartDate")
                if (filterstartdate!!.length != 0) {
                    values.add("$filterstartdate 00:00:00")
                } else {
                    values.add("" + filterstartdate)
                }

                querys.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    values.add("$filterendate 23:59:59")
                } else {
                    values.add("" + filterendate)
                }

                querys.add("Page")
                // Already incremented by the scroll listener before this task starts.
                values.add(page.toString())

                querys.add("Limit")
                values.add(LIST_LIMIT.toString())

                querys.add("TimelineId")
                values.add("" + tripslist[sizeBefore - 1]["TimelineId"])

                querys.add("LastDateTime")
                // Sends the cursor left by the previous response. The value comes from TripsTask
                // for the first prefetch.
                values.add(laststarttime)

                val post = PostDataHelper(querys, values, applicationContext)

                // A null response skips parsing, and the task returns false.
                val response = post.postDataNew(utils.TRIPS)
                if (response != null) {
                    utils.Logcats("response", response)
                    val jobj_res = JSONObject(response)
                    if (utils.hasStringForKey(jobj_res, "success") == "Y") {
                        val trips = utils.hasArrayForKey(jobj_res, "Trips")

                        // The cursor is replaced as soon as a successful response arrives, before
                        // any rows are parsed. A parse failure later in this page still leaves the
                        // new cursor in place.
                        laststarttime = utils.hasStringForKey(jobj_res, "LastStartTime")

                        if (trips != null) {
                            // A fresh map is made after each add, so every row owns its own map
                            // and later rows do not overwrite earlier ones.
                            var map = HashMap<String, String>()
                            for (i in 0 until trips.length()) {
                                val obj = trips.getJSONObject(i)
                                map["Id"] = utils.hasStringForKey(obj, "Id")
                                map["TripStartPoint"] = utils.hasStringForKey(obj, "TripStartPoint")
                                map["TripEndPoint"] = utils.hasStringForKey(obj, "TripEndPoint")
                                // Start and end times are converted with this response's ServerTz.
                                // The result feeds convertStringtoDate, which needs it to begin
                                // with yyyy-MM-dd.
                                map["StartTime"] = utils.getDate(utils.hasStringForKey(jobj_res, "ServerTz"), utils.hasStringForKey(obj, "StartTime"))
                                map["EndTime"] = utils.getDate(utils.hasStringForKey(jobj_res, "ServerTz"), utils.hasStringForKey(obj, "EndTime"))
                                map["DriverName"] = utils.hasStringForKey(obj, "CarName")
                                val endtimeday = convertStringtoDate(map["EndTime"])
                                val starttimeday = convertStringtoDate(map["StartTime"])
                                // Date equality compares milliseconds. A trip that starts and ends
                                // on the same day gets only EndTimeDay, and StartTimeDay is left
                                // empty.
                                if (starttimeday == endtimeday) {
                                    map["EndTimeDay"] = calculateday(endtimeday)
                                    map["StartTimeDay"] = ""
                                } else {
                                    map["EndTimeDay"] = calculateday(endtimeday)
                                    map["StartTimeDay"] = calculateday(starttimeday)
                                }

                                map["Distance"] = utils.hasStringForKey(obj, "Distance")
                                map["Fuel"] = utils.hasStringForKey(obj, "Fuel")
                                map["TopSpeed"] = utils.hasStringForKey(obj, "TopSpeed")
                                map["TripType"] = utils.hasStringForKey(obj, "TripType")
                                val durationcalc = calculateDuration(utils.hasStringForKey(obj, "Duration"))
                                map["Duration"] = durationcalc
                                map["Mileage"] = utils.hasStringForKey(obj, "Mileage")
                                map["Idle"] = utils.hasStringForKey(obj, "Idle")
                                map["FuelConume"] = utils.hasStringForKey(obj, "FuelConume")
                                val latlong = utils.hasJsonForKey(obj, "LatLong")
                                // A missing LatLong or Warning throws here. The catch then returns
                                // false, and the rows already collected in more are dropped,
                                // because onPostExecute adds them only on true.
                                map["LatLong"] = latlong!!.toString()
                                map["Polyline"] = utils.hasStringForKey(obj, "Polyline")
                                map["ShowDetailsFlag"] = utils.hasStringForKey(obj, "ShowDetailsFlag")
                                map["TimelineId"] = utils.hasStringForKey(obj, "TimelineId")
                                map["TimelineName"] = utils.hasStringForKey(obj, "TimelineName")
                                map["TimelineEndName"] = utils.hasStringForKey(obj, "TimelineEndName")
                                map["TripExistStartPoint"] = utils.hasStringForKey(obj, "TripExistStartPoint")
                                map["TripExistEndPoint"] = utils.hasStringForKey(obj, "TripExistEndPoint")
                                map["StartFlag"] = utils.hasStringForKey(obj, "StartFlag")
                                val warning = utils.hasJsonForKey(obj, "Warning")
                                map["Warning"] = warning!!.toString()
                                map["ParkedTimeDuration"] = utils.hasStringForKey(obj, "ParkedTimeDuration")
                                val TripIntermediatePoints = utils.hasArrayForKey(obj, "TripIntermediatePoints")

                                // Intermediate points are flattened into numbered keys. Two points
                                // give Location0, Latitude0, Longitude0, DateTime0, Location1 and
                                // so on, with TripIntermediatePoints set to "2".
                                if (TripIntermediatePoints.length() > 0) {
                                    map["TripIntermediatePoints"] = "" + TripIntermediatePoints.length()
                                    for (j in 0 until TripIntermediatePoints.length()) {
                                        val obj2 = TripIntermediatePoints.getJSONObject(j)
                                        map["Location$j"] = utils.hasStringForKey(obj2, "Location")
                                        map["Latitude$j"] = utils.hasStringForKey(obj2, "Latitude")
                                        map["Longitude$j"] = utils.hasStringForKey(obj2, "Longitude")
                                        map["DateTime$j"] = utils.getDate(timezone, utils.hasStringForKey(obj2, "DateTime"))
                                    }
                                } else {
                                    map["TripIntermediatePoints"] = "0"
                                }
                                more.add(map)
                                map = HashMap()
                            }
                        }
                        // With LIST_LIMIT 5, a page of 3 rows sets noMoreList and stops paging,
                        // and a page of 5 allows another request. The task returns true either
                        // way, so both pages are appended.
                        return if (more.size < LIST_LIMIT) {
                            noMoreList = true
                            true
                        } else {
                            noMoreList = false
                            true
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(res: Boolean?) {
            btm_loader!!.visibility = View.GONE
            if (res!!) {
                // Rows are appended on the main thread, and the adapter is then told to redraw.
                // Every other tripslist change after the first load happens here.
                tripslist.addAll(more)
                if (noMoreList) {
                    // Leaving myloading true stops further page requests, because only this method
                    // clears it once scrolling has triggered a fetch.
                    myloading = true
                    adap!!.notifyDataSetChanged()
                } else {
                    adap!!.notifyDataSetChanged()
                    myloading = false
                }
            }
        }
    }


    inner class TripsTask(internal var context: Context) : AsyncTask<String, Void, Boolean>() {
        internal var response: String? = null
        /**
         * Set only on a successful response. onPostExecute reads it only when result is true.
         */
        internal lateinit var parking: JSONObject
        internal lateinit var servertime: String

        override fun onPreExecute() {
            // The progress dialog cannot be cancelled, so the user waits until onPostExecute or
            // the catch dismisses it.
            mProgressHUD.show(this@TripReport_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)

        }

        override fun doInBackground(vararg arg0: String): Boolean? {
            try {
                // The list is emptied before the request, so a failed load leaves it empty and
                // onPostExecute shows the empty alert.
                tripslist.clear()

                val strControls = ArrayList<String>()
                val strValues = ArrayList<String>()


                strControls.add("FleetId")
                strValues.add("" + FleetId)


                strControls.add("DriverId")
                strValues.add("" + DriverId)


                strControls.add("AmberAuthToken")
                strValues.add(AccessToken)


                strControls.add("Vin")
                strValues.add("")

                strControls.add("UserToken")
                strValues.add("" + UserToken)


                strControls.add("Page")
                strValues.add("1")
                // Resets paging for a fresh load, so the scroll listener's next increment sends
                // page 2.
                page = 1

                strControls.add("Limit")
                strValues.add(LIST_LIMIT.toString())


                strControls.add("Filter")
                if (filterstartdate == "") {
                    strValues.add("")
                } else {
                    strValues.add("Custom")
                }

                strControls.add("TripType")
                strValues.add(tripstype)

                strControls.add("CustomStartDate")

                if (filterstartdate!!.length != 0) {
                    strValues.add("$filterstartdate 00:00:00")
                } else {
                    strValues.add("" + filterstartdate)
                }

                strControls.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    strValues.add("$filterendate 23:59:59")
                } else {
                    strValues.add("" + filterendate)
                }

                // Both cursor fields go out empty for the first page. GetMoreTripsTask fills them
                // from this response and from the last row.
                strControls.add("TimelineId")
                strValues.add("")

                strControls.add("LastDateTime")
                strValues.add("")

                val post = PostDataHelper(strControls, strValues, applicationContext)

                val response = post.postDataNew(utils.TRIPS.trim { it <= ' ' })

                if (response != null) {
                    utils.Logcats("response", "response of trip: $response")
                    val jobj_res = JSONObject(response)
                    // DistanceUnit is saved whenever the body parses as JSON, before success is
                    // checked. commit writes synchronously on this background thread.
                    val eidtor = settings!!.edit()
                    eidtor.putString(utils.DISTANCEUNIT, utils.hasStringForKey(jobj_res, "DistanceUnit"))
                    eidtor.commit()

                    if (utils.hasStringForKey(jobj_res, "success") == "Y") {
                        SubscriptionFlag = utils.hasStringForKey(jobj_res, "SubscriptionFlag")
                        SubscriptionText = utils.hasStringForKey(jobj_res, "SubscriptionText")
                        SubscriptionLink = utils.hasStringForKey(jobj_res, "SubscriptionLink")
                        ProfileImage = utils.hasStringForKey(jobj_res, "CarProfileImage")

                        // Kept as strings and compared as integers in onScroll.
                        count = utils.hasStringForKey(jobj_res, "count")
                        endValue = utils.hasStringForKey(jobj_res, "end")
                        val trips = utils.hasArrayForKey(jobj_res, "Trips")
                        // A response without a ParkingDetails object throws JSONException here.
                        // The catch returns false, so the empty alert is shown even if trips were
                        // already parsed.
                        parking = jobj_res.getJSONObject("ParkingDetails")
                        servertime = utils.hasStringForKey(jobj_res, "ServerCurrentTime")
                        timezone = utils.hasStringForKey(jobj_res, "ServerTz")
                        // This is the first cursor value. GetMoreTripsTask sends it as
                        // LastDateTime.
                        laststarttime = utils.hasStringForKey(jobj_res, "LastStartTime")


                        if (trips != null) {
                            var map = HashMap<String, String>()
                            var i = 0
                            val length = trips.length()
                            while (i < length) {
                                val jsonObject = trips.getJSONObject(i)

                                map["Id"] = utils.hasStringForKey(jsonObject, "Id")
                                map["TripStartPoint"] = utils.hasStringForKey(jsonObject, "TripStartPoint")
                                map["TripEndPoint"] = utils.hasStringForKey(jsonObject, "TripEndPoint")
                                map["StartTime"] = utils.getDate(utils.hasStringForKey(jobj_res, "ServerTz"), utils.hasStringForKey(jsonObject, "StartTime"))
                                map["EndTime"] = utils.getDate(utils.hasStringForKey(jobj_res, "ServerTz"), utils.hasStringForKey(jsonObject, "EndTime"))
                                map["ParkedTimeDuration"] = utils.hasStringForKey(jsonObject, "ParkedTimeDuration")
                                map["DriverName"] = utils.hasStringForKey(jsonObject, "CarName")

                                val endtimeday = convertStringtoDate(map["EndTime"])
                                val starttimeday = convertStringtoDate(map["StartTime"])
                                if (starttimeday == endtimeday) {
                                    map["EndTimeDay"] = calculateday(endtimeday)
                                    map["StartTimeDay"] = ""
                                } else {
                                    map["EndTimeDay"] = calculateday(endtimeday)
                                    map["StartTimeDay"] = calculateday(starttimeday)
                                }

                                map["Distance"] = utils.hasStringForKey(jsonObject, "Distance")
                                map["Fuel"] = utils.hasStringForKey(jsonObject, "Fuel")
                                map["TripType"] = utils.hasStringForKey(jsonObject, "TripType")
                                map["TopSpeed"] = utils.hasStringForKey(jsonObject, "TopSpeed")

                                // calculateDuration turns the server's decimal hours into display
                                // text, so Duration in the row is text such as "45 Mins", not a
                                // number.
                                val durationcalc = calculateDuration(utils.hasStringForKey(jsonObject, "Duration"))
                                map["Duration"] = durationcalc

                                map["Mileage"] = utils.hasStringForKey(jsonObject, "Mileage")
                                map["Idle"] = utils.hasStringForKey(jsonObject, "Idle")

                                val latlong = utils.hasJsonForKey(jsonObject, "LatLong")
                                map["LatLong"] = latlong!!.toString()
                                map["Polyline"] = utils.hasStringForKey(jsonObject, "Polyline")
                                map["ShowDetailsFlag"] = utils.hasStringForKey(jsonObject, "ShowDetailsFlag")
                                map["TimelineId"] = utils.hasStringForKey(jsonObject, "TimelineId")
                                map["TimelineName"] = utils.hasStringForKey(jsonObject, "TimelineName")
                                map["TimelineEndName"] = utils.hasStringForKey(jsonObject, "TimelineEndName")
                                map["TripExistStartPoint"] = utils.hasStringForKey(jsonObject, "TripExistStartPoint")
                                map["TripExistEndPoint"] = utils.hasStringForKey(jsonObject, "TripExistEndPoint")
                                map["StartFlag"] = utils.hasStringForKey(jsonObject, "StartFlag")
                                val warning = utils.hasJsonForKey(jsonObject, "Warning")
                                map["Warning"] = warning!!.toString()
                                // Rows from this first page always record zero intermediate
                                // points, and the array is not read. Only GetMoreTripsTask fills
                                // the numbered point keys.
                                map["TripIntermediatePoints"] = "0"
                                tripslist.add(map)
                                i++
                                map = HashMap()
                            }
                        }
                        // Returns true even when Trips is empty or missing. onPostExecute then
                        // checks the list size to choose between the list and the empty alert.
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mProgressHUD.dialogcancel()
                utils.Logcats("response", "response of trip: $e")
            }

            return false
        }

        override fun onPostExecute(result: Boolean?) {


            try {
                mProgressHUD.dialogcancel()

                // The list and header appear only when the request succeeded and at least one trip
                // was parsed. Otherwise the empty alert replaces the list.
                if (result!! && tripslist.size > 0) {

                    txt_empty_alert.visibility = View.GONE
                    list_trips!!.visibility = View.VISIBLE

                    // The header is inflated without a parent, and one is added on each successful
                    // load of this activity instance.
                    val view = layoutInflater.inflate(R.layout.item_trip_header, null)

                    val txt_headertrips_title = view.findViewById<TextView>(R.id.txt_headertrips_title)
                    txt_headertrips_title.visibility = View.INVISIBLE
                    val txt_headertrips_date = view.findViewById<TextView>(R.id.txt_headertrips_date)
                    val txt_headertrips_date1 = view.findViewById<TextView>(R.id.txt_headertrips_date1)
                    txt_headertrips_date.visibility = View.GONE
                    txt_headertrips_date1.visibility = View.GONE
                    val img_headertrips_logo = view.findViewById<ImageView>(R.id.img_headertrips_logo)
                    val vw_hdr_row = view.findViewById<View>(R.id.vw_hdr_row)
                    utils.Logcats("response", "response of trip:1023")
                    try {
                        ParkingFlag = parking.getString("ParkingFlag")
                        // A FAMILY device category takes precedence over the parked and driving
                        // states. This branch leaves the title and date views hidden, as set
                        // above, while still giving them text and colours.
                        if (settings!!.getString(utils.DEVICECATEGORY, "CAR") == "FAMILY") {
                            txt_headertrips_title.text = settings!!.getString(utils.CARNAME, "CAR")
                            txt_headertrips_date.text = "                    "
                            txt_headertrips_title.setTextColor(Color.parseColor("#00aeff"))
                            vw_hdr_row.setBackgroundColor(Color.parseColor("#00aeff"))
                            img_headertrips_logo.setBackgroundResource(R.drawable.trips_header_cirparking)
                            img_headertrips_logo.setImageResource(R.drawable.trips_header_parking)
                            utils.Logcats("response", "response of trip:1038")

                        } else if (ParkingFlag == "Y") {
                            txt_headertrips_title.text = resources.getString(R.string.str_Currently_Parked)
                            // The text after str_for comes from triputils.time applied to the
                            // server's current time and the parking DateTime.
                            txt_headertrips_date.text = resources.getString(R.string.str_for) + " " + triputils.time(servertime, parking.getString("DateTime"))
                            txt_headertrips_title.visibility = View.VISIBLE
                            txt_headertrips_date.visibility = View.VISIBLE
                            txt_headertrips_title.setTextColor(Color.parseColor("#00aeff"))
                            vw_hdr_row.setBackgroundColor(Color.parseColor("#00aeff"))


                            img_headertrips_logo.setBackgroundResource(R.drawable.trips_header_cirparking)
                            img_headertrips_logo.setImageResource(R.drawable.trips_header_parking)
                            utils.Logcats("response", "response of trip:1049")
                        } else {

                            img_headertrips_logo.setBackgroundResource(R.drawable.trips_header_cirdriving)
                            img_headertrips_logo.setImageResource(R.drawable.trips_header_drving)
                            vw_hdr_row.setBackgroundColor(Color.parseColor("#5ad410"))
                            txt_headertrips_title.setTextColor(Color.parseColor("#5ad410"))
                            txt_headertrips_title.text = resources.getString(R.string.str_Currently_Driving)
                            // The driving branch shows the server's DrivingQuotes text in the
                            // second date view instead of a duration.
                            txt_headertrips_date1.text = parking.getString("DrivingQuotes")
                            txt_headertrips_title.visibility = View.VISIBLE
                            txt_headertrips_date1.visibility = View.VISIBLE
                            utils.Logcats("response", "response of trip:1059")

                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        utils.Logcats("response", "response of trip:1064 " + e.message)
                    }

                    // The header is added before the adapter is set, so it is valid on platform
                    // versions that reject headers added afterwards. It is also the source of the
                    // one-row offset used throughout.
                    list_trips!!.addHeaderView(view)
                    utils.Logcats("response", "response of trip:1069")
                    list_trips!!.adapter = adap
                    mProgressHUD.dialogcancel()
                } else {
                    txt_empty_alert.visibility = View.VISIBLE
                    list_trips!!.visibility = View.GONE
                }
                // The dialog is dismissed on every path, including the empty case, so the user is
                // never left at the non-cancellable loader.
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }


    /**
     * Maps the time-of-day label from triputils.comparedate to a badge icon and a text colour.
     * With flag true, both the image and a circular background are set, for end dates. With flag
     * false, only the circle image is set. A label that matches no case leaves the views
     * unchanged.
     */
    private fun comparedate(value: String, img: ImageView, txt_view: TextView, flag: Boolean) {
        if (flag) {
            if (triputils.comparedate(value) === "Early Morning") {
                img.setImageResource(R.drawable.trips_date_earlymorning)
                img.setBackgroundResource(R.drawable.trips_date_cirearlymorning)
                txt_view.setTextColor(Color.parseColor("#ffd200"))
            } else if (triputils.comparedate(value) === "Morning") {
                img.setImageResource(R.drawable.trips_date_morning)
                img.setBackgroundResource(R.drawable.trips_date_cirmorning)
                txt_view.setTextColor(Color.parseColor("#ff9600"))
            } else if (triputils.comparedate(value) === "Noon") {
                img.setImageResource(R.drawable.trips_date_noon)
                img.setBackgroundResource(R.drawable.trips_date_cirnoon)
                txt_view.setTextColor(Color.parseColor("#ff6000"))
            } else if (triputils.comparedate(value) === "Evening") {
                img.setImageResource(R.drawable.trips_date_evening)
                img.setBackgroundResource(R.drawable.trips_date_cirevening)
                txt_view.setTextColor(Color.parseColor("#608ee1"))
            } else if (triputils.comparedate(value) === "Night") {
                img.setImageResource(R.drawable.trips_date_night)
                img.setBackgroundResource(R.drawable.trips_date_cirnight)
                txt_view.setTextColor(Color.parseColor("#6d64b8"))
            } else if (triputils.comparedate(value) === "Mid Night") {
                img.setImageResource(R.drawable.trips_date_midnight)
                img.setBackgroundResource(R.drawable.trips_date_cirmidnight)
                txt_view.setTextColor(Color.parseColor("#2f1f5e"))
            }
        } else {
            if (triputils.comparedate(value) === "Early Morning") {
                img.setImageResource(R.drawable.trips_date_cirearlymorning)
                txt_view.setTextColor(Color.parseColor("#ffd200"))
            } else if (triputils.comparedate(value) === "Morning") {
                txt_view.setTextColor(Color.parseColor("#ff9600"))
                img.setImageResource(R.drawable.trips_date_cirmorning)
            } else if (triputils.comparedate(value) === "Noon") {
                txt_view.setTextColor(Color.parseColor("#ff6000"))
                img.setImageResource(R.drawable.trips_date_cirnoon)
            } else if (triputils.comparedate(value) === "Evening") {
                txt_view.setTextColor(Color.parseColor("#608ee1"))
                img.setImageResource(R.drawable.trips_date_cirevening)
            } else if (triputils.comparedate(value) === "Night") {
                txt_view.setTextColor(Color.parseColor("#6d64b8"))
                img.setImageResource(R.drawable.trips_date_cirnight)
            } else if (triputils.comparedate(value) === "Mid Night") {
                txt_view.setTextColor(Color.parseColor("#2f1f5e"))
                img.setImageResource(R.drawable.trips_date_cirmidnight)
            }
        }
    }

    /**
     * Colours a row's top connector with the same period palette that comparedate uses for text. A
     * label that matches no case leaves the current background.
     */
    private fun setTopViewColor(value: String, top: View) {
        if (triputils.comparedate(value) === "Early Morning") {
            top.setBackgroundColor(Color.parseColor("#ffd200"))
        } else if (triputils.comparedate(value) === "Morning") {

            top.setBackgroundColor(Color.parseColor("#ff9600"))
        } else if (triputils.comparedate(value) === "Noon") {

            top.setBackgroundColor(Color.parseColor("#ff6000"))
        } else if (triputils.comparedate(value) === "Evening") {

            top.setBackgroundColor(Color.parseColor("#608ee1"))
        } else if (triputils.comparedate(value) === "Night") {

            top.setBackgroundColor(Color.parseColor("#6d64b8"))
        } else if (triputils.comparedate(value) === "Mid Night") {

            top.setBackgroundColor(Color.parseColor("#2f1f5e"))
        }
    }

    /**
     * Builds a two-colour vertical gradient for a row's middle connector. start comes from value,
     * the end time in the onScroll call, and is drawn at the top. end comes from value1, the start
     * time, and is drawn at the bottom. An unmatched label leaves that side at 0.
     */
    private fun comparedateforview(value1: String, value: String, view_common: View) {
        var start = 0
        var end = 0
        if (triputils.comparedate(value) === "Early Morning") {
            start = -11776
        } else if (triputils.comparedate(value) === "Morning") {

            start = -27136
        } else if (triputils.comparedate(value) === "Noon") {
            start = -40960
        } else if (triputils.comparedate(value) === "Evening") {
            start = -10449183
        } else if (triputils.comparedate(value) === "Night") {
            start = -9608008
        } else if (triputils.comparedate(value) === "Mid Night") {
            start = -13688994
        }

        if (triputils.comparedate(value1) === "Early Morning") {

            end = -11776
        } else if (triputils.comparedate(value1) === "Morning") {
            end = -27136
        } else if (triputils.comparedate(value1) === "Noon") {
            end = -40960
        } else if (triputils.comparedate(value1) === "Evening") {
            end = -10449183
        } else if (triputils.comparedate(value1) === "Night") {
            end = -9608008
        } else if (triputils.comparedate(value1) === "Mid Night") {
            end = -13688994
        }

        // The integers are passed as colour ints. Colours are listed top to bottom, matching
        // TOP_BOTTOM.
        val myGradDrawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(start, end))
        myGradDrawable.cornerRadius = 0f

        // A new drawable is made on each call, so every row's connector has its own background,
        // not a shared one.
        view_common.background = myGradDrawable

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from request 9 applies. Finishing and relaunching with the same intent
        // reruns onCreate, which rereads FILTER_STARTDATE and FILTER_ENDDATE and starts a fresh
        // TripsTask.
        if (resultCode == RESULT_OK) {
            if (requestCode == 9) {
                finish()
                startActivity(intent)
            }
        }
    }
}
