/*
 * Shows a paged list of driver schedule entries that are fetched from the server by POST and drawn
 * by Caradapter. onCreate reads the fleet, user and driver ids from shared preferences and starts
 * AlertTask, which loads page 1 into alertslist and attaches the adapter and a
 * FeaturedListScrollClass. As the user nears the end of the list, the scroll listener raises the
 * shared page counter and starts GetMoreAlertTask, which appends the next page. The next load is
 * allowed or blocked by the flags noMoreList and myloading. All three inner classes share page,
 * alertslist, adap, Listscrollclass and async_alerts with the activity.
 */
package com.torvenex.driver.dashboard

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.torvenex.driver.adapter.Caradapter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD

import org.json.JSONObject

/**
 * Each list row is a HashMap of strings keyed by the server's field names, with its date fields
 * already turned into display text, so Caradapter reads plain strings only.
 */
class CarList_Activity : AppCompatActivity() {

    internal var parent: FrameLayout? = null
    private val alertslist = ArrayList<HashMap<String, String>>()
    private var adap: Caradapter? = null
    /**
     * Set to this in onCreate and passed to Caradapter, so it must be set before AlertTask
     * finishes.
     */
    lateinit var instatnce: CarList_Activity
    /**
     * Holds whichever task was started last: AlertTask from onCreate, then each GetMoreAlertTask
     * started by the scroll listener. onDestroy cancels only this one.
     */
    private var async_alerts: AsyncTask<String, Void, Boolean>? = null
    private var helpDialog: Dialog? = null
    private var lst_alerts: ListView? = null
    private var noTxt: TextView? = null
    /**
     * Replaced with a fresh listener when a page load fails, so the listener starts again with its
     * initial flags.
     */
    internal var Listscrollclass: FeaturedListScrollClass? = null
    private lateinit var settings: SharedPreferences
    private lateinit var helpSettings: SharedPreferences
    /**
     * Read from preferences in onCreate and sent with every list request; a key that is missing
     * gives an empty string.
     */
    private var FleetId = ""
    private var UserToken = ""
    private var UserId = ""
    private var filterendate = ""
    private var filterstartdate = ""
    private var DriverId = ""
    /**
     * The page number sent with the next request. AlertTask resets it to 1, onScroll raises it
     * before each load, and a failed load lowers it again.
     */
    internal var page = 1
    /**
     * Set by GetMoreAlertTask when a page comes back shorter than LIST_LIMIT.
     */
    internal var noMoreList = false
    /**
     * Page size sent as "Limit", also used to tell whether the last page has been reached.
     */
    internal var LIST_LIMIT = 15

    private val utils = AmberUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The action bar's title is read before the bar is hidden and shown in the custom header
        // instead; the !! calls throw if the activity has no action bar or no title.
        val ab = supportActionBar
        val header = ab!!.title
        ab.hide()
        setContentView(R.layout.activity_mycarlist)
        val left_linear = findViewById<View>(R.id.left_linear) as LinearLayout
        val txt_header_title = findViewById<View>(R.id.txt_header_title) as TextView
        val right_linear = findViewById<View>(R.id.right_linear) as LinearLayout

        txt_header_title.text = header!!.toString()
        left_linear.visibility = View.VISIBLE
        right_linear.visibility = View.INVISIBLE

        val img_notification = findViewById<View>(R.id.img_notification) as ImageView

        left_linear.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                this@CarList_Activity.onBackPressed()
            }
        })

        // The getDrawable overload that takes a theme exists only from API 21, so older devices
        // use the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img_notification.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.theme))
        } else {
            img_notification.setImageDrawable(resources.getDrawable(R.drawable.back))
        }
        instatnce = this

        initparams()
        Listscrollclass = FeaturedListScrollClass()
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        // The help overlay is shown only while the help flag is unset, and the flag is saved at
        // once, so it appears only on the first visit, even if the user never taps it.
        if (!helpSettings.getBoolean(utils.helpflag_fuel, false)) {
            helpDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
            val dialogView = layoutInflater.inflate(R.layout.helpscreen1, null)
            helpDialog!!.setContentView(dialogView)
            helpDialog!!.setCancelable(true)
            helpDialog!!.show()
            helpSettings.edit().putBoolean(utils.helpflag_fuel, true).commit()

            val rlt_helpscreen = dialogView.findViewById<View>(R.id.rlt_help1) as RelativeLayout
            val img_help = dialogView.findViewById<View>(R.id.img_banner) as ImageView
            img_help.setBackgroundResource(R.drawable.helpscreen_fuellog)
            img_help.setOnClickListener { helpDialog!!.dismiss() }

            rlt_helpscreen.setOnClickListener { helpDialog!!.dismiss() }
        }
        // These ids must be loaded before AlertTask starts, because doInBackground reads the
        // fields directly.
        FleetId = settings.getString(utils.FLEETID, "").toString()
        UserToken = settings.getString(utils.USERTOKEN, "").toString()
        UserId = settings.getString(utils.UserID, "").toString()
        DriverId = settings.getString(utils.DRIVERID, "").toString()

        // Clears the saved filter and its date range, so every visit starts with no filter.
        val editor = settings.edit()
        editor.putString(utils.FILTER, "")
        editor.putString(utils.FILTER_ENDDATE, "")
        editor.putString(utils.FILTER_STARTDATE, "")
        editor.commit()

        // With no connection the list is never requested, and the ListView stays empty until the
        // activity is opened again.
        if (!utils.isDataConnected(applicationContext)) {
            utils.InternetAlert(this)
        } else {
            async_alerts = AlertTask().execute("")
        }

    }

    /**
     * Only request code 200 with RESULT_OK is handled: it copies the filter dates that another
     * screen saved in preferences into the fields.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {

            filterendate = settings.getString(utils.FILTER_ENDDATE, "").toString()
            filterstartdate = settings.getString(utils.FILTER_STARTDATE, "").toString()

        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout; the "no
     * data" text starts hidden.
     */
    private fun initparams() {
        lst_alerts = findViewById<View>(R.id.lst_trips) as ListView
        parent = findViewById<View>(R.id.llt_parent_safety) as FrameLayout
        noTxt = findViewById<View>(R.id.noTxt) as TextView
        noTxt!!.visibility = View.GONE
    }



    /**
     * Loads the first page and builds the adapter. A progress HUD blocks the screen while it runs.
     */
    inner class AlertTask : AsyncTask<String, Void, Boolean>() {

        internal var context: Context? = null
        internal var response: String? = null
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        /**
         * Built when the task object is created, on the thread that calls execute, and dismissed
         * in onPostExecute whatever the result.
         */
        val mProgressHUD = ProgressHUD(this@CarList_Activity)

        override fun onPreExecute() {

            mProgressHUD.show(this@CarList_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        /**
         * Returns true when the server answers with success "Y", even when there are no items. It
         * returns false on a null response, any other success value or any exception, including a
         * date string that has no comma.
         */
        override fun doInBackground(vararg urls: String): Boolean? {
            // Clearing here and setting page to 1 makes this task a full reload rather than an
            // append.
            alertslist.clear()
            page = 1
            utils.Logcats("tag error", "exception response:184")
            try {
                keys.add("FleetId")
                values.add(FleetId)
                keys.add("UserId")
                values.add(UserId)
                keys.add("Id")
                values.add(UserId)
                keys.add("DriverId")
                values.add(DriverId)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                utils.Logcats("tag error", "exception response:204")
                val postDataClass = PostDataHelper(keys, values, applicationContext)
                val response = postDataClass.postDataNew(utils.DRIVER_SHEDULE_LIST.trim { it <= ' ' })
                utils.Logcats("response", "carllist api response received:" + (response != null))
                utils.Logcats("tag error", "exception response:208")

                // A null response skips parsing and falls through to the final return false.
                if (response != null) {
                    val json = JSONObject(response)
                    if (utils.hasStringForKey(json, "success") == "Y") {
                        val jarr = utils.hasArrayForKey(json, "Items")
                        var map = HashMap<String, String>()
                        if (jarr != null) {
                            val jsize = jarr.length()
                            // Fields missing from an item are read through hasStringForKey, so
                            // each map gets every key.
                            for (i in 0 until jsize) {
                                val job = jarr.getJSONObject(i)
                                map["FleetId"] = utils.hasStringForKey(job, "FleetId")

                                val endtime = utils.hasStringForKey(job, "EndTime")
                                // An empty EndTime marks an entry that has not finished, shown
                                // with the fixed text "In progress".
                                if (endtime == "") {
                                    map["EndTime"] = "In progress"

                                } else {
                                    utils.Logcats("response", "car list activity adapter before convertor:" + endtime)
                                    // The time zone comes from the top level of the response, not
                                    // from the item, so every row in a page uses the same
                                    // ServerTz.
                                    val endtime1 = utils.getDate(utils.hasStringForKey(json, "ServerTz"), utils.hasStringForKey(job, "EndTime"))
                                    utils.Logcats("response",
                                            "car list activity adapter after serverTz:" + endtime1)
                                    val endfulldate = utils.convertion_date_MMM(endtime1)
                                    utils.Logcats("response", "car list activity adapter convertion of date mmm:"
                                            + endfulldate)

                                    // The formatted date is split at its commas and its first two
                                    // parts are joined with a line break. For example, "x,y,"
                                    // gives ["x","y"] after dropLastWhile removes the trailing
                                    // empty part, which becomes "x\ny". A value with no comma
                                    // leaves one part, so items[1] throws and the catch below
                                    // makes the task return false.
                                    val items = endfulldate.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    map["EndTime"] = items[0] + "\n" + items[1]
                                    utils.Logcats("response",
                                            "car list activity adapter convertion of end time after split:"
                                                    + map["EndTime"])
                                }

                                utils.Logcats("tag error", "exception response:248")

                                val starttime = utils.getDate(utils.hasStringForKey(json, "ServerTz"),
                                        utils.hasStringForKey(job, "StartTime"))
                                val startfulldate = utils.convertion_date_MMM(starttime)

                                val items1 = startfulldate.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                map["StartTime"] = items1[0] + "\n" + items1[1]

                                val cdate = utils.getDate(utils.hasStringForKey(json, "ServerTz"),
                                        utils.hasStringForKey(job, "CreatedDate"))

                                map["CreatedDate"] = cdate

                                map["UserType"] = utils.hasStringForKey(job, "UserType")

                                map["DriverId"] = utils.hasStringForKey(job, "DriverId")
                                map["AmberAuthToken"] = utils.hasStringForKey(job, "AmberAuthToken")
                                map["DriverName"] = utils.hasStringForKey(job, "DriverName")
                                map["Scheduledby"] = utils.hasStringForKey(job, "Scheduledby")
                                map["CarName"] = utils.hasStringForKey(job, "CarName")
                                map["CarImage"] = utils.hasStringForKey(job, "CarImage")
                                map["DriverPhoto"] = utils.hasStringForKey(job, "DriverPhoto")
                                map["DriverMappingId"] = utils.hasStringForKey(job, "DriverMappingId")
                                map["DriverAssignedFlag"] = utils.hasStringForKey(job, "DriverAssignedFlag")
                                map["SheduledFlag"] = utils.hasStringForKey(job, "SheduledFlag")
                                map["UserId"] = utils.hasStringForKey(job, "UserId")

                                alertslist.add(map)
                                // A new map is made for the next item, because the one just added
                                // is still referenced by alertslist.
                                map = HashMap()
                            }
                        }
                        return true

                    } else {
                        return false
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
                utils.Logcats("tag error", "exception response:" + e.toString() + "\n" + e.message)
            }

            return false
        }

        /**
         * On success the list is shown even if it is empty; the "no data" text appears only when
         * the task returned false.
         */
        override fun onPostExecute(result: Boolean?) {

            try {
                mProgressHUD.dialogcancel()
                // If result were null, the !! would throw here and be caught below, leaving the
                // HUD dismissed and the views as they were.
                if (result!!) {
                    lst_alerts!!.visibility = View.VISIBLE
                    noTxt!!.visibility = View.GONE
                    // A new adapter is built over the shared alertslist, which GetMoreAlertTask
                    // later extends before calling notifyDataSetChanged.
                    adap = Caradapter(applicationContext, alertslist, instatnce, settings)
                    lst_alerts!!.adapter = adap
                    // The scroll listener is attached only after the first page loads, so no
                    // further page can be requested before the adapter exists.
                    lst_alerts!!.setOnScrollListener(Listscrollclass)
                } else {
                    lst_alerts!!.visibility = View.GONE
                    noTxt!!.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Cancel is requested only while the task is RUNNING. A task that is still pending, or the HUD
     * it shows, is left as it is.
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
     * Fetches the page given by the current page value. Its rows collect in a list of their own,
     * so alertslist is changed only on the main thread.
     */
    inner class GetMoreAlertTask : AsyncTask<String, Void, Boolean>() {

        internal var response: String? = null
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        internal var context: Context? = null
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        override fun onPreExecute() {

        }

        /**
         * Uses the same request and row mapping as AlertTask. Unlike AlertTask, a null response
         * and any exception also return false here, and noMoreList is set only on success.
         */
        override fun doInBackground(vararg id: String): Boolean? {
            try {

                keys.add("FleetId")
                values.add(FleetId)
                keys.add("UserId")
                values.add(UserId)
                keys.add("Id")
                values.add(UserId)
                keys.add("DriverId")
                values.add(DriverId)
                keys.add("Page")
                // onScroll has already raised page before starting this task, so the first extra
                // request sends 2.
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                val postDataClass = PostDataHelper(keys, values, applicationContext)
                val response = postDataClass.postDataNew(utils.DRIVER_SHEDULE_LIST.trim { it <= ' ' })

                if (response != null) {
                    utils.Logcats("response", "carllist more api response received")
                    val json = JSONObject(response)
                    if (utils.hasStringForKey(json, "success") == "Y") {
                        val jarr = utils.hasArrayForKey(json, "Items")
                        var map = HashMap<String, String>()
                        if (jarr != null) {
                            val jsize = jarr.length()
                            for (i in 0 until jsize) {
                                val job = jarr.getJSONObject(i)
                                map["FleetId"] = utils.hasStringForKey(job, "FleetId")

                                val endtime = utils.hasStringForKey(job, "EndTime")
                                if (endtime == "") {
                                    map["EndTime"] = "In progress"
                                } else {
                                    val endtime1=utils.getDate(utils.hasStringForKey(json, "ServerTz"),utils.hasStringForKey(job, "EndTime"))
                                    val endfulldate = utils.convertion_date_MMM(endtime1)
                                    val items = endfulldate.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    map["EndTime"] = items[0] + "\n" + items[1]
                                }

                                val starttime1=utils.getDate(utils.hasStringForKey(json, "ServerTz"),utils.hasStringForKey(job, "StartTime"))
                                val startfulldate = utils.convertion_date_MMM(starttime1)
                                val items1 = startfulldate.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                map["StartTime"] = items1[0] + "\n" + items1[1]

                                val createddate=utils.getDate(utils.hasStringForKey(json, "ServerTz"),utils.hasStringForKey(job, "CreatedDate"))

                                map["CreatedDate"] = createddate
                                map["UserType"] = utils.hasStringForKey(job, "UserType")
                                map["DriverId"] = utils.hasStringForKey(job, "DriverId")
                                map["AmberAuthToken"] = utils.hasStringForKey(job, "AmberAuthToken")
                                map["DriverName"] = utils.hasStringForKey(job, "DriverName")
                                map["Scheduledby"] = utils.hasStringForKey(job, "Scheduledby")
                                map["CarName"] = utils.hasStringForKey(job, "CarName")
                                map["CarImage"] = utils.hasStringForKey(job, "CarImage")
                                map["DriverPhoto"] = utils.hasStringForKey(job, "DriverPhoto")
                                map["DriverMappingId"] = utils.hasStringForKey(job, "DriverMappingId")
                                map["DriverAssignedFlag"] = utils.hasStringForKey(job, "DriverAssignedFlag")
                                map["SheduledFlag"] = utils.hasStringForKey(job, "SheduledFlag")
                                map["UserId"] = utils.hasStringForKey(job, "UserId")
                                more.add(map)
                                map = HashMap()
                            }
                        }

                        // A short page means the server has no further items. Example: 7 returned
                        // gives 7 < LIST_LIMIT, so noMoreList becomes true.
                        if (more.size < LIST_LIMIT) {
                            noMoreList = true
                        } else {
                            noMoreList = false
                        }

                        return true
                    } else {
                        return false
                    }

                } else {
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false

            }
        }

        /**
         * On success the new rows are appended. myloading is then set to true when no more pages
         * remain, which stops further loads, or to false to allow the next one.
         */
        override fun onPostExecute(result: Boolean?) {
            try {
                if (result!!) {
                    // The adapter still points at alertslist, so adding to it and notifying is
                    // enough to show the new rows.
                    alertslist.addAll(more)
                    adap!!.notifyDataSetChanged()
                    // The null check covers a listener that may have been swapped out; the else
                    // branch below uses !! without one.
                    if (noMoreList) {
                        if (Listscrollclass != null) {
                            Listscrollclass!!.myloading = true
                        }
                        adap!!.notifyDataSetChanged()
                    } else {
                        adap!!.notifyDataSetChanged()
                        Listscrollclass!!.myloading = false
                    }
                } else {
                    // A failed page is asked for again on the user's next scroll, as the first was.
                    page--
                    Listscrollclass = FeaturedListScrollClass()
                    lst_alerts!!.setOnScrollListener(Listscrollclass)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Starts a load when the list is scrolled to within one item of the end and no load is in
     * progress. myloading true means that loads are blocked.
     */
    inner class FeaturedListScrollClass : AbsListView.OnScrollListener {

        /**
         * Counts the loads this listener has started. While it is 0, the scroll state alone
         * decides myloading; after the first load, only GetMoreAlertTask clears myloading.
         */
        private var mystopOverLoading = 0
        private val myvisibleThreshold: Int
        /**
         * Starts as true, so nothing loads until the user actually scrolls.
         */
        internal var myloading: Boolean = false

        init {
            this.myvisibleThreshold = 1
            this.myloading = true

        }

        /**
         * Before the first load, loads are allowed only while the list is moving, by touch or by
         * fling, and blocked when it is idle, so simply attaching the listener does not start a
         * load.
         */
        override fun onScrollStateChanged(view: AbsListView, scrollstate: Int) {

            if (this.mystopOverLoading == 0) {
                if (scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    this.myloading = true
                } else {
                    this.myloading = false
                }
            }
        }

        /**
         * onScroll runs with totalItemCount 0 before rows are added, so loads are skipped until
         * the list has rows.
         */
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int,
                              totalItemCount: Int) {
            if (totalItemCount > 0) {
                // Worked example: with 15 rows, 8 visible and threshold 1, a first visible index
                // of 6 gives 7 <= 7, so a load starts, while an index of 5 gives 7 <= 6, so it
                // does not.
                if (!this.myloading
                        && totalItemCount - visibleItemCount <= firstVisibleItem + this.myvisibleThreshold) {
                    // Raising the counter here stops onScrollStateChanged from clearing myloading
                    // during the load that is now starting.
                    this.mystopOverLoading++
                    page = page + 1
                    // myloading is set to true at once, so further onScroll calls during this
                    // fetch start no second request for the same page.
                    async_alerts = GetMoreAlertTask().execute("")
                    this.myloading = true
                }
            }
        }
    }

}
