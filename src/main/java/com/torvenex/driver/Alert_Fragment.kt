/*
 * Shows a driver's alerts on two tabs: a paged list of general alerts, and a grid of trip rows
 * that, once one is tapped, gives way to a paged list of that trip's alerts. Each fetch is an
 * AsyncTask that posts paired key and value lists through PostDataHelper, parses the JSON on its
 * background thread and updates the views in onPostExecute. onCreateView reads the ids and tokens
 * from shared preferences and wires the tab, grid and scroll listeners, and onResume reads the
 * date filter from the arguments and starts the general and trip fetches. The single page and
 * isLoadMore fields drive paging for whichever list is shown, while generalPage and
 * generalLoadMore hold the general list's state while the trip tab is active.
 */
package com.torvenex.driver

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.torvenex.driver.adapter.AlertAdapter
import com.torvenex.driver.adapter.Alert_Gridadapter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD

import org.json.JSONObject

import java.util.Locale

class Alert_Fragment : Fragment() {

    /**
     * Supplies the preference names, endpoint constants, JSON readers and date conversions used
     * throughout the fragment and its tasks.
     */
    private val utils = AmberUtils()
    /**
     * Read by the scroll listener to pick which list to page, and by the fetch tasks to decide
     * whether they may change which views are visible.
     */
    var GeneralClick = false
    /**
     * Date filter taken from the fragment arguments in onResume; empty means no filter, and each
     * fetch sends the value held when its request is built.
     */
    internal var filterstartdate = ""
    private lateinit var mView: View
    private lateinit var settings: SharedPreferences
    /**
     * Starts as the stored token but is replaced by the tapped grid row's AmberAuthToken, so
     * GetAlerts and MoreGetAlerts fetch that trip's alerts; because it is joined with "", a null
     * value is sent as the text "null".
     */
    internal var AmberToken: String? = null
    internal var UserToken: String? = null
    internal var FleetId: String? = null
    /**
     * Sent by the general and trip fetches; GetAlerts and MoreGetAlerts read the driver id from
     * settings again instead of using this field.
     */
    internal var DriverId: String? = null
    internal lateinit var txt_general: TextView
    internal lateinit var txt_vehicle: TextView
    /**
     * Empty-state text, made visible when the list being shown has no rows.
     */
    private var noTxt: TextView? = null
    private lateinit var lst_alerts: ListView
    internal var filterendate = ""
    /**
     * Wraps alertslist; a new one is made by each successful GetAlerts, and MoreGetAlerts sets it
     * on the list again after appending rows.
     */
    private var adapter: AlertAdapter? = null
    /**
     * Made in onCreateView over general_alertslist and put back on the list whenever the general
     * tab is reselected.
     */
    private var general_adapter: AlertAdapter? = null
    private lateinit var gridview: GridView
    internal var VinNumber: String? = null
    /**
     * Rows for the general tab; each row is a map keyed by Message, Image, NotificationType,
     * DateCreated and HighlightText.
     */
    private val general_alertslist = ArrayList<HashMap<String, String>>()
    /**
     * Rows of the tapped trip's alerts, with the same keys as the general rows; GetAlerts appends
     * to it from its background thread, while MoreGetAlerts collects into its own list first.
     */
    private val alertslist = ArrayList<HashMap<String, String>>()
    /**
     * Grid adapter over vihecle_alertslist, built in onCreateView so it already exists when
     * GetVihecleAlerts' onPreExecute notifies it.
     */
    private var adap: Alert_Gridadapter? = null
    /**
     * Set true by a grid tap and false by either tab switch.
     */
    private var IsVihecleSelect = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.activity_alert, container, false)

        // The !! on context and activity here and in every task requires the fragment to be
        // attached when that code runs.
        settings = context!!.getSharedPreferences(
            utils.PreferenceName, Context.MODE_PRIVATE
        )
        // Clears the stored push notification value each time the view is created; commit() writes
        // synchronously.
        val editor = settings.edit()
        editor.putString(utils.PushNotification, "")
        editor.commit()
        AmberToken = settings.getString(utils.AMBERAUTHTOKEN, "")
        FleetId = settings.getString(utils.FLEETID, "")
        UserToken = settings.getString(utils.USERTOKEN, "")
        VinNumber = settings.getString(utils.VINNUMBER, "")
        DriverId = settings.getString(utils.DRIVERID, "")

        // Clears the stored filter values; the filter this fragment actually sends comes from its
        // arguments in onResume.
        editor.putString(utils.FILTER_STARTDATE, "")
        editor.putString(utils.FILTER_ENDDATE, "")
        editor.putString(utils.FILTER, "")
        editor.commit()
        lst_alerts = mView.findViewById<View>(R.id.lst_alerts) as ListView
        txt_general = mView.findViewById<TextView>(R.id.txt_general)
        txt_vehicle = mView.findViewById<TextView>(R.id.txt_vehicle)
        noTxt = mView.findViewById<View>(R.id.noTxt) as TextView
        gridview = mView.findViewById<View>(R.id.gridview) as GridView
        // The grid starts hidden because the general tab is the one shown first.
        gridview.setVisibility(View.GONE)

        // vihecle_alertslist is declared further down, but as a property initializer it is set
        // during construction, before onCreateView can run, so the adapter wraps the same list
        // that GetVihecleAlerts refills.
        adap = Alert_Gridadapter(activity!!.applicationContext, vihecle_alertslist)
        gridview.setAdapter(adap)
        gridview.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A tap copies that trip's token into AmberToken; GetAlerts then resets page to 1,
                // replaces alertslist and shows it in the list in place of the grid.
                IsVihecleSelect = true
                AmberToken = vihecle_alertslist.get(position).get("AmberAuthToken")
                GetAlerts().execute()
            }
        })
        // Hidden until a fetch or tab switch finds the shown list empty.
        noTxt!!.setVisibility(View.GONE)

        general_adapter = AlertAdapter(activity!!.applicationContext, general_alertslist)
        lst_alerts.setAdapter(general_adapter)
        // The flag is set while the vehicle tab is active; the general tab is shown first.
        GeneralClick = false
        // The active tab is marked by a 5-pixel bottom margin and the inactive one by none; each
        // tab click swaps these two settings.
        var params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        params.setMargins(0, 0, 0, 5)
        txt_general.setLayoutParams(params)
        txt_general.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var params: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                params.setMargins(0, 0, 0, 5)
                txt_general.setLayoutParams(params)
                var params1: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                params1.setMargins(0, 0, 0, 0)
                txt_vehicle.setLayoutParams(params1)
                // Acts only when leaving the trip tab: it restores the general list's paging state
                // saved by the trip-tab click and puts general_adapter back, since the list may
                // still hold a trip's alerts adapter.
                if (GeneralClick) {
                    IsVihecleSelect = false
                    GeneralClick = false
                    page = generalPage
                    isLoadMore = generalLoadMore
                    gridview.setVisibility(View.GONE)

                    // With rows the general list is redrawn and shown; with none the empty text
                    // shows in place of the list.
                    if (general_alertslist.size != 0) {
                        lst_alerts.setAdapter(general_adapter)
                        general_adapter!!.notifyDataSetChanged()
                        noTxt!!.setVisibility(View.GONE)
                        lst_alerts.setVisibility(View.VISIBLE)
                    } else {
                        lst_alerts.setVisibility(View.GONE)
                        noTxt!!.setVisibility(View.VISIBLE)
                    }
                }
            }
        })
        txt_vehicle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var params: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                params.setMargins(0, 0, 0, 5)
                txt_vehicle.setLayoutParams(params)
                var params1: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                params1.setMargins(0, 0, 0, 0)
                txt_general.setLayoutParams(params1)
                // Acts only when leaving the general tab: it saves page and isLoadMore so the trip
                // list can reuse those fields, then shows the grid, not any trip alerts list shown
                // before, or the empty text.
                if (!GeneralClick) {
                    IsVihecleSelect = false
                    GeneralClick = true
                    generalPage = page
                    generalLoadMore = isLoadMore
                    lst_alerts.setVisibility(View.GONE)
                    if (vihecle_alertslist.size != 0) {
                        gridview.setVisibility(View.VISIBLE)
                        lst_alerts.setVisibility(View.GONE)
                        noTxt!!.setVisibility(View.GONE)
                    } else {
                        lst_alerts.setVisibility(View.GONE)
                        gridview.setVisibility(View.GONE)
                        noTxt!!.setVisibility(View.VISIBLE)
                    }
                }
            }
        })

        lst_alerts.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Fires when the last row is visible, no load is pending and the list is scrolled
                // off its first row; the firstVisibleItem check keeps an empty list (0 + 0 == 0)
                // or one that fits on screen from paging. Example: 15 rows, 6 visible, first
                // visible 9 gives 9 + 6 == 15, so a load starts.
                if (firstVisibleItem + visibleItemCount == totalItemCount &&
                    !isLoadMore && firstVisibleItem != 0
                ) {
                    // Set at once so the scroll callbacks arriving during the delay start no
                    // second load.
                    isLoadMore = true
                    val hud =
                        ProgressHUD(activity!!.applicationContext)
                    hud.show(activity!!, "Loading...", true, true)
                    hud.setCancelable(false)
                    // The request waits 3500 ms behind a non-cancelable progress dialog, and the
                    // runnable runs on mHandler's looper.
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            if (GeneralClick) {
                                // Another page is requested only while every page asked for came
                                // back full: with LIST_LIMIT 15 and page 1, 15 rows are needed.
                                if (!(LIST_LIMIT * page <= alertslist.size)) {
                                    hud.dialogcancel()
                                    return
                                }
                                // page rises before the task is queued, so the task reads it. The
                                // task's onPostExecute adds the rows and shows them.
                                page++
                                MoreGetAlerts().execute()
                            } else {
                                // Same full-page rule for the general list: after a 10-row second
                                // page the list holds 25 rows, and at page 2 the check 30 <= 25
                                // fails, so paging stops.
                                if (!(LIST_LIMIT * page <= general_alertslist.size)) {
                                    hud.dialogcancel()
                                    return

                                }
                                page++
                                MoreGetGeneralAlerts().execute()
                            }
                            // Reached only after a task has been queued; loading is cleared and
                            // this dialog closed while the task shows its own dialog.
                            isLoadMore = false
                            hud.dialogcancel()
                        }
                    }, 3500)
                }
            }
        })

        return mView
    }

    /**
     * Trip rows for the grid, refilled by GetVihecleAlerts; each map carries the keys read in that
     * task's loop, including the AmberAuthToken a grid tap uses.
     */
    private val vihecle_alertslist = ArrayList<HashMap<String, String>>()
    override fun onResume() {
        super.onResume()
        val bundle = arguments
        // The arguments may carry StartDate and EndDate; a missing key leaves that filter empty,
        // and a null bundle keeps the earlier values.
        if (bundle != null) {
            filterstartdate = bundle.getString("StartDate") ?: ""
            filterendate = bundle.getString("EndDate") ?: ""
        }
        // With no connection only an alert is shown and the lists keep their rows; otherwise both
        // fetches run on every resume, each clearing its own list first.
        if (!utils.isDataConnected(activity!!)) {
            utils.InternetAlert(activity!!)
        } else {
            GetGeneralAlerts().execute()
            GetVihecleAlerts().execute()
        }
    }

    /**
     * Capitalizes each space-separated word: first character upper, the rest lower, joined by
     * single spaces. Example: "OVER SPEED" splits into "OVER" and "SPEED" and gives "Over Speed".
     * Empty words left by trailing spaces are dropped; a leading space makes the first word empty,
     * and then the result is the empty string.
     */
    private fun capitalizer(word: String): String {
        val words = word.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val capitalizeWord = StringBuilder()
        if (words[0].length > 0) {
            val text = words[0].subSequence(1, words[0].length).toString().lowercase()
            capitalizeWord.append(Character.toUpperCase(words[0][0]).toString() + text)
            for (i in 1 until words.size) {
                capitalizeWord.append(" ")
                val text1 = words[i].subSequence(1, words[i].length).toString().lowercase()
                capitalizeWord.append(Character.toUpperCase(words[i][0]).toString() + text1)
            }
        }
        return capitalizeWord.toString()
    }

    /**
     * Loads the first page of the tapped trip's alerts into alertslist and puts a new adapter over
     * it on the list.
     */
    private inner class GetAlerts : AsyncTask<String, Void, Boolean>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        private val mProgressHUD =
            ProgressHUD(activity!!.applicationContext)

        override fun onPreExecute() {
            super.onPreExecute()
            // Emptied on the UI thread before the background loop appends to it; the list's
            // adapter is not notified at this point.
            if (alertslist.size != 0) {
                alertslist.clear()
            }
            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean) {
            super.onPostExecute(aBoolean)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (aBoolean) {
                // A new adapter is made on each success, and the field keeps it so MoreGetAlerts
                // can set it on the list again.
                adapter = AlertAdapter(activity!!.applicationContext, alertslist)
                lst_alerts.setAdapter(adapter)
            }
            // With rows the list replaces the grid; with none only the empty text is made visible,
            // and the other views keep their state.
            if (alertslist.size != 0) {
                lst_alerts.setVisibility(View.VISIBLE)
                gridview.setVisibility(View.GONE)
            } else {
                noTxt!!.setVisibility(View.VISIBLE)
            }
        }

        /**
         * Resets paging for the new trip's list before the request reads page, so this task asks
         * for page 1.
         */
        override fun doInBackground(vararg params: String): Boolean? {
            page = 1
            isLoadMore = false
            try {
                keys.add("DriverId")
                // The driver id comes from settings here, not from the DriverId field.
                values.add(settings.getString(utils.DRIVERID, "").toString())
                keys.add("AmberAuthToken")
                values.add("" + AmberToken)
                keys.add("StartTime")
                values.add(filterstartdate)
                keys.add("EndTime")
                values.add(filterendate)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                // PostDataHelper receives the parallel key and value lists; index i of keys names
                // value i, so every add must stay paired.
                val helper = PostDataHelper(keys, values, activity!!)
                val postDataNew =
                    helper.postDataNew(utils.ALERT_SHEDULE_LIST.trim { it <= ' ' })
                // A null response, a success value other than "Y", or any exception returns false.
                if (postDataNew != null) {
                    utils.Logcats("response", postDataNew)
                    val response = JSONObject(postDataNew)
                    val Status = utils.hasStringForKey(response, "success")
                    if (Status == "Y") {
                        val details = utils.hasJsonForKey(response, "Items")
                        val lastAlerts = utils.hasArrayForKey(details, "LastAlerts")
                        // A fresh map is made after each add so every row is its own object;
                        // reusing one map would leave all rows pointing at the last alert's
                        // values.
                        var map: HashMap<String, String> = HashMap()
                        for (k in 0 until lastAlerts.length()) {
                            val obj1 = lastAlerts.getJSONObject(k)
                            map["Message"] = utils.hasStringForKey(obj1, "Message")
                            map["Image"] = utils.hasStringForKey(obj1, "Image")
                            map["NotificationType"] =
                                utils.hasStringForKey(obj1, "NotificationType")
                            // DateCreated is converted with the response-wide ServerTz.
                            map["DateCreated"] = utils.getDate(
                                utils.hasStringForKey(response, "ServerTz"),
                                utils.hasStringForKey(obj1, "DateCreated")
                            )
                            val HighlightText = utils.hasArrayForKey(obj1, "HighlightText")
                            // With no highlight entries the type is shown with only its first
                            // letter capital, so "SPEEDING" becomes "Speeding"; otherwise the
                            // first entry's Text goes through capitalizer.
                            if (HighlightText.length() == 0) {
                                val text = utils.hasStringForKey(obj1, "NotificationType")
                                map["HighlightText"] =
                                    "" + Character.toUpperCase(text[0]) + text.subSequence(
                                        1,
                                        text.length
                                    ).toString().lowercase(Locale.getDefault())
                            } else {
                                val obj4 = HighlightText.getJSONObject(0)
                                map["HighlightText"] = capitalizer(utils.hasStringForKey(obj4, "Text"))
                            }

                            alertslist.add(map)
                            map = HashMap()
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // This path closes the dialog itself; onPostExecute closes it again inside a try.
                mProgressHUD.dialogcancel()
                return false
            }
            return false
        }
    }

    /**
     * Fetches the next page of the tapped trip's alerts, using the page the scroll listener has
     * just raised and the same AmberToken, and appends the rows.
     */
    inner class MoreGetAlerts : AsyncTask<String?, Void?, Boolean?>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()
        private val mProgressHUD =
            ProgressHUD(activity!!.applicationContext)

        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // On success the new rows join alertslist and the same adapter is set on the list
            // again so it shows them.
            if (aBoolean!!) {
                alertslist.addAll(more)
                lst_alerts.setAdapter(adapter)
            }
            if (alertslist.size != 0) {
                lst_alerts.setVisibility(View.VISIBLE)
                gridview.setVisibility(View.GONE)
            } else {
                noTxt!!.setVisibility(View.VISIBLE)
            }
        }

        /**
         * Sends the same fields as GetAlerts with the current page; page is not reset here.
         */
        override fun doInBackground(vararg params: String?): Boolean? {
            try {
                keys.add("DriverId")
                values.add(settings.getString(utils.DRIVERID, "").toString())
                keys.add("AmberAuthToken")
                values.add("" + AmberToken)
                keys.add("StartTime")
                values.add(filterstartdate)
                keys.add("EndTime")
                values.add(filterendate)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                val helper = PostDataHelper(keys, values, activity!!)
                val postDataNew =
                    helper.postDataNew(utils.ALERT_SHEDULE_LIST.trim { it <= ' ' })
                if (postDataNew != null) {
                    utils.Logcats("response", postDataNew)
                    val response = JSONObject(postDataNew)
                    val Status = utils.hasStringForKey(response, "success")
                    if (Status == "Y") {
                        val details = utils.hasJsonForKey(response, "Items")
                        val lastAlerts = utils.hasArrayForKey(details, "LastAlerts")
                        var map: HashMap<String, String> = HashMap()
                        for (k in 0 until lastAlerts.length()) {
                            val obj1 = lastAlerts.getJSONObject(k)
                            map["Message"] = utils.hasStringForKey(obj1, "Message")
                            map["Image"] = utils.hasStringForKey(obj1, "Image")
                            map["NotificationType"] =
                                utils.hasStringForKey(obj1, "NotificationType")
                            map["DateCreated"] = utils.getDate(
                                utils.hasStringForKey(response, "ServerTz"),
                                utils.hasStringForKey(obj1, "DateCreated")
                            )
                            val HighlightText = utils.hasArrayForKey(obj1, "HighlightText")
                            if (HighlightText.length() == 0) {
                                val text = utils.hasStringForKey(obj1, "NotificationType")
                                map["HighlightText"] =
                                    "" + Character.toUpperCase(text[0]) + text.subSequence(
                                        1,
                                        text.length
                                    ).toString().lowercase(Locale.getDefault())
                            } else {
                                val obj4 = HighlightText.getJSONObject(0)
                                map["HighlightText"] = capitalizer(utils.hasStringForKey(obj4, "Text"))
                            }

                            more.add(map)
                            map = HashMap()
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mProgressHUD.dialogcancel()
                return false
            }
            return false
        }
    }

    /**
     * Shared by whichever list is shown; the fetch tasks read it on their background threads when
     * building the request.
     */
    internal var page = 1
    /**
     * Page size sent as Limit by the alert fetches and used in the scroll listener's full-page
     * check; the trip grid sends its own fixed 15.
     */
    internal var LIST_LIMIT = 15
    /**
     * True from a scroll-triggered load until its task is queued, which blocks repeat triggers.
     */
    var isLoadMore = false
    // The general list's page and load-more state, kept while the vehicle tab pages a trip's list.
    private var generalPage = 1
    private var generalLoadMore = false
    /**
     * Handler() with no looper binds to the looper of the thread that constructs the fragment, and
     * the scroll listener's delayed runnable runs there.
     */
    val mHandler = Handler()

    /**
     * Loads the trip rows for the grid from the timesheet endpoint as a single page of 15,
     * filtered by the custom dates.
     */
    private inner class GetVihecleAlerts : AsyncTask<String?, Void?, Boolean?>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        // The rows read, added to the list on the main thread in onPostExecute.
        private val rows = ArrayList<HashMap<String, String>>()
        private val mProgressHUD =
            ProgressHUD(activity!!.applicationContext)

        override fun onPreExecute() {
            super.onPreExecute()
            // Cleared on the UI thread, and the grid told, before the background fetch reads rows.
            vihecle_alertslist.clear()
            adap!!.notifyDataSetChanged()
            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Rows are added whether or not the fetch succeeded; on false the list stays cleared
            // unless an exception stopped the loop partway.
            vihecle_alertslist.addAll(rows)

            // The grid is shown only while the vehicle tab is active.
            if (GeneralClick) {
                if (vihecle_alertslist.size == 0) {
                    noTxt!!.setVisibility(View.VISIBLE)
                    gridview.setVisibility(View.GONE)
                } else {
                    noTxt!!.setVisibility(View.GONE)
                    lst_alerts.setVisibility(View.GONE)
                    gridview.setVisibility(View.VISIBLE)
                }
            }
            // adap is built in onCreateView, so success normally only notifies the grid; the else
            // branch builds an adapter if none exists.
            if (aBoolean!!) {
                utils.Logcats("response", "vihecle ressssss:558")

                if (adap != null) {
                    adap!!.notifyDataSetChanged()
                } else {
                    adap = Alert_Gridadapter(activity!!.applicationContext, vihecle_alertslist)
                    gridview.setAdapter(adap)
                }
            }
        }

        // Page is always 1 and Limit always 15 here, so the grid shows one page only.
        override fun doInBackground(vararg params: String?): Boolean? {
            try {
                keys.add("FleetId")
                values.add("" + FleetId)
                // Vin is sent empty.
                keys.add("Vin")
                values.add("")
                keys.add("UserToken")
                values.add("" + UserToken)
                keys.add("Page")
                values.add("" + 1)
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("Limit")
                values.add("" + 15)

                keys.add("CustomStartDate")
                // A non-empty start date gets the start of its day appended and the end date the
                // end of its day, so both bounds cover whole days; empty dates are sent empty.
                if (filterstartdate.length != 0) {
                    values.add(filterstartdate + " 00:00:00")
                } else {
                    values.add(filterstartdate)
                }
                keys.add("CustomEndDate")
                if (filterendate.length != 0) {
                    values.add(filterendate + " 23:59:59")
                } else {
                    values.add(filterendate)
                }
                val helper = PostDataHelper(keys, values, activity!!)
                val dailydata = helper.postDataNew(
                    utils.TIMESHEET_LIST.trim { it <= ' ' }
                )
                if (dailydata != null) {
                    // The response carries auth tokens, so its body is not logged
                    utils.Logcats("response", "vihecle ressssss")
                    val response = JSONObject(dailydata)
                    val Status = utils.hasStringForKey(response, "success")
                    if (Status == "Y") {
                        val details = utils.hasArrayForKey(response, "Items")
                        var map: HashMap<String, String> = HashMap()
                        // Items is read as an array here, unlike the alert endpoints, where it is
                        // an object holding LastAlerts.
                        if (details != null) {
                            utils.Logcats("response", "vihecle ressssss:608")
                            for (i in 0 until details.length()) {
                                val obj1 = details.getJSONObject(i)
                                map["DriverId"] = utils.hasStringForKey(obj1, "DriverId")
                                utils.Logcats("response", "vihecle ressssss:613")
                                val EndTimes = utils.hasStringForKey(obj1, "EndTime")
                                // An empty EndTime marks a trip still running and shows "In
                                // progress"; otherwise the time is converted with ServerTz and
                                // then formatted by convertion_date_MMM.
                                if (EndTimes == "") {
                                    map["EndTime"] = "In progress"
                                } else {
                                    utils.Logcats("response", "vihecle ressssss:619")
                                    val endtime = utils.getDate(
                                        utils.hasStringForKey(response, "ServerTz"), EndTimes!!
                                    )
                                    val timeenddate = utils.convertion_date_MMM(endtime)
                                    map["EndTime"] = timeenddate
                                }
                                utils.Logcats("response", "vihecle ressssss:635")
                                // StartTime is converted with ServerTz but not passed through
                                // convertion_date_MMM, unlike EndTime.
                                val StartTimes = utils.hasStringForKey(obj1, "StartTime")!!
                                map["StartTime"] = utils.getDate(
                                    utils.hasStringForKey(response, "ServerTz"), StartTimes
                                )
                                map["DriverMappingId"] = utils.hasStringForKey(obj1, "DriverMappingId")
                                map["DriverName"] = utils.hasStringForKey(obj1, "DriverName")
                                map["Photo"] = utils.hasStringForKey(obj1, "Photo")
                                map["LicenseNo"] = utils.hasStringForKey(obj1, "LicenseNo")
                                // This is the token a grid tap copies into AmberToken.
                                map["AmberAuthToken"] = utils.hasStringForKey(obj1, "AmberAuthToken")
                                map["CarName"] = utils.hasStringForKey(obj1, "CarName")
                                map["CarPlateNo"] = utils.hasStringForKey(obj1, "CarPlateNo")
                                map["BrandImage"] = utils.hasStringForKey(obj1, "BrandImage")
                                utils.Logcats("response", "vihecle ressssss:649")
                                rows.add(map)
                                utils.Logcats("tag", "vihecle alert size:" + rows.size)
                                map = HashMap()
                            }
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                // This path does not close the dialog; onPostExecute closes it.
                e.printStackTrace()
                utils.Logcats("tag", "vihecle alert size:" + e.message)
            }
            return false
        }
    }

    /**
     * Loads the first page of general alerts into general_alertslist; the request carries no
     * token, only the driver id, the dates and the paging fields.
     */
    private inner class GetGeneralAlerts : AsyncTask<String?, Void?, Boolean?>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        // The rows read, added to the list on the main thread in onPostExecute.
        private val rows = ArrayList<HashMap<String, String>>()
        private val mProgressHUD =
            ProgressHUD(activity!!.applicationContext)

        override fun onPreExecute() {
            super.onPreExecute()

            // Cleared and notified on the UI thread so the list drops its old rows before the
            // fetch.
            if (general_alertslist.size != 0) {
                general_alertslist.clear()
                general_adapter!!.notifyDataSetChanged()
            }
            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Rows are appended whatever the result, so a false result after a partial loop still
            // adds the rows already read.
            general_alertslist.addAll(rows)
            // general_adapter is set in onCreateView, so success normally only notifies it.
            if (aBoolean!!) {
                if (general_adapter != null) {
                    general_adapter!!.notifyDataSetChanged()
                } else {
                    general_adapter =
                        AlertAdapter(activity!!.applicationContext, general_alertslist)
                    lst_alerts.setAdapter(general_adapter)
                }
            }
            // The views change only while the general tab is active.
            if (!GeneralClick) {
                if (general_alertslist.size != 0) {
                    lst_alerts.setVisibility(View.VISIBLE)
                    gridview.setVisibility(View.GONE)
                } else {
                    noTxt!!.setVisibility(View.VISIBLE)
                }
            }
        }

        override fun doInBackground(vararg params: String?): Boolean? {
            // Resets to the first page for a fresh general list, also the page and load-more state
            // kept for it while the vehicle tab is active.
            page = 1
            generalPage = 1
            isLoadMore = false
            generalLoadMore = false
            try {

                keys.add("DriverId")
                values.add("" + DriverId)

                keys.add("StartTime")
                values.add(filterstartdate)
                keys.add("EndTime")
                values.add(filterendate)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                val helper = PostDataHelper(keys, values, activity!!)
                val postDataNew =
                    helper.postDataNew(utils.ALERT_GENERAL_LIST.trim { it <= ' ' })
                if (postDataNew != null) {
                    utils.Logcats("response", "general alert response;$postDataNew")
                    val response = JSONObject(postDataNew)
                    val Status = utils.hasStringForKey(response, "success")
                    if (Status == "Y") {
                        val details = utils.hasJsonForKey(response, "Items")
                        val lastAlerts = utils.hasArrayForKey(details, "LastAlerts")
                        var map:HashMap<String, String> = HashMap()
                        for (k in 0 until lastAlerts.length()) {
                            val obj1 = lastAlerts.getJSONObject(k)
                            // Scheduled dates are objects holding a date and a timezone, and each
                            // is converted with its own timezone rather than ServerTz.
                            val ScheduledStartDate = utils.hasJsonForKey(obj1, "ScheduledStartDate")
                            val ScheduledEndDate = utils.hasJsonForKey(obj1, "ScheduledEndDate")
                            map["Image"] = utils.hasStringForKey(obj1, "Image")
                            map["NotificationType"] =
                                utils.hasStringForKey(obj1, "NotificationType")
                            utils.Logcats(
                                "tag", "date creaqte value:" + utils.getDate(
                                    utils.hasStringForKey(response, "ServerTz"),
                                    utils.hasStringForKey(obj1, "DateCreated")
                                )
                            )
                            map["DateCreated"] = utils.getDate(
                                utils.hasStringForKey(response, "ServerTz"),
                                utils.hasStringForKey(obj1, "DateCreated")
                            )
                            val HighlightText = utils.hasArrayForKey(obj1, "HighlightText")
                            // Here the highlight is the raw type or the first entry's Text,
                            // without the capitalizing GetAlerts applies.
                            if (HighlightText.length() == 0) {

                                map["HighlightText"] = utils.hasStringForKey(obj1, "NotificationType")
                            } else {
                                val obj4 = HighlightText.getJSONObject(0)
                                map["HighlightText"] = utils.hasStringForKey(obj4, "Text")
                            }
                            // An alert with no scheduled start date keeps its message as sent;
                            // otherwise " from <start> to <end>" is appended, each end formatted
                            // by convertion_date_MMM.
                            if (utils.hasStringForKey(ScheduledStartDate, "date") == "") {
                                map["Message"] = utils.hasStringForKey(obj1, "Message")
                            } else {
                                val startdate = utils.hasStringForKey(ScheduledStartDate, "date")
                                val timezone_start = utils.hasStringForKey(ScheduledStartDate, "timezone")
                                var date = utils.getDate(timezone_start, startdate)
                                val from = utils.convertion_date_MMM(date)
                                val enddate = utils.hasStringForKey(ScheduledEndDate, "date")
                                val timezone_end = utils.hasStringForKey(ScheduledEndDate, "timezone")
                                date = utils.getDate(timezone_end, enddate)
                                val to = utils.convertion_date_MMM(date)
                                val time = " from $from to $to"
                                map["Message"] = utils.hasStringForKey(
                                    obj1,
                                    "Message"
                                ) + time
                            }
                            rows.add(map)
                            map = HashMap()
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mProgressHUD.dialogcancel()
                return false
            }
            return false
        }
    }

    /**
     * Fetches the general list's next page at the page the scroll listener raised and appends it;
     * view visibility is left as it was.
     */
    inner class MoreGetGeneralAlerts : AsyncTask<String?, Void?, Boolean?>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()
        private val mProgressHUD =
            ProgressHUD(activity!!.applicationContext)

        override fun onPreExecute() {
            super.onPreExecute()

            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Unlike GetGeneralAlerts, rows are added only on success.
            if (aBoolean!!) {
                general_alertslist.addAll(more)
                if (general_adapter != null) {
                    general_adapter!!.notifyDataSetChanged()
                } else {
                    general_adapter =
                        AlertAdapter(activity!!.applicationContext, general_alertslist)
                    lst_alerts.setAdapter(general_adapter)
                }
            }
        }

        override fun doInBackground(vararg params: String?): Boolean? {
            try {

                keys.add("DriverId")
                values.add("" + DriverId)

                keys.add("StartTime")
                values.add(filterstartdate)
                keys.add("EndTime")
                values.add(filterendate)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                val helper = PostDataHelper(keys, values, activity!!)
                val postDataNew =
                    helper.postDataNew(utils.ALERT_GENERAL_LIST.trim { it <= ' ' })
                if (postDataNew != null) {
                    utils.Logcats("response", "general alert response;$postDataNew")
                    val response = JSONObject(postDataNew)
                    val Status = utils.hasStringForKey(response, "success")
                    if (Status == "Y") {
                        val details = utils.hasJsonForKey(response, "Items")
                        val lastAlerts = utils.hasArrayForKey(details, "LastAlerts")
                        var map: HashMap<String, String> = HashMap()
                        for (k in 0 until lastAlerts.length()) {
                            val obj1 = lastAlerts.getJSONObject(k)
                            val ScheduledStartDate = utils.hasJsonForKey(obj1, "ScheduledStartDate")
                            val ScheduledEndDate = utils.hasJsonForKey(obj1, "ScheduledEndDate")
                            // Builds the message the same way as GetGeneralAlerts, only before the
                            // other fields, so each row ends up with the same keys.
                            if (utils.hasStringForKey(ScheduledStartDate, "date") == "") {
                                map["Message"] = utils.hasStringForKey(obj1, "Message")
                            } else {
                                val startdate = utils.hasStringForKey(ScheduledStartDate, "date")
                                val timezone_start = utils.hasStringForKey(ScheduledStartDate, "timezone")
                                var date = utils.getDate(timezone_start, startdate)
                                val from = utils.convertion_date_MMM(date)
                                val enddate = utils.hasStringForKey(ScheduledEndDate, "date")
                                val timezone_end = utils.hasStringForKey(ScheduledEndDate, "timezone")
                                date = utils.getDate(timezone_end, enddate)
                                val to = utils.convertion_date_MMM(date)
                                val time = " from $from to $to"
                                map["Message"] = utils.hasStringForKey(
                                    obj1,
                                    "Message"
                                ) + time
                            }
                            map["Image"] = utils.hasStringForKey(obj1, "Image")
                            map["NotificationType"] =
                                utils.hasStringForKey(obj1, "NotificationType")
                            utils.Logcats(
                                "tag", "date creaqte value:" + utils.getDate(
                                    utils.hasStringForKey(response, "ServerTz"),
                                    utils.hasStringForKey(obj1, "DateCreated")
                                )
                            )
                            map["DateCreated"] = utils.getDate(
                                utils.hasStringForKey(response, "ServerTz"),
                                utils.hasStringForKey(obj1, "DateCreated")
                            )
                            val HighlightText = utils.hasArrayForKey(obj1, "HighlightText")
                            if (HighlightText.length() == 0) {
                                // On these later pages too an alert with no highlight entries shows its type.
                                map["HighlightText"] = utils.hasStringForKey(obj1, "NotificationType")
                            } else {
                                val obj4 = HighlightText.getJSONObject(0)
                                map["HighlightText"] = utils.hasStringForKey(obj4, "Text")
                            }
                            more.add(map)
                            map = HashMap()
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mProgressHUD.dialogcancel()
                return false
            }
            return false
        }
    }
}
