/*
 * A fragment that fetches a schedule list from the server in pages and shows it in a grid, with
 * the first row's driver name and licence in a header above it. onCreateView inflates the layout,
 * binds the grid to an adapter over alertslist, shows a help dialog once, reads session values
 * from preferences and blanks the stored filter entries. onResume takes optional start and end
 * dates from the arguments and, when connected, runs AlertTask, which loads page 1 and replaces
 * the list. When AlertTask finishes it attaches a fresh FeaturedListScrollClass, whose onScroll
 * raises page and starts GetMoreAlertTask near the bottom of the grid. Both tasks build rows on a
 * background thread and change alertslist only on the main thread, while noMoreList and myloading
 * decide whether paging may continue.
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
import android.widget.AdapterView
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

import java.util.Calendar

import org.json.JSONObject

class Schedule_Fragment : Fragment() {
    private var l1: LinearLayout? = null
    private var nametxt: TextView? = null
    private var licensetxt:TextView? = null
    /**
     * The same list instance is handed to Sheetadapter in initparams, so it is changed in place
     * and followed by notifyDataSetChanged rather than reassigned.
     */
    private val alertslist = ArrayList<HashMap<String, String>>()
    /**
     * Holds the latest task started, first AlertTask from onResume and then each GetMoreAlertTask
     * from onScroll, so onDestroy cancels whichever ran last.
     */
    private var async_alerts: AsyncTask<String, Void, Boolean>? = null
    private var mView: View? = null
    private val utils = AmberUtils()
    /**
     * Set by GetMoreAlertTask from the size of the page it received and read in its onPostExecute
     * to stop or re-arm paging.
     */
    internal var noMoreList = false
    private var FleetId: String? = ""
    private var UserId: String? = ""
    private var UserToken: String? = ""
    private var VinNumber: String?  = ""
    private var DriverId:String? = ""
    internal lateinit var parent: LinearLayout
    private var filterstartdate: String? = ""
    private var filterendate: String? = ""
    /**
     * Replaced by a new listener each time AlertTask finishes, which also resets its loading
     * counters.
     */
    internal lateinit var Listscrollclass: FeaturedListScrollClass
    internal var page = 1  // strating page.. required while making POST call for each page requested
    internal var LIST_LIMIT = 15  // This is the max range which will request to server - if response is less than this value, it will stop requesting...
    private  var adap: Sheetadapter?=null
    private var gridview: android.widget.GridView?=null
    /**
     * now is not read anywhere in this class.
     */
    internal var now = Calendar.getInstance()
    private var noTxt: MyTextView?=null
    private var helpDialog: Dialog? = null
    private var helpSettings: SharedPreferences? = null
    private var settings: SharedPreferences?= null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.activity_timesheet,container,false)
        initparams()
        Listscrollclass = FeaturedListScrollClass()
        // Both preference files are private to the app; settings supplies the session values below
        // and helpSettings the one-time help flag.
        settings = activity!!.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = activity!!.getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        if (!helpSettings!!.getBoolean(utils.helpflag_schedule, false)) {
            // A translucent full-screen dialog shown over the fragment the first time the schedule
            // screen opens.
            helpDialog= Dialog(activity!!,android.R.style.Theme_Translucent_NoTitleBar)
            val view = inflater.inflate(R.layout.helpscreen1, null)
            helpDialog!!.setContentView(view)
            helpDialog!!.setCancelable(true)
            helpDialog!!.show()

            // The flag is written with commit, which saves synchronously, so later calls to
            // onCreateView skip the dialog even if the app is closed right away.
            helpSettings!!.edit().putBoolean(utils.helpflag_schedule, true).commit()
            val rlt_main_helpscreen=view.findViewById<View>(R.id.rlt_help1) as RelativeLayout
            val img_banner=view.findViewById<View>(R.id.img_banner) as ImageView
            img_banner.setBackgroundResource(R.drawable.helpscreen_schedule)

            // Tapping either the banner image or the surrounding layout dismisses the dialog.
            img_banner.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view:View){
                    helpDialog!!.dismiss()
                }
            }

            )
            rlt_main_helpscreen.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view:View){
                    helpDialog!!.dismiss()
                }
            }

            )
        }
        // Read once per view creation, so values changed in preferences while the view exists are
        // not picked up until it is recreated; a missing key yields an empty string.
        FleetId = settings!!.getString(utils.FLEETID, "")
        UserId = settings!!.getString(utils.UserID, "")
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        VinNumber = settings!!.getString(utils.VINNUMBER, "")
        DriverId = settings!!.getString(utils.DRIVERID,"")
        // The three stored filter entries are blanked every time the view is created, while this
        // fragment's own date filter comes from its arguments in onResume.
        val editor = settings!!.edit()
        editor.putString(utils.FILTER, "")
        editor.putString(utils.FILTER_ENDDATE, "")
        editor.putString(utils.FILTER_STARTDATE, "")
        editor.commit()
        return mView
    }

    override fun onResume() {
        super.onResume()
        val bundle = arguments
        // With no arguments the dates keep their last values, which start out empty; with
        // arguments but no StartDate both dates are cleared, so a lone EndDate is dropped.
        if (bundle != null) {
            filterstartdate = bundle.getString("StartDate")
            filterendate = bundle.getString("EndDate")
            utils.Logcats("taG", "filter datte:$filterstartdate, $filterendate")
            if (filterstartdate == null) {
                filterstartdate = ""
                filterendate = ""
            }
        }
        // onResume runs on every return to the fragment, so the list is reloaded from page 1 each
        // time.
        if (!utils.isDataConnected(activity!!)) {
            utils.InternetAlert(activity!!)
        } else {
            async_alerts = AlertTask().execute("")
        }
    }

    /**
     * Must run after mView is inflated; the header and the empty-state text start hidden until
     * AlertTask decides which of them to show.
     */
    private fun initparams() {

        l1 = mView!!.findViewById(R.id.l1) as LinearLayout
        nametxt = mView!!.findViewById(R.id.txt_name) as TextView
        licensetxt = mView!!.findViewById(R.id.txt_license) as TextView
        l1!!.visibility = View.GONE
        gridview=mView!!.findViewById(R.id.gridview) as android.widget.GridView
        adap=Sheetadapter(activity!!,alertslist)
        gridview!!.adapter=adap
        noTxt=mView!!.findViewById(R.id.noTxt) as MyTextView
        noTxt!!.visibility= View.GONE
        // Item clicks are ignored
        gridview!!.onItemClickListener= AdapterView.OnItemClickListener { parent, view, pos, id ->
        }
        parent=mView!!.findViewById(R.id.llt_parent_safety) as LinearLayout
    }

    /**
     * Only a running task is cancelled; cancel(true) may interrupt the request thread, and
     * AsyncTask then calls onCancelled instead of onPostExecute, so the views are not touched.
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
     * Loads the first page, then replaces the list contents and the scroll listener.
     */
    inner class AlertTask : AsyncTask<String, Void, Boolean>() {
        private val mProgressHUD: ProgressHUD
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var response: String? = null
        internal var context: Context?=null
        internal var enginestatus:String?=null
        internal var enginecount:String?=null
        // The rows read, put in the list on the main thread in onPostExecute.
        private val rows = ArrayList<HashMap<String, String>>()

        init {
            // The progress dialog is built from the application object but shown against the
            // activity in onPreExecute.
            mProgressHUD = ProgressHUD(activity!!.application)
        }

        override fun onPreExecute() {
            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)

            // Cleared on the main thread before the request, so the grid is empty while the first
            // page loads.
            if (alertslist!!.size != 0) {
                alertslist!!.clear()
                adap!!.notifyDataSetChanged()
            }
        }

        /**
         * The page is reset here too, so a reload started from any state always asks for page 1.
         */
        override fun doInBackground(vararg strings: String): Boolean? {
            page = 1
            // The request is built as two lists, keys and values, which are passed to
            // PostDataHelper together.
            try {
                utils.Logcats("taG", "filter datte:$filterstartdate, $filterendate")
                keys.add("Id")
                values.add("" + UserId)
                keys.add("FleetId")
                values.add("" + FleetId)
                keys.add("Vin")
                if (VinNumber != null) {
                    values.add(VinNumber!!)
                }
                keys.add("UserToken")
                if (UserToken != null) {
                    values.add(UserToken!!)
                }
                keys.add("DriverId")
                values.add(""+DriverId)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                keys.add("CustomStartDate")
                // A non-empty start date gets " 00:00:00" appended and a non-empty end date "
                // 23:59:59", so the range covers whole days; an empty date is sent as an empty
                // string.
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
                val postDataHelper = PostDataHelper(keys, values, activity!!)
                // Network or JSON parse errors raise exceptions, which land in the catch and
                // return false.
                val response = postDataHelper.postDataNew(utils.SCHEDULER_LIST.trim())
                utils.Logcats("response", response)
                val json = JSONObject(response)
                // Only the exact value "Y" counts as success; anything else returns false and
                // leaves rows empty.
                if (utils.hasStringForKey(json, "success") == "Y") {
                    val items = utils.hasArrayForKey(json, "Items")
                    // A new map is made after each row is added, because rows keeps the reference
                    // and reusing one map would leave every row holding the last item's values.
                    var map = HashMap<String, String>()
                    for (i in 0 until items.length()) {
                        val jObject = items.getJSONObject(i)
                        map.put("DriverId", utils.hasStringForKey(jObject, "DriverId"))
                        // Times are converted with the response-level ServerTz; EndTime is stored
                        // after convertion_date_MMM formatting, StartTime as getDate returns it.
                        val enddate=utils.getDate(utils.hasStringForKey(json,"ServerTz"),utils.hasStringForKey(jObject,"EndTime"))
                        map.put("EndTime", utils.convertion_date_MMM(utils.getDate(utils.hasStringForKey(json,"ServerTz"),utils.hasStringForKey(jObject,"EndTime"))))
                        map.put("StartTime", utils.getDate(utils.hasStringForKey(json,"ServerTz"),utils.hasStringForKey(jObject,"StartTime")))
                        map.put("DriverMappingId", utils.hasStringForKey(jObject, "DriverMappingId"))
                        val drivername = utils.hasStringForKey(jObject, "DriverName")
                        val licenceno = utils.hasStringForKey(jObject, "LicenceNo")
                        map.put("DriverName", drivername)
                        map.put("Photo", utils.hasStringForKey(jObject, "Photo"))
                        // The server's LicenceNo field is stored under the key LicenseNo, which
                        // onPostExecute reads for the header.
                        map.put("LicenseNo", licenceno)
                        map.put("AmberAuthToken", utils.hasStringForKey(jObject, "AmberAuthToken"))
                        map.put("CarName", utils.hasStringForKey(jObject, "CarName"))
                        map.put("CarPlateNo", utils.hasStringForKey(jObject, "CarPlateNo"))
                        map.put("BrandImage", utils.hasStringForKey(jObject, "BrandImage"))
                        // The raw converted end time, not the formatted one, is passed to
                        // Comparedate, and the result is stored as "1" or "0".
                        if (utils.Comparedate(enddate)){
                            map.put("TripComplete", "1")
                        }else
                            map.put("TripComplete", "0")
                        rows.add(map)
                        map = HashMap()
                    }
                    // Returns true even when Items is empty.
                    return true
                } else {
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        /**
         * The result flag is not checked: after a failure rows is empty, so a failed load and an
         * empty schedule both show noTxt.
         */
        override fun onPostExecute(result: Boolean?) {
            try {
                mProgressHUD.dialogcancel()
                alertslist.clear()
                alertslist.addAll(rows)
                if (alertslist.size==0){
                    l1!!.visibility=View.GONE
                    gridview!!.visibility=View.GONE
                    noTxt!!.visibility=View.VISIBLE
                }else{
                    l1!!.visibility=View.VISIBLE
                    // The header shows the first row's values, e.g. with 15 rows only row 0's
                    // DriverName and LicenseNo appear there.
                    nametxt!!.text= alertslist[0]["DriverName"]
                    licensetxt!!.text=alertslist[0]["LicenseNo"]
                    gridview!!.visibility=View.VISIBLE
                    noTxt!!.visibility=View.GONE
                }

                if (adap != null) {
                    adap!!.notifyDataSetChanged()
                } else {
                    gridview!!.adapter = adap
                }
                // The scroll listener is attached only after the first page has arrived, so paging
                // cannot start before page 1 is loaded. A fresh one, so paging starts over after a
                // reload.
                Listscrollclass = FeaturedListScrollClass()
                gridview!!.setOnScrollListener(Listscrollclass)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Loads the page number currently in page and appends its rows to the list.
     */
    inner class GetMoreAlertTask : AsyncTask<String, Void, Boolean>() {
        private val mProgressHUD: ProgressHUD
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var enginestatus:String?=null
        internal var enginecount:String?=null
        internal var response: String? = null
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        init {
            mProgressHUD = ProgressHUD(activity!!.applicationContext)
        }

        /**
         * Unlike AlertTask this leaves the list as is, since the new rows are appended.
         */
        override fun onPreExecute() {
            mProgressHUD.show(activity!!, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg strings: String): Boolean? {

            try {
                // Unlike AlertTask, no Id field is sent, and Page comes before DriverId.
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
                keys.add("Page")
                values.add(page.toString())
                keys.add("DriverId")
                values.add(""+DriverId)
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())
                keys.add("CustomStartDate")
                if (filterstartdate!!.length != 0) {
                    values.add("$filterstartdate 00:00:00")
                } else {
                    values.add(filterstartdate!!)
                }
                keys.add("CustomEndDate")
                // The same whole-day range as the first page, so later pages use the same filter.
                if (filterendate!!.length != 0) {
                    values.add("$filterendate 23:59:59")
                } else {
                    values.add(filterendate!!)
                }

                val postDataHelper = PostDataHelper(keys, values, activity!!)
                val response = postDataHelper.postDataNew(utils.SCHEDULER_LIST.trim())
                utils.Logcats("response", response)
                val json = JSONObject(response)
                // Rows are parsed the same way as in AlertTask and collected in more.
                if (utils.hasStringForKey(json, "success") == "Y") {
                    val items = utils.hasArrayForKey(json, "Items")
                    var map = HashMap<String, String>()
                    for (i in 0 until items.length()) {
                        val jObject = items.getJSONObject(i)
                        map.put("DriverId", utils.hasStringForKey(jObject, "DriverId"))
                        val enddate=utils.getDate(utils.hasStringForKey(json,"ServerTz"),utils.hasStringForKey(jObject,"EndTime"))
                        map.put("EndTime", utils.convertion_date_MMM(enddate))
                        map.put("StartTime", utils.getDate(utils.hasStringForKey(json,"ServerTz"),utils.hasStringForKey(jObject,"StartTime")))
                        map.put("DriverMappingId", utils.hasStringForKey(jObject, "DriverMappingId"))
                        map.put("DriverName", utils.hasStringForKey(jObject, "DriverName"))
                        map.put("Photo", utils.hasStringForKey(jObject, "Photo"))
                        map.put("LicenseNo", utils.hasStringForKey(jObject, "LicenceNo"))
                        map.put("AmberAuthToken", utils.hasStringForKey(jObject, "AmberAuthToken"))
                        map.put("CarName", utils.hasStringForKey(jObject, "CarName"))
                        map.put("CarPlateNo", utils.hasStringForKey(jObject, "CarPlateNo"))
                        map.put("BrandImage", utils.hasStringForKey(jObject, "BrandImage"))
                        if (utils.Comparedate(enddate)){
                            map.put("TripComplete", "1")
                        }else
                            map.put("TripComplete", "0")
                        more.add(map)
                        map = HashMap()
                    }
                    // Fewer new rows than LIST_LIMIT means this was the last page, e.g. 7 new,
                    // which is below 15, so paging stops.
                    if (more.size < LIST_LIMIT) {
                        noMoreList = true
                    } else {
                        noMoreList = false
                    }
                    // On failure page has already been raised by onScroll and nothing is appended.
                    return true
                } else {
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false

        }

        /**
         * On failure nothing changes, so myloading stays true from onScroll and this listener asks
         * for no more pages until AlertTask replaces it.
         */
        override fun onPostExecute(found: Boolean?) {
            try {
                mProgressHUD.dialogcancel()
                if (found!!) {
                    alertslist.addAll(more)
                    adap!!.notifyDataSetChanged()
                    // A short page sets myloading true and ends paging for this listener; a full
                    // page sets it false so onScroll can request the next one.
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
     * Watches the grid's scroll position and starts GetMoreAlertTask when the last rows come into
     * view.
     */
    inner class FeaturedListScrollClass : AbsListView.OnScrollListener {

        /**
         * How many rows from the end may still be below the viewport when the next page is
         * requested.
         */
        private val myvisibleThreshold = 1
        /**
         * True blocks paging; it starts true, so nothing loads until the user scrolls.
         */
        internal var myloading = true
        /**
         * Counts page requests made by this listener; once it is above zero, onScrollStateChanged
         * stops changing myloading.
         */
        private var mystopOverLoading = 0

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            // After the first request, myloading is set only by onScroll and GetMoreAlertTask.
            if (mystopOverLoading == 0) {
                // Paging is allowed only while the user is actively scrolling.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    myloading = true
                } else {
                    myloading = false
                }
            }
        }


        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            // An empty grid never triggers paging, which also covers the no-schedule case.
            if (totalItemCount > 0) {
                // With 15 rows, 6 visible and the first visible at index 8, 15 - 6 = 9 <= 8 + 1,
                // so the next page loads; at index 7, 9 <= 8 is false and nothing happens.
                if (!myloading && totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                    mystopOverLoading++
                    page++
                    async_alerts = GetMoreAlertTask().execute("")
                    // Set at once so that the many onScroll calls during the same fling do not
                    // start more tasks before this one finishes.
                    myloading = true
                }
            }

        }

    }


}
