/*
 * Shows a paged list of vehicle entries fetched from the MYCAR_LIST endpoint, using the fleet id,
 * VIN, user token and driver id kept in shared preferences. onCreate reads those values, clears
 * the stored filter keys and starts AlertTask, which loads page 1, replaces the list and attaches
 * a fresh FeaturedListScrollClass. Scrolling near the end bumps the shared page counter and runs
 * GetMoreAlertTask, which appends rows and uses noMoreList to decide whether paging may continue.
 * A RESULT_OK with request code 200 reloads from page 1 with the stored filter dates. AlertTask
 * also clears and then rewrites session tokens in preferences from any live-tracked vehicle.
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

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.torvenex.driver.adapter.Caradapter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD

import org.json.JSONObject

class MyVehicle_Activity : AppCompatActivity() {
    private  var lst_alerts: ListView? = null
    private var noTxt: TextView? = null
    private  var settings: SharedPreferences? = null
    private  var DriverId: String? = null
    private  var UserToken: String? = null
    private var async_alerts: AsyncTask<String, Void, Boolean>? = null
    private var adap: Caradapter? = null

    private var FleetId: String? = null
    private var VinNumber: String? = null
    private var helpSettings: SharedPreferences? = null
    private var helpDialog: Dialog? = null


    /**
     * Stay empty until onActivityResult reads them back from preferences; they are sent as
     * CustomEndDate and CustomStartDate on every list request.
     */
    private var filterendate: String? = ""
    private var filterstartdate: String? = ""



    /**
     * Shared by both tasks and the scroll listener: AlertTask resets it to 1, onScroll increments
     * it before each next-page request, and a failed next page decrements it.
     */
    internal var page = 1
    /**
     * Set only by GetMoreAlertTask when a page comes back short; onPostExecute then uses it to
     * stop or re-arm the scroll listener.
     */
    internal var noMoreList = false


    /**
     * Sent as the request's Limit and also used as the full-page size: a page with fewer rows than
     * this ends paging.
     */
    internal var LIST_LIMIT = 15

    /**
     * Set to this in onCreate and passed to every Caradapter built in AlertTask.onPostExecute.
     */
    lateinit var instatnce: MyVehicle_Activity
    internal lateinit var parent: FrameLayout
    internal lateinit var Listscrollclass: FeaturedListScrollClass
    /**
     * Backing list shared with the current adapter: AlertTask replaces its contents and
     * GetMoreAlertTask appends to it, then the adapter is notified.
     */
    private val alertslist = java.util.ArrayList<java.util.HashMap<String, String>>()

    private val utils = AmberUtils()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the theme supplies no action bar; its title is read before hiding so it can
        // become the custom header text.
        val actionBar: ActionBar = supportActionBar !!
        val title: CharSequence? = actionBar.title
        actionBar.hide()
        setContentView(R.layout.activity_myvehicle)

        val layout_back = findViewById<LinearLayout>(R.id.left_linear)
        val title_txt = findViewById<TextView>(R.id.txt_header_title)
        val img_menu = findViewById<LinearLayout>(R.id.right_linear)
        val img_notify = findViewById<ImageView>(R.id.img_notification)

        title_txt.text = title!!.toString()
        layout_back.visibility = View.VISIBLE
        img_menu!!.visibility = View.INVISIBLE

        layout_back.setOnClickListener {
            onBackPressed()
        }

        // The theme-taking getDrawable overload is used from API 21, the one-argument form below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img_notify.setImageDrawable(this.resources.getDrawable(R.drawable.back, this.applicationContext.getTheme()));
        } else {
            img_notify.setImageDrawable(this.resources.getDrawable(R.drawable.back));
        }


        instatnce = this
        initparams()

        Listscrollclass = FeaturedListScrollClass()
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        // The help overlay appears only while this flag is false; the flag is committed right
        // after show, so dismissing by back key or tap also counts as seen.
        if (!helpSettings!!.getBoolean(utils.helpflag_myvehicle, false)) {
            helpDialog = Dialog(this@MyVehicle_Activity, android.R.style.Theme_Translucent_NoTitleBar)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.helpscreen1, null)
            helpDialog !!.setContentView(dialogView)
            helpDialog !!.setCancelable(true)
            helpDialog !!.show()
            helpSettings!!.edit().putBoolean(utils.helpflag_myvehicle, true).commit()

            val rltgotit = dialogView.findViewById(R.id.rlt_help1) as RelativeLayout
            val img_banner = dialogView.findViewById(R.id.img_banner) as ImageView
            img_banner.setBackgroundResource(R.drawable.helpscreen_myvehicle)


            img_banner.setOnClickListener {
                helpDialog !!.dismiss()
            }


            rltgotit.setOnClickListener {
                helpDialog !!.dismiss()
            }
        }
        // These values are read only here, so tokens that AlertTask writes to preferences later
        // are not picked up by the fields until the activity is created again.
        FleetId = settings !!.getString(utils.FLEETID, "")
        UserToken = settings !!.getString(utils.USERTOKEN, "")
        VinNumber = settings !!.getString(utils.VINNUMBER, "")
        DriverId = settings !!.getString(utils.DRIVERID, "")

        // onActivityResult reads the date keys back, so clearing them here means a result that set
        // no dates sends empty ones.
        var editer = settings !!.edit()
        editer.putString(utils.FILTER, "")
        editer.putString(utils.FILTER_ENDDATE, "")
        editer.putString(utils.FILTER_STARTDATE, "")
        editer.commit()

        // When offline, only the alert is shown and no task is started, so the list stays empty.
        if (!utils.isDataConnected(applicationContext)) {
            utils.InternetAlert(this)
        } else {
            async_alerts = AlertTask().execute("")
        }

    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request code 200 triggers a reload; other results leave the
        // list as is.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            filterendate = settings!!.getString(utils.FILTER_ENDDATE, "")
            filterstartdate = settings!!.getString(utils.FILTER_STARTDATE, "")
            if (!utils.isDataConnected(applicationContext)) {
                utils.InternetAlert(this)
            } else {
                async_alerts = AlertTask().execute("")

            }
        }
    }


    /**
     * Must run after setContentView, because it looks up views in the inflated layout; the
     * empty-state text starts hidden.
     */
    private fun initparams() {
        lst_alerts = findViewById(R.id.lst_trips) as ListView
        parent = findViewById(R.id.llt_parent_safety) as FrameLayout
        noTxt  =  findViewById<View>(R.id.noTxt) as TextView
        noTxt!!.visibility = View.GONE

    }


    /**
     * Only the task held in async_alerts is cancelled, and only while RUNNING; that field holds
     * whichever of the two tasks was started last.
     */
    override fun onDestroy() {

        super.onDestroy()

        if (async_alerts != null) {
            if (async_alerts !!.status == AsyncTask.Status.RUNNING) {

                async_alerts !!.cancel(true)
            }
        }
    }

    /**
     * Full reload: posts the filter and paging fields, builds one map per returned item, and in
     * onPostExecute swaps the list contents, adapter and scroll listener.
     */
    inner class AlertTask : AsyncTask<String, Void, Boolean>() {
        internal var response: String? = null
        /**
         * Each task owns its own progress HUD; setCancelable(false) keeps it up until
         * onPostExecute dismisses it.
         */
        private val mProgressHUD = ProgressHUD(this@MyVehicle_Activity)
        /**
         * Parallel lists: the key at each index pairs with the value at the same index, and both
         * are filled in one fixed order for PostDataHelper.
         */
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var context: Context? = null

        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        // The rows, put in the list on the main thread in onPostExecute.
        private val rows = ArrayList<HashMap<String, String>>()
        override fun onPreExecute() {
            mProgressHUD.show(this@MyVehicle_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
            // Clears the session tokens before the request, so after a successful load they hold
            // values only if some item has LiveTrackFlag "Y".
            var editer = settings!!.edit()
            editer.putString(utils.AMBERAUTHTOKEN, "")
            editer.putString(utils.ADMIN_TOKEN, "")
            editer.commit()
        }

        override fun doInBackground(vararg params: String): Boolean? {
            // A full reload replaces the list (in onPostExecute) and restarts paging, so a filter
            // change from onActivityResult never mixes with rows from earlier pages.
            page = 1
            try {


                keys.add("FleetId")
                // Prefixing with "" turns a null field into the text "null" rather than leaving it
                // out.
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
                values.add("" + filterstartdate)

                keys.add("CustomEndDate")
                values.add("" + filterendate)


                val helper = PostDataHelper(keys, values, applicationContext)
                // The trim predicate strips any leading or trailing character at or below space,
                // control characters included.
                val posturl = utils.MYCAR_LIST.trim({ it <= ' ' })
                val response = helper.postDataNew(posturl)
                utils.Logcats("response", response)

                // A null response skips parsing and falls through to return false, which shows the
                // empty-state text.
                if (response != null) {
                    utils.Logcats("response", "My vichecle response:" + response)
                    val responseJson = JSONObject(response)
                    val st = utils.hasStringForKey(responseJson , "success")
                    // Only the exact string "Y" counts as success; anything else returns false
                    // without reading Items.
                    if (st =="Y") {
                        var bitem = 0
                        val arrItems = utils.hasArrayForKey(responseJson , "Items")
                        utils.Logcats("tag","vehicle list 244")

                        utils.hasStringForKey(responseJson , "ServerCurrentTime")

                        if (arrItems != null) {
                            // A new map is made after each add below, so every row is its own
                            // instance rather than all rows sharing one.
                            var hashem1 = HashMap<String, String>()

                            utils.Logcats("tag","vehicle list length;"+arrItems.length())
                            while (arrItems.length() > bitem) {

                                val Item = arrItems.getJSONObject(bitem)
                                utils.Logcats("tag","vehicle list 254")
                                hashem1.put("FleetId", utils.hasStringForKey(Item, "FleetId"))
                                utils.Logcats("tag","vehicle list 255")
                                var strEndTime = utils.hasStringForKey(Item, "EndTime")
                                utils.Logcats("tag","vehicle list edn;"+strEndTime)

                                // An empty EndTime means the entry has no end yet, so the text "In
                                // progress" is stored instead of a date.
                                if (strEndTime.equals("")) {
                                    hashem1.put("EndTime", "In progress")

                                } else {

                                    var serverd_end = utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), strEndTime)

                                    var canverted = utils.convertion_date_MMM(serverd_end)
                                    // Splits the formatted date on commas and joins the first two
                                    // parts with a line break, so "A,B" becomes "A" then "B" on
                                    // two lines; parts after a second comma are dropped, and text
                                    // with no comma throws an index error that fails the whole
                                    // load.
                                    var split_data = canverted.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                    val strstartdate = split_data[0] + "\n" + split_data[1]

                                    hashem1.put("EndTime", strstartdate)
                                }


                                // StartTime has no empty-value case, so it always goes through the
                                // same server-time-zone conversion and comma split as EndTime.
                                var serverd_end = utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), utils.hasStringForKey(Item, "StartTime"))
                                var canverted = utils.convertion_date_MMM(serverd_end)
                                var split_data = canverted.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                val strstartdate = split_data[0] + "\n" + split_data[1]

                                hashem1.put("StartTime", strstartdate)

                                // CreatedDate keeps the getDate result as is, without the MMM
                                // formatting or line break.
                                hashem1.put("CreatedDate", utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), utils.hasStringForKey(Item, "CreatedDate")))


                                hashem1.put("UserType", utils.hasStringForKey(Item, "UserType"))
                                hashem1.put("DriverId", utils.hasStringForKey(Item, "DriverId"))
                                hashem1.put("AmberAuthToken", utils.hasStringForKey(Item, "AmberAuthToken"))
                                val AmberAuthToken = utils.hasStringForKey(Item, "AmberAuthToken")
                                // These locals shadow the activity fields of the same names, so
                                // the fields keep the values read in onCreate.
                                val UserToken =  utils.hasStringForKey(Item, "UserToken")
                                val UserId = utils.hasStringForKey(Item, "UserId")
                                val Vin = utils.hasStringForKey(Item, "Vin")

                                hashem1.put("DriverName", utils.hasStringForKey(Item, "DriverName"))
                                hashem1.put("Scheduledby", utils.hasStringForKey(Item, "Scheduledby"))
                                hashem1.put("CarName", utils.hasStringForKey(Item, "CarName"))
                                val LiveTrackFlag = utils.hasStringForKey(Item, "LiveTrackFlag")

                                hashem1.put("LiveTrackFlag", LiveTrackFlag)
                                hashem1.put("SubscriptionFlag", utils.hasStringForKey(Item, "SubscriptionFlag"))

                                // A live-tracked vehicle's credentials become the session's current ones
                                if (LiveTrackFlag=="Y") {
                                    // With several live-tracked items, each commit overwrites the
                                    // last, so the final one in the array wins.
                                    val editer = settings!!.edit()
                                    editer.putString(utils.AMBERAUTHTOKEN, AmberAuthToken)
                                    editer.putString(utils.ADMIN_TOKEN, UserId)
                                    editer.putString(utils.USERTOKEN, UserToken)
                                    editer.putString(utils.VINNUMBER, Vin)
                                    editer.commit()
                                }

                                hashem1.put("CarImage", utils.hasStringForKey(Item, "CarImage"))
                                hashem1.put("DriverLicenceNo", utils.hasStringForKey(Item, "DriverLicenceNo"))
                                hashem1.put("DriverPhoto", utils.hasStringForKey(Item, "DriverPhoto"))
                                hashem1.put("DriverMappingId", utils.hasStringForKey(Item, "DriverMappingId"))

                                hashem1.put("DriverAssignedFlag", utils.hasStringForKey(Item, "DriverAssignedFlag"))
                                hashem1.put("SheduledFlag", utils.hasStringForKey(Item, "SheduledFlag"))
                                hashem1.put("UserId",  utils.hasStringForKey(Item, "UserId"))

                                rows.add(hashem1)
                                utils.Logcats("tag","vehicle list size;"+rows.size)

                                hashem1 = HashMap<String, String>()

                                ++bitem
                            }
                        }



                        // Success returns true even when Items is missing or empty, so the list is
                        // shown with no rows instead of the empty-state text.
                        return true
                    } else {
                        return false
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
                utils.Logcats("tag","vehicle list 336 "+e.toString())
            }

            return false
        }

        override fun onPostExecute(resp: Boolean?) {
            try {
                mProgressHUD.dialogcancel()
                // doInBackground only returns true or false, so the non-null assertion holds
                // whenever onPostExecute runs.
                if (resp !!) {
                    alertslist.clear()
                    alertslist.addAll(rows)

                    lst_alerts!!.visibility = View.VISIBLE
                    noTxt!!.visibility = View.GONE

                    // A new adapter is built over the same alertslist on each full reload, and
                    // GetMoreAlertTask later notifies this instance.
                    adap = Caradapter(
                        applicationContext,
                        alertslist,
                        instatnce,
                        settings!!
                         )
                    lst_alerts !! .adapter = adap
                    // The scroll listener is attached only after the first successful load, so
                    // paging can't start before page 1 exists. A fresh one arms paging again for
                    // the reloaded list.
                    Listscrollclass = FeaturedListScrollClass()
                    lst_alerts !! .setOnScrollListener(Listscrollclass)
                } else {
                    // On failure the list is hidden but alertslist keeps any earlier rows.
                    lst_alerts!!.visibility = View.GONE
                    noTxt!!.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Fetches the page number already set by onScroll with the same fields as AlertTask; unlike
     * AlertTask, it neither resets page nor reads or writes session tokens.
     */
    inner class GetMoreAlertTask : AsyncTask<String, Void, Boolean>() {
        internal var response: String? = null
        private val mProgressHUD = ProgressHUD(this@MyVehicle_Activity)
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var context: Context? = null

        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()
        override fun onPreExecute() {
            mProgressHUD.show(this@MyVehicle_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)

        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {

                keys.add("FleetId")
                values.add("" + FleetId)

                keys.add("Vin")
                values.add("" + VinNumber)

                keys.add("UserToken")
                values.add("" + UserToken)

                keys.add("DriverId")
                values.add("" + DriverId)

                keys.add("Page")
                // The page value was incremented by onScroll before this task started, so the
                // request asks for the next page.
                values.add(page.toString())

                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                keys.add("CustomStartDate")
                values.add("" + filterstartdate)

                keys.add("CustomEndDate")
                values.add("" + filterendate)

                val helper = PostDataHelper(keys, values, applicationContext)
                val posturl = utils.MYCAR_LIST.trim({ it <= ' ' })
                val response = helper.postDataNew(posturl)

                if (response != null) {
                    utils.Logcats("response", response)
                    val responseJson = JSONObject(response)
                    val st = utils.hasStringForKey(responseJson , "success")
                    if (st =="Y") {
                        var bitem = 0
                        val arrItems = utils.hasArrayForKey(responseJson , "Items")

                        if (arrItems != null) {
                            var hashem1 = HashMap<String, String>()
                            while (arrItems.length() > bitem) {
                                val Item = arrItems.getJSONObject(bitem)
                                hashem1.put("FleetId", utils.hasStringForKey(Item, "FleetId"))
                                var strEndTime =  utils.hasStringForKey(Item, "EndTime")
                                // Same rule as the full reload: an empty EndTime is stored as "In
                                // progress".
                                if(strEndTime .equals("")){
                                    hashem1.put("EndTime", "In progress")

                                }else{

                                    var serverd_end = utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), strEndTime)
                                    var canverted = utils.convertion_date_MMM(serverd_end)
                                    // Same comma split as in AlertTask: a formatted date with no
                                    // comma throws and the page fails.
                                    var split_data = canverted.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                    val strstartdate = split_data[0] + "\n" + split_data[1]

                                    hashem1.put("EndTime", strstartdate)
                                }


                                var serverd_end = utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), utils.hasStringForKey(Item, "StartTime"))
                                var canverted = utils.convertion_date_MMM(serverd_end)
                                var split_data = canverted.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                val strstartdate = split_data[0] + "\n" + split_data[1]

                                hashem1.put("StartTime", strstartdate)

                                hashem1.put("CreatedDate", utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), utils.hasStringForKey(Item, "CreatedDate")))


                                hashem1.put("UserType", utils.hasStringForKey(Item, "UserType"))
                                hashem1.put("DriverId", utils.hasStringForKey(Item, "DriverId"))
                                hashem1.put("AmberAuthToken", utils.hasStringForKey(Item, "AmberAuthToken"))



                                hashem1.put("DriverName", utils.hasStringForKey(Item, "DriverName"))
                                hashem1.put("Scheduledby", utils.hasStringForKey(Item, "Scheduledby"))
                                hashem1.put("CarName", utils.hasStringForKey(Item, "CarName"))
                                hashem1.put("LiveTrackFlag", utils.hasStringForKey(Item, "LiveTrackFlag"))
                                hashem1.put("SubscriptionFlag", utils.hasStringForKey(Item, "SubscriptionFlag"))

                                hashem1.put("CarImage", utils.hasStringForKey(Item, "CarImage"))
                                hashem1.put("DriverLicenceNo", utils.hasStringForKey(Item, "DriverLicenceNo"))
                                hashem1.put("DriverPhoto", utils.hasStringForKey(Item, "DriverPhoto"))
                                hashem1.put("DriverMappingId", utils.hasStringForKey(Item, "DriverMappingId"))

                                hashem1.put("DriverAssignedFlag", utils.hasStringForKey(Item, "DriverAssignedFlag"))
                                hashem1.put("SheduledFlag", utils.hasStringForKey(Item, "SheduledFlag"))
                                hashem1.put("UserId",  utils.hasStringForKey(Item, "UserId"))

                                more.add(hashem1)
                                utils.Logcats("tag","vehicle list size;"+more.size)

                                hashem1 = HashMap<String, String>()

                                ++bitem
                            }
                        }

                        // Fewer items than a full page means the list is exhausted
                        if (more.size < LIST_LIMIT) {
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

        override fun onPostExecute(resp: Boolean?) {
            try {
                mProgressHUD.dialogcancel()
                // Once the listener has made a request, scroll-state changes no longer toggle
                // myloading, so this is the only place paging is re-armed or stopped.
                if (resp !!) {
                    alertslist.addAll(more)
                    adap !!.notifyDataSetChanged()
                    if (noMoreList) {
                        // True blocks further requests from this listener, so an exhausted list
                        // stops paging until a reload attaches a new listener.
                        Listscrollclass.myloading = true
                        adap !!.notifyDataSetChanged()
                    } else {
                        adap !!.notifyDataSetChanged()
                        // False lets the next scroll near the end request another page.
                        Listscrollclass.myloading = false
                    }
                } else {
                    // A failed page is asked for again on the user's next scroll, as the first was.
                    page--
                    Listscrollclass = FeaturedListScrollClass()
                    lst_alerts !! .setOnScrollListener(Listscrollclass)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Decides when to request the next page: myloading blocks requests, and before the first
     * request it follows scroll state, true when idle and false while moving.
     */
    inner class FeaturedListScrollClass : AbsListView.OnScrollListener {
        /**
         * How many rows short of the end still count as reaching the end.
         */
        private val myvisibleThreshold = 1

        /**
         * Counts pages this listener has requested; once non-zero, onScrollStateChanged stops
         * touching myloading and GetMoreAlertTask controls it instead.
         */
        private var mystopOverLoading = 0

        /**
         * Starts true, so a new listener makes no request until the user starts scrolling.
         */
        internal var myloading = true


        /**
         * A touch scroll or fling arms paging and returning to idle disarms it, but only until
         * this listener's first request.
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

        /**
         * Runs on every scroll frame, so myloading is set right after starting a task to keep one
         * end-of-list position from starting several requests.
         */
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            // Load the next page once the end of the list comes into view
            if (totalItemCount > 0) {
                // With 15 rows, 8 visible and the first visible at 6, 15 − 8 = 7 ≤ 6 + 1 triggers
                // a request; with the first visible at 5, 7 ≤ 6 is false.
                if (!myloading && totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                    mystopOverLoading++
                    page++
                    async_alerts = GetMoreAlertTask().execute("")
                    myloading = true
                }
            }

        }
    }
}
