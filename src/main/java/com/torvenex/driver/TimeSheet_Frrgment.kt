/*
 * Shows a driver's time sheet as a grid of trip rows fetched page by page from the time sheet
 * endpoint. onCreateView inflates the layout, binds the grid to an adapter over alertslist, shows
 * a one-time help overlay, reads the fleet, vehicle, driver and token values from shared
 * preferences and takes optional start and end dates from the fragment arguments. Each onResume
 * runs AlertTask, which fetches page 1 and replaces the list, then attaches a fresh
 * FeaturedListScrollClass. Scrolling near the end of the grid makes that listener raise page and
 * run GetMoreAlertTask, which appends rows. The page counter, alertslist, noMoreList and the
 * listener's myloading flag are shared across these steps and keep one page request running at a
 * time.
 */
package com.torvenex.driver

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.torvenex.driver.adapter.Sheetadapter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.MyTextView
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import org.json.JSONObject

class TimeSheet_Frrgment : Fragment() {
    private var FleetId: String? = null
    private var VinNumber: String? = null
    private var DriverId: String? = null
    private var UserToken: String? = null
    private var settings: SharedPreferences? = null
    private var helpSettings: SharedPreferences? = null
    /**
     * Backing list for the grid, and the same instance the adapter holds, so any change here only
     * shows after notifyDataSetChanged; it is changed only from onPreExecute and onPostExecute.
     */
    private val alertslist = ArrayList<HashMap<String, String>>()
    private var gridview: GridView? = null
    private var noTxt: MyTextView? = null
    private var adap: Sheetadapter? = null
    private var nametxt: TextView? = null
    private var licensetxt: TextView? = null
    /**
     * Page number sent with each request; AlertTask resets it to 1 and the scroll listener adds 1
     * before each GetMoreAlertTask.
     */
    internal var page = 1
    /**
     * Page size sent as Limit, and also the threshold GetMoreAlertTask uses to decide whether
     * another page exists.
     */
    internal var LIST_LIMIT = 15
    private var l1: LinearLayout? = null
    /**
     * Date part of the filter range, or empty for no filter; the request builders dereference
     * these with !!, so they must not be null when a task runs.
     */
    private var filterstartdate: String? = ""
    private var filterendate: String? = ""
    internal lateinit var parent: LinearLayout
    internal lateinit var Listscrollclass: FeaturedListScrollClass
    /**
     * Set by GetMoreAlertTask when a page comes back short; its onPostExecute then keeps the
     * scroll listener blocked.
     */
    internal var noMoreList: Boolean = false
    private var mView: View? = null
    private var async_alerts: AsyncTask<String, Void, Boolean>? = null
    private var helpDialog: Dialog? = null
    private val CALENDAR_FLAG = -1
    private val START_FLAG = 2
    private val END_FLAG = 6
    internal var now: Calendar? = Calendar.getInstance()
    private val utils = AmberUtils()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mView must be set before initparams, which looks up every view through it with !!.
        mView = inflater.inflate(R.layout.activity_timesheet, container, false)
        initparams()
        Listscrollclass = FeaturedListScrollClass()
        settings = activity!!.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = activity!!.getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        // Show the help overlay only the first time the time sheet is opened
        if (!helpSettings!!.getBoolean(utils.helpflag_timesheet, false)) {
            helpDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            val dialogView = inflater.inflate(R.layout.helpscreen1, null)
            helpDialog!!.setContentView(dialogView)
            helpDialog!!.setCancelable(true)
            helpDialog!!.show()
            // The flag is written as soon as the overlay is shown, so it does not come back even
            // if the fragment is closed without dismissing it; commit writes synchronously.
            helpSettings!!.edit().putBoolean(utils.helpflag_timesheet, true).commit()
            val layout = dialogView.findViewById<View>(R.id.rlt_help1) as RelativeLayout
            val banner = dialogView.findViewById<View>(R.id.img_banner) as ImageView
            banner.setBackgroundResource(R.drawable.helpscreen_timesheet)
            banner.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    helpDialog!!.dismiss()
                }

            })
            layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    helpDialog!!.dismiss()
                }


            })
        }
        // Missing values default to empty strings, which are still sent as request fields.
        FleetId = settings!!.getString(utils.FLEETID, "")
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        VinNumber = settings!!.getString(utils.VINNUMBER, "")
        DriverId = settings!!.getString(utils.DRIVERID, "")

        val bundle = arguments
        if (bundle != null) {
            filterstartdate = bundle!!.getString("StartDate")
            filterendate = bundle!!.getString("EndDate")
            utils.Logcats("taG", "filter datte:" + filterstartdate + ", " + filterendate)
            // A missing StartDate clears both dates, so a range is only ever sent with a start
            // date present.
            if (filterstartdate == null) {
                filterstartdate = ""
                filterendate = ""
            }
        }
        // Clears the stored filter values in the shared preferences each time the view is created;
        // the range used here comes only from the arguments.
        val editor = settings!!.edit()
        editor.putString(utils.FILTER, "")
        editor.putString(utils.FILTER_ENDDATE, "")
        editor.putString(utils.FILTER_STARTDATE, "")
        editor.commit()
        return mView
    }

    /**
     * Runs on every resume, so returning to the fragment always reloads from page 1 and throws
     * away any pages already appended.
     */
    override fun onResume() {
        super.onResume()
        // The arguments are read again here because onResume, not onCreateView, is what starts the
        // load.
        val bundle = arguments
        if (bundle != null) {
            filterstartdate = bundle!!.getString("StartDate")
            filterendate = bundle!!.getString("EndDate")
            utils.Logcats("taG", "152 filter datte:" + filterstartdate + ", " + filterendate)
            if (filterstartdate == null) {
                filterstartdate = ""
                filterendate = ""
            }
        }
        utils.Logcats("taG", "resume filter datte:" + filterstartdate + ", " + filterendate)
        if (utils.isDataConnected(activity!!)) {
            async_alerts = AlertTask().execute("")

        } else {
            utils.InternetAlert(context!!)
        }
    }

    private fun initparams() {
        // Binds the views from mView and attaches the adapter before any data exists, so the first
        // load only has to fill alertslist and notify.
        l1 = mView!!.findViewById<View>(R.id.l1) as LinearLayout
        nametxt = mView!!.findViewById<View>(R.id.txt_name) as TextView
        licensetxt = mView!!.findViewById<View>(R.id.txt_license) as TextView
        gridview = mView!!.findViewById<View>(R.id.gridview) as GridView
        adap = Sheetadapter(activity!!, alertslist)
        gridview!!.setAdapter(adap)
        noTxt = mView!!.findViewById<View>(R.id.noTxt) as MyTextView
        noTxt!!.setVisibility(View.GONE)
        // Item taps are taken but do nothing.
        gridview!!.setOnItemClickListener { _, _, _, _ -> }
        parent = mView!!.findViewById<View>(R.id.llt_parent_safety) as LinearLayout
    }

    inner class AlertTask : AsyncTask<String, Void, Boolean>() {

        internal var response: String? = null
        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        internal var context: Context? = null

        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        // The rows read, put in the list on the main thread in onPostExecute.
        private val rows = ArrayList<HashMap<String, String>>()

        /**
         * Modal spinner kept up while page 1 loads; cancelling is turned off so the user cannot
         * dismiss it before the result arrives.
         */
        private val mProgressHUD: ProgressHUD

        init {
            mProgressHUD = ProgressHUD(activity!!.applicationContext)
        }


        protected override fun onPreExecute() {
            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
            // Empties the grid at once so rows from an earlier load are not shown under the
            // spinner.
            if (alertslist.size != 0) {
                alertslist.clear()
                adap!!.notifyDataSetChanged()
            }
        }

        override fun doInBackground(vararg params: String): Boolean? {
            // A full reload always starts again at the first page, whatever the scroll listener
            // had reached.
            page = 1
            try {
                utils.Logcats("taG", "filter datte:" + filterstartdate + ", " + filterendate)
                // Keys and values are added in pairs, so the value at each index belongs to the
                // key at the same index.
                keys.add("FleetId")
                values.add("" + FleetId)
                keys.add("Vin")
                values.add("" + VinNumber)
                keys.add("UserToken")
                values.add("" + UserToken)
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                keys.add("CustomStartDate")
                // A chosen start date is widened to the start of that day and the end date, below,
                // to its last second, so both days are covered in full; an empty date is sent as
                // empty.
                if (filterstartdate!!.length != 0) {
                    values.add(filterstartdate + " 00:00:00")
                } else {
                    values.add("" + filterstartdate)
                }
                keys.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    values.add(filterendate + " 23:59:59")
                } else {
                    values.add("" + filterendate)
                }


                val postDataHelper = PostDataHelper(keys, values, activity!!)

                val response = postDataHelper.postDataNew(utils.TIMESHEET_LIST.trim { it <= ' ' })
                // A null response, a success value other than Y, or any exception makes the task
                // return false; onPostExecute then shows the empty state, because rows stays
                // empty.
                if (response != null) {
                    utils.Logcats("response", response)
                    val json = JSONObject(response)
                    if (utils.hasStringForKey(json, "success") == "Y") {

                        // A success reply with no Items array still returns true, with no rows.
                        val list = utils.hasArrayForKey(json, "Items")

                        if (list != null) {


                            // One map per row; a new one is made after each add, so the rows do
                            // not share a single map instance.
                            var hashMap = HashMap<String, String>()

                            for (i in 0 until list.length()) {
                                val jsonObject = list.getJSONObject(i)
                                hashMap["DriverId"] = utils.hasStringForKey(jsonObject, "DriverId")
                                val rawEndTime = utils.hasStringForKey(jsonObject, "EndTime")
                                val endtime: String
                                // An empty EndTime means the trip has not ended: the row shows In
                                // progress and endtime stays empty for the TripComplete check
                                // below.
                                if (rawEndTime == "") {
                                    hashMap["EndTime"] = "In progress"
                                    endtime = ""
                                } else {
                                    // endtime keeps the ServerTz-converted value for Comparedate,
                                    // while the row shows that value passed through
                                    // convertion_date_MMM.
                                    endtime = utils.getDate(
                                        utils.hasStringForKey(json, "ServerTz"),
                                        utils.hasStringForKey(jsonObject, "EndTime")
                                    )
                                    val checkdate = utils.getDate(
                                        utils.hasStringForKey(json, "ServerTz"),
                                        rawEndTime
                                    )
                                    val convertdate = utils.convertion_date_MMM(checkdate)
                                    hashMap["EndTime"] = convertdate

                                }
                                // StartTime is converted with the reply's ServerTz but not
                                // reformatted, unlike EndTime.
                                hashMap["StartTime"] = utils.getDate(
                                    utils.hasStringForKey(json, "ServerTz"),
                                    utils.hasStringForKey(jsonObject, "StartTime")
                                )
                                hashMap["DriverMappingId"] = utils.hasStringForKey(jsonObject, "DriverMappingId")
                                val drivername = utils.hasStringForKey(jsonObject, "DriverName")
                                val license = utils.hasStringForKey(jsonObject, "LicenseNo")
                                hashMap["DriverName"] = drivername
                                hashMap["Photo"] = utils.hasStringForKey(jsonObject, "Photo")
                                hashMap["LicenseNo"] = license
                                hashMap["AmberAuthToken"] = utils.hasStringForKey(jsonObject, "AmberAuthToken")
                                hashMap["CarName"] = utils.hasStringForKey(jsonObject, "CarName")
                                hashMap["CarPlateNo"] = utils.hasStringForKey(jsonObject, "CarPlateNo")
                                hashMap["BrandImage"] = utils.hasStringForKey(jsonObject, "BrandImage")

                                // TripComplete is 1 when the trip has no end time or when
                                // Comparedate accepts the converted end time, and 0 otherwise.
                                if (endtime.equals("")) {
                                    hashMap["TripComplete"] = "1"
                                } else {
                                    if (utils.Comparedate(endtime)) {
                                        hashMap["TripComplete"] = "1"
                                    } else {
                                        hashMap["TripComplete"] = "0"
                                    }
                                }
                                rows.add(hashMap)

                                hashMap = HashMap()
                            }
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


        override fun onPostExecute(result: Boolean?) {
            try {
                mProgressHUD.dialogcancel()
                // Clears again on the main thread before the copy, so the grid holds only this
                // load's rows.
                alertslist.clear()
                alertslist.addAll(rows)

                // No rows, whether from an empty reply or a failed request, hides the header and
                // the grid and shows the empty-state text.
                if (alertslist.size == 0) {
                    l1!!.setVisibility(View.GONE)
                    gridview!!.setVisibility(View.GONE)
                    noTxt!!.setVisibility(View.VISIBLE)
                } else {
                    l1!!.setVisibility(View.VISIBLE)
                    // The header shows the driver name and licence from the first row only.
                    nametxt!!.setText(alertslist.get(0).get("DriverName"))
                    licensetxt!!.setText(alertslist.get(0).get("LicenseNo"))

                    gridview!!.setVisibility(View.VISIBLE)
                    noTxt!!.setVisibility(View.GONE)
                }


                if (adap != null) {
                    adap!!.notifyDataSetChanged()

                } else {

                    gridview!!.setAdapter(adap)

                }
                // The scroll listener is attached only after the first page has loaded, so paging
                // cannot start earlier. A fresh one, so paging starts over after a reload.
                Listscrollclass = FeaturedListScrollClass()
                gridview!!.setOnScrollListener(Listscrollclass)


            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Fetches the page the scroll listener has just set, with the same fields and filter as
     * AlertTask, and appends the result rather than replacing it.
     */
    inner class GetMoreAlertTask : AsyncTask<String, Void, Boolean>() {


        internal var response: String? = null
        internal var enginestatus: String? = null
        internal var enginecount: String? = null

        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        /**
         * No spinner for later pages; the grid stays usable while they load.
         */
        protected override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {

                keys.add("FleetId")
                values.add("" + FleetId)
                keys.add("Vin")
                values.add("" + VinNumber)
                keys.add("UserToken")
                values.add("" + UserToken)
                keys.add("Page")
                // page has already been raised by the scroll listener before this task starts.
                values.add(page.toString())
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                keys.add("CustomStartDate")
                if (filterstartdate!!.length != 0) {
                    values.add(filterstartdate + " 00:00:00")
                } else {
                    values.add("" + filterstartdate)
                }
                keys.add("CustomEndDate")
                if (filterendate!!.length != 0) {
                    values.add(filterendate + " 23:59:59")
                } else {
                    values.add("" + filterendate)
                }
                val postDataHelper = PostDataHelper(keys, values, activity!!)
                val response = postDataHelper.postDataNew(utils.TIMESHEET_LIST.trim { it <= ' ' })
                if (response != null) {

                    utils.Logcats("response", response)
                    val json = JSONObject(response)
                    if (utils.hasStringForKey(json, "success") == "Y") {

                        val list1 = utils.hasArrayForKey(json, "Items")

                        if (list1 != null) {
                            var hashMap = HashMap<String, String>()
                            for (i in 0 until list1.length()) {
                                val jsonObject = list1.getJSONObject(i)
                                hashMap["DriverId"] = utils.hasStringForKey(jsonObject, "DriverId")
                                val rawEndTime = utils.hasStringForKey(jsonObject, "EndTime")
                                val endtime: String
                                if (rawEndTime == "") {
                                    hashMap["EndTime"] = "In progress"
                                    endtime = ""
                                } else {
                                    endtime = utils.getDate(
                                        utils.hasStringForKey(json, "ServerTz"),
                                        utils.hasStringForKey(jsonObject, "EndTime")
                                    )
                                    val checkdate = utils.getDate(
                                        utils.hasStringForKey(json, "ServerTz"),
                                        rawEndTime
                                    )
                                    val convertdate = utils.convertion_date_MMM(checkdate)
                                    hashMap["EndTime"] = convertdate

                                }
                                hashMap["StartTime"] = utils.getDate(
                                    utils.hasStringForKey(json, "ServerTz"),
                                    utils.hasStringForKey(jsonObject, "StartTime")
                                )
                                hashMap["DriverMappingId"] = utils.hasStringForKey(jsonObject, "DriverMappingId")
                                hashMap["DriverName"] = utils.hasStringForKey(jsonObject, "DriverName")
                                hashMap["Photo"] = utils.hasStringForKey(jsonObject, "Photo")
                                hashMap["LicenseNo"] = utils.hasStringForKey(jsonObject, "LicenseNo")
                                hashMap["AmberAuthToken"] = utils.hasStringForKey(jsonObject, "AmberAuthToken")
                                hashMap["CarName"] = utils.hasStringForKey(jsonObject, "CarName")
                                hashMap["CarPlateNo"] = utils.hasStringForKey(jsonObject, "CarPlateNo")
                                hashMap["BrandImage"] = utils.hasStringForKey(jsonObject, "BrandImage")


                                if (endtime.equals("")) {
                                    hashMap["TripComplete"] = "1"
                                } else {
                                    if (utils.Comparedate(endtime)) {
                                        hashMap["TripComplete"] = "1"
                                    } else {
                                        hashMap["TripComplete"] = "0"
                                    }
                                }
                                more.add(hashMap)
                                hashMap = HashMap()
                            }
                        }
                        // Fewer items than a full page means the last page was reached
                        if (more.size < LIST_LIMIT) {
                            // For example, with LIST_LIMIT 15 a page of 9 rows sets this flag,
                            // while a full page of 15 clears it, even if no further rows exist.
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


        override fun onPostExecute(result: Boolean?) {
            try {
                // On failure nothing is appended and myloading is left true, so this listener
                // requests no more pages until the next reload attaches a new one.
                if (result!!) {
                    alertslist.addAll(more)
                    adap!!.notifyDataSetChanged()
                    if (noMoreList) {
                        // Keeping myloading true after a short page stops onScroll from asking for
                        // any more pages.
                        Listscrollclass.myloading = true
                        adap!!.notifyDataSetChanged()
                    } else {
                        adap!!.notifyDataSetChanged()
                        // Only here, after a full page, is loading turned back on for the next
                        // page.
                        Listscrollclass.myloading = false

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


    }

    internal inner class FeaturedListScrollClass : AbsListView.OnScrollListener {

        /**
         * Starts true, so the onScroll calls made while the grid is first laid out cannot start a
         * load before the user scrolls.
         */
        internal var myloading = true
        private val myvisibleThreshold = 1
        /**
         * Counts page requests made by this listener; while it is 0, scroll state changes turn
         * loading on and off.
         */
        private var mystopOverLoading = 0

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            // Before the first page request, loading is allowed only while the grid is moving.
            // After that, scroll states are ignored, and only GetMoreAlertTask's result turns
            // loading back on.
            if (mystopOverLoading == 0) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    myloading = true

                } else {
                    myloading = false

                }
            }
        }

        override fun onScroll(
            view: AbsListView, firstVisibleItem: Int,
            visibleItemCount: Int, totalItemCount: Int
        ) {
            // An empty grid never starts paging.
            if (totalItemCount > 0) {
                if (!myloading) {

                    // Load the next page when the end of the list is near
                    if (totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                        // For example, with 15 rows, 6 visible and the first visible at index 8,
                        // 15 - 6 = 9 is at most 8 + 1, so the next page is requested.
                        mystopOverLoading += 1
                        page = page + 1

                        async_alerts = GetMoreAlertTask().execute("")
                        // Set straight after the task starts, so further onScroll calls during the
                        // same scroll cannot start a second request for a later page.
                        myloading = true
                    }
                }
            }
        }

    }
}
