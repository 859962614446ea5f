/*
 * Shows a driver's alerts in two tabs: a general list loaded by GetGeneralAlerts, and a grid of
 * vehicle trips loaded by GetVihecleAlerts, both started from onCreate when a data connection is
 * present. Tapping a trip in the grid runs GetAlerts with that trip's token and time window, and
 * shows the trip's alerts in the same ListView, in place of the general adapter, until the general
 * tab is chosen again. Later list pages come from MoreGetAlerts and MoreGetGeneralAlerts, which
 * read the shared page counter. Later grid pages come from GetGetVihecleAlerts, started by
 * FeaturedListScrollClass with vihecle_page. Filter dates come back through SharedPreferences from
 * Activity_AlertsFilter, and the filter keys are cleared in both onCreate and onDestroy.
 */
package com.torvenex.driver.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.torvenex.driver.adapter.AlertAdapter
import com.torvenex.driver.adapter.Alert_Gridadapter
import com.torvenex.driver.carinfo.Activity_AlertsFilter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD

import org.json.JSONObject

import java.util.Locale

/**
 * The task classes write page, isLoadMore, vihecle_page, noMoreList and the per-tab filter
 * snapshots from doInBackground, which runs off the main thread. They touch the three row lists
 * and the views only in onPreExecute and onPostExecute.
 */
class Alert_Activity : AppCompatActivity() {
    /**
     * Shows either general_alertslist through general_adapter or a trip's alertslist through
     * adapter. GetAlerts swaps in the trip adapter, and a click on the general tab after the
     * vehicle tab puts general_adapter back.
     */
    private var lst_alerts: ListView? = null
    private var noTxt: TextView? = null
    /**
     * Becomes true when a later list page comes back empty, and false after a non-empty page or a
     * first-page reload. While the vehicle tab is shown, the general list's value waits in
     * generalLoadMore.
     */
    internal var isLoadMore: Boolean = false
    /**
     * Set by GetGetVihecleAlerts to true when its page held fewer than LIST_LIMIT rows. Its
     * onPostExecute then keeps Listscrollclass.myloading true, so the grid stops asking for pages.
     */
    internal var noMoreList: Boolean = false
    /**
     * The header's right area. A tap on it forwards to the filter icon. It is hidden while a
     * trip's alerts are open, so the filter cannot be opened from there.
     */
    private lateinit var right: LinearLayout
    internal lateinit var txt_general: TextView
    internal lateinit var txt_vehicle: TextView
    /**
     * Hidden at start and shown only on the vehicle tab, and only when vihecle_alertslist has
     * rows.
     */
    private var gridview: GridView? = null
    private var adap: Alert_Gridadapter? = null

    /**
     * True while the alerts of a trip opened from the grid fill the list. The header's left button
     * then returns to the grid instead of leaving the activity.
     */
    private var IsVihecleSelect = false
    /**
     * The trip list's adapter, made anew by each successful GetAlerts. MoreGetAlerts notifies it
     * with !!, so a later trip page needs a successful GetAlerts before it.
     */
    internal var adapter: AlertAdapter? = null
    /**
     * Created in onCreate over general_alertslist, so the general tasks normally only call
     * notifyDataSetChanged on it.
     */
    internal var general_adapter: AlertAdapter? = null
    /**
     * Rows of the general tab, one map per alert, with the keys Message, Image, NotificationType,
     * DateCreated and HighlightText.
     */
    internal val general_alertslist = ArrayList<HashMap<String, String>>()
    /**
     * Rows of the trip whose alerts are open. GetAlerts clears it before each load, and
     * MoreGetAlerts appends to it.
     */
    internal val alertslist = ArrayList<HashMap<String, String>>()
    /**
     * One map per trip row in the grid, backing adap. Its Filter_ST, Filter_ET and AmberAuthToken
     * entries feed GetAlerts when the row is tapped.
     */
    private val vihecle_alertslist = ArrayList<HashMap<String, String>>()

    /**
     * The page counter of the alert lists. GetAlerts and GetGeneralAlerts reset it to 1; the grid
     * pages by vihecle_page, which FeaturedListScrollClass increments.
     */
    internal var page = 1
    /**
     * GetVihecleAlerts resets it to 1. A failed GetGetVihecleAlerts lowers it again, so the same
     * page is asked for on the next try.
     */
    internal var vihecle_page = 1
    // The general list's page and load-more state, kept while the vehicle tab pages a trip's list.
    private var generalPage = 1
    private var generalLoadMore = false
    /**
     * The page size sent as Limit by the list tasks and by later grid pages, and the full-page
     * test behind noMoreList. The first grid page sends its own literal "15", so changing this
     * value makes the first and later grid requests ask for different sizes.
     */
    internal var LIST_LIMIT = 15

    /**
     * True while the vehicle tab is shown and false for the general tab. The tab clicks flip it
     * only when the tab really changes, and onActivityResult uses it to choose which tab to
     * reload.
     */
    internal var GeneralClick: Boolean = false
    /**
     * Replaced by a fresh instance after each grid reload and after a failed grid page. A used
     * instance has a non-zero mystopOverLoading and no longer reacts to scroll-state changes.
     */
    internal lateinit var Listscrollclass: FeaturedListScrollClass
    internal val mHandler = Handler()
    internal val utils = AmberUtils()
    private var settings: SharedPreferences? = null
    /**
     * Read from preferences in onCreate, then overwritten by the AmberAuthToken of each tapped
     * trip row. GetAlerts and MoreGetAlerts send it.
     */
    internal var AmberToken: String? = null
    internal var DriverId: String? = null
    internal var FleetId: String? = null
    internal var UserToken: String? = null
    internal var VinNumber: String? = null
    private var back: ImageView? = null
    private var filter: ImageView? = null

    /**
     * The tapped trip's raw Filter_ST and Filter_ET values, which GetAlerts and MoreGetAlerts send
     * as StartTime and EndTime. A trip with no end time leaves endTime empty.
     */
    private var startTime = ""
    private var endTime = ""
    /**
     * The dates last confirmed in the filter screen, set in onActivityResult. Each first-page task
     * copies them into its own tab's snapshot fields, so later pages keep the dates their list was
     * loaded with.
     */
    internal var filterstartdate = ""
    internal var filterendate = ""
    // The filter dates each tab's first page was loaded with; its later pages ask with the same.
    private var vihecle_filterstartdate = ""
    private var vihecle_filterendate = ""
    private var general_filterstartdate = ""
    private var general_filterendate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The action bar is hidden, but its title is still read and shown in the layout's own
        // header text.
        val ab = supportActionBar
        ab!!.hide()
        val title = ab.title
        setContentView(R.layout.activity_alert)

        val left = findViewById<View>(R.id.left_linear) as LinearLayout
        val text = findViewById<View>(R.id.txt_header_title) as TextView
        this.filter = findViewById<View>(R.id.img_logout) as ImageView
        this.back = findViewById<View>(R.id.img_notification) as ImageView
        this.right = findViewById<View>(R.id.right_linear) as LinearLayout

        text.setText(title!!.toString())
        left.setVisibility(View.VISIBLE)
        this.right.setVisibility(View.VISIBLE)

        // The right area has no action of its own; it triggers the filter icon's listener, which
        // opens the filter screen.
        this.right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@Alert_Activity.filter!!.performClick()
            }
        })

        // From a trip's alerts, this goes back to the grid without clearing alertslist or
        // restoring the list's adapter or page. The next click on the general tab restores those.
        // Otherwise it behaves as the back key.
        left.setOnClickListener {
            if (!this@Alert_Activity.IsVihecleSelect) {
                onBackPressed()
            } else {
                this@Alert_Activity.IsVihecleSelect = false
                this@Alert_Activity.right.setVisibility(View.VISIBLE)
                this@Alert_Activity.lst_alerts!!.setVisibility(View.GONE)
                this@Alert_Activity.gridview!!.setVisibility(View.VISIBLE)
                this@Alert_Activity.right.setVisibility(View.VISIBLE)
            }
        }

        // Resources.getDrawable with a Theme argument exists from API 21, so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter, applicationContext.getTheme()))
            this.back!!.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.getTheme()))
        } else {
            this.filter!!.setImageDrawable(resources.getDrawable(R.drawable.filter))
            this.back!!.setImageDrawable(resources.getDrawable(R.drawable.back))
        }

        // The PushNotification entry is emptied as soon as this screen opens, before the tokens
        // and ids are read.
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        var edit = settings!!.edit()
        edit.putString(utils.PushNotification, "")
        edit.commit()

        // These values are read once here. GetAlerts and MoreGetAlerts still re-read DRIVERID from
        // preferences on each request, while the other tasks use the DriverId field.
        AmberToken = settings!!.getString(utils.AMBERAUTHTOKEN, "")
        FleetId = settings!!.getString(utils.FLEETID, "")
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        VinNumber = settings!!.getString(utils.VINNUMBER, "")
        DriverId = settings!!.getString(utils.DRIVERID, "")

        // Every filter key is reset, so each visit starts unfiltered and the first requests send
        // empty dates. With OLDERTHAN_6MONTHS false, the trip list uses ALERT_SHEDULE_LIST until
        // that flag is set to true.
        edit.putString(utils.VEHICLE_FILTER_SELECT, "")

        edit.putString(utils.FILTER_STARTDATE, "")
        edit.putString(utils.FILTER_ENDDATE, "")
        edit.putString(utils.FILTER, "")
        edit.commit()

        edit.putString(utils.VEHICLE_FILTER_STARTDATE, "")
        edit.putString(utils.VEHICLE_FILTER_ENDDATE, "")
        edit.putString(utils.VEHICLE_FILTER, "")
        edit.putBoolean(utils.OLDERTHAN_6MONTHS, false)
        edit.commit()

        this.lst_alerts = findViewById<View>(R.id.lst_alerts) as ListView
        txt_general = findViewById<View>(R.id.txt_general) as TextView
        txt_vehicle = findViewById<View>(R.id.txt_vehicle) as TextView
        this.noTxt = findViewById<View>(R.id.noTxt) as TextView
        this.gridview = findViewById<View>(R.id.gridview) as GridView
        this.gridview!!.setVisibility(View.GONE)
        // The grid adapter wraps the still-empty vehicle list now, so GetVihecleAlerts normally
        // only notifies it once rows arrive.
        adap = Alert_Gridadapter(applicationContext, vihecle_alertslist)
        gridview!!.setAdapter(adap)

        Listscrollclass = FeaturedListScrollClass()

        // Opens one trip: its token and its raw start and end times become the request of
        // GetAlerts. vihecle_alertslist is left as it is, so the left button shows the grid again
        // without a reload.
        gridview!!.setOnItemClickListener { adapterView, view, position, l ->
            this@Alert_Activity.IsVihecleSelect = true
            this@Alert_Activity.right.setVisibility(View.INVISIBLE)
            this@Alert_Activity.AmberToken = this@Alert_Activity.vihecle_alertslist[position]["AmberAuthToken"]
            this@Alert_Activity.startTime = (this@Alert_Activity.vihecle_alertslist[position]["Filter_ST"]).toString()
            this@Alert_Activity.endTime = (this@Alert_Activity.vihecle_alertslist[position]["Filter_ET"]).toString()
            GetAlerts().execute()
        }

        // Request code 200 is the value onActivityResult checks before it reloads anything.
        filter!!.setOnClickListener {
            startActivityForResult(Intent(applicationContext, Activity_AlertsFilter::class.java), 200)
        }

        // The general tab is the one shown first, so the list starts with general_adapter.
        noTxt!!.setVisibility(View.GONE)
        general_adapter = AlertAdapter(applicationContext, general_alertslist)
        lst_alerts!!.setAdapter(general_adapter)

        // With no data connection nothing is loaded here. Only a later confirmed filter result,
        // made while connected, loads one of the tabs.
        if (!utils.isDataConnected(this@Alert_Activity)) {
            utils.InternetAlert(this@Alert_Activity)
        } else {
            // AsyncTask.execute runs tasks one after another on the shared serial executor, so the
            // vehicle request starts only after the general one has finished.
            GetGeneralAlerts().execute()
            GetVihecleAlerts().execute()
        }


        // Marks the general tab as selected from the start: the selected tab gets a 5-pixel bottom
        // margin and the other tab gets none.
        var params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 5)
        txt_general.setLayoutParams(params)

        txt_general.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 0, 0, 5)
                txt_general.setLayoutParams(params)
                txt_general.setTextColor(resources.getColor(R.color.color_alert_highlights))

                val params2 = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                params2.setMargins(0, 0, 0, 0)
                txt_vehicle.setLayoutParams(params2)
                txt_vehicle.setTextColor(resources.getColor(R.color.color_alert_dehighlights))
                // "GENERAL" makes onActivityResult read the general filter keys. It is written on
                // every click, even when the tab does not change.
                val edit = settings!!.edit()
                edit.putString(utils.VEHICLE_FILTER_SELECT, "GENERAL")
                edit.commit()
                right.setVisibility(View.VISIBLE)

                // Acts only on a real switch from the vehicle tab. It restores the general list's
                // page and load-more state saved by the vehicle click, and it puts general_adapter
                // back on the list, because GetAlerts may have replaced it.
                if (GeneralClick) {
                    this@Alert_Activity.IsVihecleSelect = false
                    this@Alert_Activity.GeneralClick = false
                    page = generalPage
                    isLoadMore = generalLoadMore
                    gridview!!.setVisibility(View.GONE)
                    // With no general rows, the list stays hidden and noTxt takes its place,
                    // whatever adapter the list holds.
                    if (general_alertslist.size != 0) {
                        lst_alerts!!.setAdapter(general_adapter)
                        general_adapter!!.notifyDataSetChanged()
                        noTxt!!.setVisibility(View.GONE)
                        lst_alerts!!.setVisibility(View.VISIBLE)
                    } else {
                        lst_alerts!!.setVisibility(View.GONE)
                        noTxt!!.setVisibility(View.VISIBLE)
                    }
                }
            }
        })

        txt_vehicle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 0, 0, 5)
                txt_vehicle.setLayoutParams(params)
                txt_vehicle.setTextColor(resources.getColor(R.color.color_alert_highlights))

                txt_general.setTextColor(
                        resources.getColor(R.color.color_alert_dehighlights))
                val params2 = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                params2.setMargins(0, 0, 0, 0)
                txt_general.setLayoutParams(params2)
                // "VIHECLE" makes onActivityResult read the vehicle filter keys.
                val edit = settings!!.edit()
                edit.putString(utils.VEHICLE_FILTER_SELECT, "VIHECLE")
                edit.commit()
                right.setVisibility(View.VISIBLE)

                // On a switch from the general tab, page and isLoadMore are saved first, so paging
                // a trip's list does not lose the general list's place. The grid is shown only
                // when it has rows.
                if (!GeneralClick) {
                    this@Alert_Activity.IsVihecleSelect = false
                    this@Alert_Activity.GeneralClick = true
                    generalPage = page
                    generalLoadMore = isLoadMore
                    lst_alerts!!.setVisibility(View.GONE)
                    if (vihecle_alertslist.size != 0) {
                        gridview!!.setVisibility(View.VISIBLE)
                        lst_alerts!!.setVisibility(View.GONE)
                        noTxt!!.setVisibility(View.GONE)
                    } else {
                        lst_alerts!!.setVisibility(View.GONE)
                        gridview!!.setVisibility(View.GONE)
                        noTxt!!.setVisibility(View.VISIBLE)
                    }
                }
            }
        })

        // The list's paging is left to AlertScrollListener, which receives the activity. page,
        // isLoadMore and the More task classes are internal, so code outside this class can use
        // them.
        lst_alerts!!.setOnScrollListener(AlertScrollListener(this))

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed result from the filter screen reloads. A cancelled filter leaves both
        // tabs and their date snapshots as they are.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            // "VIHECLE", written by the vehicle tab, picks the vehicle filter keys. "GENERAL", or
            // the empty value set in onCreate, picks the general ones.
            if (settings!!.getString(utils.VEHICLE_FILTER_SELECT, "") == "VIHECLE") {
                filterendate = settings!!.getString(utils.VEHICLE_FILTER_ENDDATE, "").toString()
                filterstartdate = settings!!.getString(utils.VEHICLE_FILTER_STARTDATE, "").toString()
            } else {
                filterendate = settings!!.getString(utils.FILTER_ENDDATE, "").toString()
                filterstartdate = settings!!.getString(utils.FILTER_STARTDATE, "").toString()
            }

            if (!utils.isDataConnected(this@Alert_Activity)) {
                utils.InternetAlert(this@Alert_Activity)
            } else {
                // Only the tab on show is reloaded. The other tab keeps its rows and its snapshot
                // dates until it is reloaded itself, and an open trip list is not reloaded.
                if (GeneralClick) {
                    GetVihecleAlerts().execute()
                } else {
                    GetGeneralAlerts().execute()
                }
            }
        }
    }


    /**
     * Splits on single spaces, then gives each word an upper-case first character and a rest
     * lower-cased in the default locale. For example, "HARSH brake" becomes "Harsh Brake". An
     * empty input gives an empty result, because dropLastWhile removes the lone empty piece.
     */
    private fun capitalizer(word: String): String {
        var words = word.split(" ".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
        val capitalizedWord = StringBuilder()
        // Nothing is appended unless there is a first word with at least one character.
        if (words.isNotEmpty() && words[0].length > 0) {
            val first = words[0][0]
            val afterfirst = words[0].subSequence(1, words[0].length).toString()
            capitalizedWord.append("" + Character.toUpperCase(first) + afterfirst.lowercase(Locale.getDefault()))

            for (i in 1 until words.size) {
                capitalizedWord.append(" ")
                val firstletter = words[i][0]
                val theRest = words[i].subSequence(1, words[i].length).toString()
                capitalizedWord.append("" + Character.toUpperCase(firstletter) + theRest.lowercase(Locale.getDefault()))
            }
        }
        return capitalizedWord.toString()
    }

    /**
     * Clears the same filter keys as onCreate, and VEHICLE_FILTER_SELECT too, so a chosen filter
     * lasts only while this activity lives.
     */
    protected override fun onDestroy() {
        super.onDestroy()
        val edit = settings!!.edit()
        edit.putString(utils.FILTER, "")

        edit.putString(utils.FILTER_STARTDATE, "")
        edit.putString(utils.FILTER_ENDDATE, "")
        edit.putBoolean(utils.OLDERTHAN_6MONTHS, false)

        edit.putString(utils.VEHICLE_FILTER, "")
        edit.putString(utils.VEHICLE_FILTER_SELECT, "")
        edit.putString(utils.VEHICLE_FILTER_STARTDATE, "")
        edit.putString(utils.VEHICLE_FILTER_ENDDATE, "")

        edit.commit()
    }

    /**
     * Loads the first page of one trip's alerts, chosen in the grid, and puts them in the list in
     * place of the general alerts.
     */
    private inner class GetAlerts : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String> = arrayListOf<String>()
        internal var values: ArrayList<String> = arrayListOf<String>()
        private val mProgressHUD = ProgressHUD(applicationContext)
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        /**
         * The previous trip's rows are cleared before the request, so a failed load leaves the
         * list empty and shows noTxt.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (this@Alert_Activity.alertslist.size != 0) {
                alertslist.clear()
            }
            this.mProgressHUD.show(this@Alert_Activity, "Loading...", true, true)
            this.mProgressHUD.setCancelable(false)
        }

        /**
         * doInBackground returns true or false on every path, so the !! on result holds.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result!!)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A new adapter is made on each success and set on the list. This replaces
            // general_adapter on the list until the general tab is clicked again.
            if (result) {
                alertslist.addAll(more)
                adapter = AlertAdapter(applicationContext, alertslist)
                lst_alerts!!.setAdapter(adapter)
            }
            // right stays hidden in both branches, so the filter cannot be opened over a trip's
            // alerts. The left button's return to the grid makes it visible again.
            if (this@Alert_Activity.alertslist.size != 0) {
                lst_alerts!!.setVisibility(View.VISIBLE)
                noTxt!!.setVisibility(View.GONE)
                gridview!!.setVisibility(View.GONE)
                right.setVisibility(View.INVISIBLE)

            } else {
                right.setVisibility(View.INVISIBLE)
                gridview!!.setVisibility(View.GONE)
                noTxt!!.setVisibility(View.VISIBLE)

            }
        }

        override fun doInBackground(vararg params: String): Boolean? {
            // Each opened entry starts from the first page, with load-more armed again.
            page = 1
            isLoadMore = false
            try {
                // The same six fields go out for every page of the trip list. Only the Page value
                // differs between GetAlerts and MoreGetAlerts.
                keys.add("DriverId")
                values.add(settings!!.getString(utils.DRIVERID, "").toString())
                keys.add("AmberAuthToken")
                values.add("" + this@Alert_Activity.AmberToken)
                keys.add("StartTime")
                values.add(startTime)
                keys.add("EndTime")
                values.add(endTime)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                var phelper = PostDataHelper(keys, values, this@Alert_Activity)
                var response: String? = null
                // The OLDERTHAN_6MONTHS flag picks the endpoint for older alerts. Either URL is
                // trimmed of leading and trailing spaces and control characters first.
                if (settings!!.getBoolean(utils.OLDERTHAN_6MONTHS, false)) {
                    response = phelper.postDataNew(utils.ALERT_SHEDULE_LIST_OLD.trim { it <= ' ' })
                } else {
                    response = phelper.postDataNew(utils.ALERT_SHEDULE_LIST.trim { it <= ' ' })
                }


                if (response != null) {
                    utils.Logcats("response", response)
                    val mainobj = JSONObject(response)
                    val success = utils.hasStringForKey(mainobj, "success")
                    // Only a success value of "Y" yields rows. Any other reply, or a null
                    // response, ends with false.
                    if (success == "Y") {
                        val items = utils.hasJsonForKey(mainobj, "Items")
                        val lastAlerts = utils.hasArrayForKey(items, "LastAlerts")
                        // The map is replaced after each row, because more keeps a reference to
                        // every map it is given.
                        var alertsmap = HashMap<String, String>()
                        for (i in 0 until lastAlerts.length()) {
                            val lastalertobj = lastAlerts.getJSONObject(i)
                            alertsmap.put("Message", utils.hasStringForKey(lastalertobj, "Message"))
                            alertsmap.put("Image", utils.hasStringForKey(lastalertobj, "Image"))
                            alertsmap.put("NotificationType", utils.hasStringForKey(lastalertobj, "NotificationType"))
                            // DateCreated is converted with the reply's top-level ServerTz, not
                            // with a per-row time zone.
                            alertsmap.put("DateCreated", utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(lastalertobj, "DateCreated")))
                            var highlighttarr = utils.hasArrayForKey(lastalertobj, "HighlightText")

                            // With no HighlightText entries, the notification type becomes the
                            // highlight, with only its first letter in upper case: "HARSH" becomes
                            // "Harsh". With entries, only the first one's Text is used, through
                            // capitalizer.
                            if (highlighttarr!!.length() == 0) {
                                val notificationtype = utils.hasStringForKey(lastalertobj, "NotificationType")
                                alertsmap.put("HighlightText", "" + Character.toUpperCase(notificationtype[0]) + notificationtype.subSequence(1, notificationtype.length).toString().lowercase(Locale.getDefault()))
                            } else {
                                alertsmap.put("HighlightText", capitalizer(utils.hasStringForKey(highlighttarr.getJSONObject(0), "Text")!!))
                            }
                            more.add(alertsmap)
                            alertsmap = HashMap<String, String>()
                        }
                        // true is returned even when LastAlerts is empty, so an empty trip shows
                        // noTxt instead of counting as a failure.
                        return true
                    }
                }
            } catch (e: Exception) {
                // Any parsing error ends the loop here and the task returns false. Rows parsed
                // before the error are dropped.
                e.printStackTrace()
                mProgressHUD.dialogcancel()
            }
            return false
        }
    }

    /**
     * Loads the trip-list page named by page and appends it. It neither resets page nor clears
     * alertslist, and it relies on the adapter set by an earlier successful GetAlerts.
     */
    internal inner class MoreGetAlerts : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String> = arrayListOf<String>()
        internal var values: ArrayList<String> = arrayListOf<String>()
        private val mProgressHUD = ProgressHUD(applicationContext)
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        override fun onPreExecute() {
            super.onPreExecute()
            // Moves the list to its last row before the next page is requested.
            lst_alerts!!.setSelection(alertslist.size - 1)
            this.mProgressHUD.show(this@Alert_Activity, "Loading...", true, false)
            this.mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result!!)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (result) {
                alertslist.addAll(more)
                // The adapter already wraps alertslist, so notifying it is enough to show the
                // appended rows.
                adapter!!.notifyDataSetChanged()
            } else {
                // A failed page is asked for again on the next scroll.
                page--
                isLoadMore = false
            }
            // For page 2 with a LIST_LIMIT of 15, this logs "30 >= " followed by the row count.
            utils.Logcats("tag", "more alerts list525:" + LIST_LIMIT * page + " >= " + this@Alert_Activity.alertslist.size)
            if (this@Alert_Activity.alertslist.size != 0) {
                lst_alerts!!.setVisibility(View.VISIBLE)
                noTxt!!.setVisibility(View.GONE)
                gridview!!.setVisibility(View.GONE)
            } else {
                noTxt!!.setVisibility(View.VISIBLE)
            }
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                keys.add("DriverId")
                values.add(settings!!.getString(utils.DRIVERID, "").toString())
                keys.add("AmberAuthToken")
                values.add("" + this@Alert_Activity.AmberToken)
                keys.add("StartTime")
                values.add(startTime)
                keys.add("EndTime")
                values.add(endTime)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                var phelper = PostDataHelper(keys, values, this@Alert_Activity)
                var response: String? = null
                if (settings!!.getBoolean(utils.OLDERTHAN_6MONTHS, false)) {
                    response = phelper.postDataNew(utils.ALERT_SHEDULE_LIST_OLD.trim { it <= ' ' })
                } else {
                    response = phelper.postDataNew(utils.ALERT_SHEDULE_LIST.trim { it <= ' ' })
                }

                if (response != null) {
                    utils.Logcats("response", response)
                    val mainobj = JSONObject(response)
                    val success = utils.hasStringForKey(mainobj, "success")
                    if (success == "Y") {
                        val items = utils.hasJsonForKey(mainobj, "Items")
                        val lastAlerts = utils.hasArrayForKey(items, "LastAlerts")
                        var alertsmap = HashMap<String, String>()

                        // An empty page sets isLoadMore to true; any page with rows sets it to
                        // false.
                        if (lastAlerts.length() == 0) {
                            isLoadMore = true

                        } else {
                            isLoadMore = false
                        }

                        for (i in 0 until lastAlerts.length()) {
                            val lastalertobj = lastAlerts.getJSONObject(i)
                            alertsmap.put("Message", utils.hasStringForKey(lastalertobj, "Message"))
                            alertsmap.put("Image", utils.hasStringForKey(lastalertobj, "Image"))
                            alertsmap.put("NotificationType", utils.hasStringForKey(lastalertobj, "NotificationType"))
                            alertsmap.put("DateCreated", utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(lastalertobj, "DateCreated")))
                            var highlighttarr = utils.hasArrayForKey(lastalertobj, "HighlightText")

                            if (highlighttarr.length() == 0) {
                                val notificationtype = utils.hasStringForKey(lastalertobj, "NotificationType")
                                alertsmap.put("HighlightText", "" + Character.toUpperCase(notificationtype.get(0)) + notificationtype.subSequence(1, notificationtype.length).toString().lowercase(Locale.getDefault()))

                            } else {
                                alertsmap.put("HighlightText", capitalizer(utils.hasStringForKey(highlighttarr.getJSONObject(0), "Text")!!))
                            }
                            more.add(alertsmap)
                            alertsmap = HashMap<String, String>()
                        }
                        // true is returned for an empty page too. The rows stay as they were, and
                        // only isLoadMore records the empty page.
                        return true
                    } else {
                        // Any success value other than "Y" clears isLoadMore and returns false, so
                        // onPostExecute also lowers page.
                        isLoadMore = false
                        return false
                    }


                }
            } catch (e: Exception) {
                e.printStackTrace()
                mProgressHUD.dialogcancel()
            }
            return false
        }
    }

    /**
     * Loads the first page of trips for the grid. It runs at start and again after a vehicle
     * filter is confirmed.
     */
    private inner class GetVihecleAlerts : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String> = arrayListOf<String>()
        internal var values: ArrayList<String> = arrayListOf<String>()
        private val mProgressHUD = ProgressHUD(applicationContext)
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        override fun onPreExecute() {
            super.onPreExecute()
            // The old trips are cleared before the request, so a failed reload leaves an empty
            // grid.
            if (vihecle_alertslist.size != 0) {
                vihecle_alertslist.clear()
            }
            this.mProgressHUD.show(this@Alert_Activity, "Loading...", true, true)
            this.mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result!!)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (result) {
                vihecle_alertslist.addAll(more)
            }
            // Grid visibility changes here only while the vehicle tab is shown. On the general
            // tab, the rows load quietly and the vehicle click decides what to show.
            if (GeneralClick) {
                if (vihecle_alertslist.size == 0) {
                    noTxt!!.setVisibility(View.VISIBLE)
                    gridview!!.setVisibility(View.GONE)
                } else {
                    noTxt!!.setVisibility(View.GONE)
                    gridview!!.setVisibility(View.VISIBLE)
                }
            }
            if (result) {
                // adap is created in onCreate, so the else branch runs only if that adapter is
                // missing.
                if (adap != null) {
                    adap!!.notifyDataSetChanged()
                } else {
                    adap = Alert_Gridadapter(applicationContext, vihecle_alertslist)
                    gridview!!.setAdapter(adap)
                }
                // The grid's scroll listener is attached only after a successful first page, so
                // paging cannot start before there are rows. A fresh one arms paging again for
                // the reloaded list.
                Listscrollclass = FeaturedListScrollClass()
                gridview!!.setOnScrollListener(Listscrollclass)
            }
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                // Vin goes out empty on this first page, while GetGetVihecleAlerts sends
                // VinNumber.
                keys.add("FleetId")
                values.add("" + FleetId)
                keys.add("Vin")
                values.add("")
                keys.add("UserToken")
                values.add("" + UserToken)
                keys.add("Page")
                // The page counter and the filter dates are captured together. GetGetVihecleAlerts
                // keeps asking with the dates this list was loaded with, even if filterstartdate
                // later changes for the general tab.
                vihecle_page = 1
                vihecle_filterstartdate = filterstartdate
                vihecle_filterendate = filterendate
                values.add("1")
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("Limit")
                // This Limit is a literal, not LIST_LIMIT.
                values.add("15")

                keys.add("CustomStartDate")
                // A chosen start date gets a midnight time and a chosen end date gets 23:59:59, so
                // the range covers both whole days. Empty dates go out empty.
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

                val helper = PostDataHelper(keys, values, this@Alert_Activity)

                val response = helper.postDataNew(utils.TIMESHEET_LIST.trim { it <= ' ' })
                if (response != null) {
                    utils.Logcats("response", response)
                    val mainobj = JSONObject(response)

                    val success = utils.hasStringForKey(mainobj, "success")
                    if (success == "Y") {
                        // A missing Items array still counts as success, with no rows.
                        val jsarray = utils.hasArrayForKey(mainobj, "Items")
                        if (jsarray != null) {
                            for (i in 0 until jsarray.length()) {
                                var jsobj = jsarray.getJSONObject(i)
                                var timesheetsmap = HashMap<String, String>()
                                timesheetsmap.put("DriverId", utils.hasStringForKey(jsobj, "DriverId"))

                                val endtime = utils.hasStringForKey(jsobj, "EndTime")
                                // A trip with no end time shows "In progress" and gets an empty
                                // Filter_ET, so opening it sends an empty EndTime.
                                if (endtime == "") {
                                    timesheetsmap.put("EndTime", "In progress")
                                    timesheetsmap.put("Filter_ET", "")
                                } else {
                                    timesheetsmap.put("Filter_ET", endtime)
                                    val date = utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), endtime)
                                    val enddatestring = utils.convertion_date_MMM(date)
                                    timesheetsmap.put("EndTime", enddatestring)
                                }

                                // The shown StartTime is converted by getDate, while Filter_ST
                                // keeps the raw value for the trip request.
                                timesheetsmap.put("StartTime", utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(jsobj, "StartTime"))!!)
                                timesheetsmap.put("DriverMappingId", utils.hasStringForKey(jsobj, "DriverMappingId"))
                                timesheetsmap.put("DriverName", utils.hasStringForKey(jsobj, "DriverName"))
                                timesheetsmap.put("Photo", utils.hasStringForKey(jsobj, "Photo"))
                                timesheetsmap.put("LicenseNo", utils.hasStringForKey(jsobj, "LicenseNo"))
                                timesheetsmap.put("AmberAuthToken", utils.hasStringForKey(jsobj, "AmberAuthToken"))
                                timesheetsmap.put("CarName", utils.hasStringForKey(jsobj, "CarName"))
                                timesheetsmap.put("CarPlateNo", utils.hasStringForKey(jsobj, "CarPlateNo"))

                                timesheetsmap.put("BrandImage", utils.hasStringForKey(jsobj, "BrandImage"))
                                timesheetsmap.put("Filter_ST", utils.hasStringForKey(jsobj, "StartTime"))
                                // Rows of this first page get no TripComplete entry. Only the rows
                                // of later pages, built by GetGetVihecleAlerts, get one.
                                more.add(timesheetsmap)
                                timesheetsmap = HashMap<String, String>()
                            }
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
    }

    /**
     * Loads the first page of general alerts. It runs at start and again after a general filter is
     * confirmed.
     */
    private inner class GetGeneralAlerts : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String> = arrayListOf<String>()
        internal var values: ArrayList<String> = arrayListOf<String>()
        private val mProgressHUD = ProgressHUD(applicationContext)
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        override fun onPreExecute() {
            super.onPreExecute()
            // The old general rows are cleared first, so a failed reload leaves the general tab
            // empty.
            if (general_alertslist.size != 0) {
                general_alertslist.clear()
            }
            mProgressHUD.show(this@Alert_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result!!)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // general_adapter is created in onCreate, so on success the rows normally appear
            // through notifyDataSetChanged alone.
            if (result) {
                general_alertslist.addAll(more)
                if (general_adapter != null) {
                    general_adapter!!.notifyDataSetChanged()
                } else {
                    general_adapter = AlertAdapter(applicationContext, general_alertslist)
                    lst_alerts!!.setAdapter(general_adapter)
                }
            }
            // right is shown only when there are rows. An empty result shows noTxt without hiding
            // the list or the grid.
            if (general_alertslist.size != 0) {
                lst_alerts!!.setVisibility(View.VISIBLE)
                noTxt!!.setVisibility(View.GONE)
                gridview!!.setVisibility(View.GONE)
                right.setVisibility(View.VISIBLE)
            } else {
                noTxt!!.setVisibility(View.VISIBLE)
            }
        }

        override fun doInBackground(vararg params: String): Boolean? {
            // A (re)load starts from the first page, with load-more armed again.
            page = 1
            isLoadMore = false
            // The dates this general list was loaded with, kept for MoreGetGeneralAlerts.
            general_filterstartdate = filterstartdate
            general_filterendate = filterendate
            try {
                keys.add("DriverId")
                values.add("" + DriverId)
                // The general request sends the filter dates as they are, without the time
                // suffixes the vehicle requests add.
                keys.add("StartTime")
                values.add(filterstartdate)
                keys.add("EndTime")
                values.add(filterendate)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                val phelper = PostDataHelper(keys, values, this@Alert_Activity)

                val response = phelper.postDataNew(utils.ALERT_GENERAL_LIST.trim { it <= ' ' })
                if (response != null) {
                    utils.Logcats("response", "general alert response;$response")

                    val mainobj = JSONObject(response)
                    val success = utils.hasStringForKey(mainobj, "success")
                    if (success == "Y") {
                        val items = utils.hasJsonForKey(mainobj, "Items")
                        val lastAlerts = utils.hasArrayForKey(items, "LastAlerts")
                        var alertsmap = HashMap<String, String>()
                        for (i in 0 until lastAlerts!!.length()) {
                            val lastalertobj = lastAlerts.getJSONObject(i)

                            // Each alert may carry scheduled start and end objects, each with a
                            // "date" and a "timezone" value.
                            val jsstartdateobj = utils.hasJsonForKey(lastalertobj, "ScheduledStartDate")
                            val jsenddateobj = utils.hasJsonForKey(lastalertobj, "ScheduledEndDate")

                            alertsmap.put("Image", utils.hasStringForKey(lastalertobj, "Image"))
                            alertsmap.put("NotificationType", utils.hasStringForKey(lastalertobj, "NotificationType"))

                            utils.Logcats("tag", "date creaqte value:" + utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(lastalertobj, "DateCreated")))
                            alertsmap.put("DateCreated", utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(lastalertobj, "DateCreated")))
                            var highlighttarr = utils.hasArrayForKey(lastalertobj, "HighlightText")

                            // Unlike the trip list, the general list keeps NotificationType or the
                            // first highlight Text unchanged, without capitalizing it.
                            if (highlighttarr!!.length() == 0) {
                                alertsmap.put("HighlightText", utils.hasStringForKey(lastalertobj, "NotificationType"))

                            } else {
                                alertsmap.put("HighlightText", utils.hasStringForKey(highlighttarr.getJSONObject(0), "Text"))
                            }

                            // An empty scheduled start date keeps the plain message. Otherwise
                            // both dates are converted in their own time zones, and a message
                            // "Service due" becomes "Service due from A to B", where A and B are
                            // formatted by convertion_date_MMM.
                            if (utils.hasStringForKey(jsstartdateobj, "date") == "") {
                                alertsmap.put("Message", utils.hasStringForKey(lastalertobj, "Message"))
                            } else {

                                val startdate = utils.getDate(utils.hasStringForKey(jsstartdateobj, "timezone"), utils.hasStringForKey(jsstartdateobj, "date"))
                                val enddate = utils.getDate(utils.hasStringForKey(jsenddateobj, "timezone"), utils.hasStringForKey(jsenddateobj, "date"))

                                alertsmap.put("Message", utils.hasStringForKey(lastalertobj, "Message") + " from " + utils.convertion_date_MMM(startdate) + " to " + utils.convertion_date_MMM(enddate))


                            }

                            more.add(alertsmap)
                            alertsmap = HashMap<String, String>()
                        }
                        // An empty LastAlerts still returns true, so the general tab shows noTxt
                        // rather than failing.
                        return true
                    } else {
                        // A success value other than "Y" returns false and leaves the cleared list
                        // empty.
                        return false
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
                mProgressHUD.dialogcancel()
            }
            return false
        }
    }

    /**
     * Loads the general page named by page and appends it, with the dates the general list was
     * first loaded with. It changes no view visibility.
     */
    internal inner class MoreGetGeneralAlerts : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String> = arrayListOf<String>()
        internal var values: ArrayList<String> = arrayListOf<String>()
        private val mProgressHUD = ProgressHUD(applicationContext)
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        override fun onPreExecute() {
            super.onPreExecute()

            // Each later general page shows the progress dialog, unlike later grid pages.
            mProgressHUD.show(this@Alert_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result!!)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (result) {
                general_alertslist.addAll(more)
                if (general_adapter != null) {
                    general_adapter!!.notifyDataSetChanged()
                } else {
                    general_adapter = AlertAdapter(applicationContext, general_alertslist)
                    lst_alerts!!.setAdapter(general_adapter)
                }
            } else {
                // A failed page is asked for again on the next scroll.
                page--
                isLoadMore = false
            }
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("StartTime")
                // The snapshot dates are used here, not filterstartdate, so a vehicle filter
                // confirmed meanwhile does not change this list's pages.
                values.add(general_filterstartdate)
                keys.add("EndTime")
                values.add(general_filterendate)
                keys.add("Page")
                values.add(page.toString())
                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                val phelper = PostDataHelper(keys, values, this@Alert_Activity)

                val response = phelper.postDataNew(utils.ALERT_GENERAL_LIST.trim { it <= ' ' })
                if (response != null) {
                    utils.Logcats("response", "general alert response;$response")

                    val mainobj = JSONObject(response)
                    val success = utils.hasStringForKey(mainobj, "success")
                    if (success == "Y") {
                        val items = utils.hasJsonForKey(mainobj, "Items")
                        val lastAlerts = utils.hasArrayForKey(items, "LastAlerts")
                        var alertsmap = HashMap<String, String>()
                        // An empty page sets isLoadMore to true; any page with rows sets it to
                        // false.
                        if (lastAlerts!!.length() == 0) {
                            isLoadMore = true
                        } else {
                            isLoadMore = false
                        }
                        for (i in 0 until lastAlerts.length()) {
                            val lastalertobj = lastAlerts.getJSONObject(i)

                            val jsstartdateobj = utils.hasJsonForKey(lastalertobj, "ScheduledStartDate")
                            val jsenddateobj = utils.hasJsonForKey(lastalertobj, "ScheduledEndDate")
                            // The message is built the same way as on the first general page, with
                            // the scheduled range appended when there is a start date.
                            if (utils.hasStringForKey(jsstartdateobj, "date") == "") {
                                alertsmap.put("Message", utils.hasStringForKey(lastalertobj, "Message"))
                            } else {

                                var startdate = utils.getDate(utils.hasStringForKey(jsstartdateobj, "timezone"), utils.hasStringForKey(jsstartdateobj, "date"))
                                var enddate = utils.getDate(utils.hasStringForKey(jsenddateobj, "timezone"), utils.hasStringForKey(jsenddateobj, "date"))

                                alertsmap.put("Message", utils.hasStringForKey(lastalertobj, "Message") + " from " + utils.convertion_date_MMM(startdate) + " to " + utils.convertion_date_MMM(enddate))

                            }

                            alertsmap.put("Image", utils.hasStringForKey(lastalertobj, "Image"))
                            alertsmap.put("NotificationType", utils.hasStringForKey(lastalertobj, "NotificationType"))

                            utils.Logcats("tag", "date creaqte value:" + utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(lastalertobj, "DateCreated")))

                            // The stored keys are the same as the first page's, so the adapter
                            // gets rows of one shape.
                            alertsmap.put("DateCreated", utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(lastalertobj, "DateCreated")))

                            var highlighttarr = utils.hasArrayForKey(lastalertobj, "HighlightText")

                            if (highlighttarr!!.length() == 0) {
                                // Later general pages fall back to NotificationType, as the first page does.
                                alertsmap.put("HighlightText", utils.hasStringForKey(lastalertobj, "NotificationType"))
                            } else {
                                alertsmap.put("HighlightText", utils.hasStringForKey(highlighttarr.getJSONObject(0), "Text"))
                            }

                            more.add(alertsmap)
                            alertsmap = HashMap<String, String>()
                        }
                        return true
                    } else {
                        // A reply whose success is not "Y" sets isLoadMore just like an empty
                        // page, until onPostExecute arms it again for the failed page.
                        isLoadMore = true
                        return false
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
                mProgressHUD.dialogcancel()
            }
            return false
        }
    }


    // Loads the next page of vehicle alerts and appends it to the grid.
    inner class GetGetVihecleAlerts : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String> = arrayListOf<String>()
        internal var values: ArrayList<String> = arrayListOf<String>()
        internal var response: String? = null
        internal var enginestatus: String? = null
        internal var enginecount: String? = null
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()


        /**
         * vihecle_page has already been raised by the scroll listener when this runs. The dates
         * come from the snapshot taken by GetVihecleAlerts.
         */
        override fun doInBackground(vararg params: String): Boolean? {
            var endDate = ""
            var endTimeString = ""
            try {
                keys.add("FleetId")
                values.add("" + FleetId)
                keys.add("Vin")

                // Later pages send the stored VinNumber, where the first page sent an empty Vin.
                values.add("" + VinNumber)
                keys.add("UserToken")
                values.add("" + UserToken)
                keys.add("Page")
                values.add(vihecle_page.toString())
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("Limit")
                // Unlike the first page's literal 15, later pages follow LIST_LIMIT, the same
                // value noMoreList is compared against.
                values.add(LIST_LIMIT.toString())
                keys.add("CustomStartDate")
                // The same suffixes as on the first page: midnight for the start date and 23:59:59
                // for the end date.
                if (vihecle_filterstartdate.length != 0) {
                    values.add(vihecle_filterstartdate + " 00:00:00")
                } else {
                    values.add(vihecle_filterstartdate)
                }

                keys.add("CustomEndDate")
                if (vihecle_filterendate.length != 0) {
                    values.add(vihecle_filterendate + " 23:59:59")
                } else {
                    values.add(vihecle_filterendate)
                }

                val helper = PostDataHelper(keys, values, this@Alert_Activity)

                val response = helper.postDataNew(utils.TIMESHEET_LIST.trim { it <= ' ' })
                if (response != null) {
                    utils.Logcats("response", response)
                    val mainobj = JSONObject(response)

                    val success = utils.hasStringForKey(mainobj, "success")
                    if (success == "Y") {
                        val jsarray = utils.hasArrayForKey(mainobj, "Items")
                        if (jsarray != null) {
                            for (i in 0 until jsarray.length()) {
                                val jsobj = jsarray.getJSONObject(i)
                                var timesheetsmap = HashMap<String, String>()
                                timesheetsmap.put("DriverId", utils.hasStringForKey(jsobj, "DriverId"))

                                // endDate keeps the raw EndTime and endTimeString the converted
                                // one. Both are set again for every row, in either branch, so no
                                // value carries over from the previous row.
                                endDate = utils.hasStringForKey(jsobj, "EndTime")!!
                                if (endDate == "") {
                                    timesheetsmap.put("EndTime", "In progress")
                                    endTimeString = ""

                                } else {
                                    endTimeString = utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(jsobj, "EndTime"))!!
                                    val date = utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), endDate)
                                    val enddatestring = utils.convertion_date_MMM(date)
                                    timesheetsmap.put("EndTime", enddatestring)
                                }

                                timesheetsmap.put("StartTime", utils.getDate(utils.hasStringForKey(mainobj, "ServerTz"), utils.hasStringForKey(jsobj, "StartTime"))!!)

                                timesheetsmap.put("DriverMappingId", utils.hasStringForKey(jsobj, "DriverMappingId"))
                                timesheetsmap.put("DriverName", utils.hasStringForKey(jsobj, "DriverName"))
                                timesheetsmap.put("Photo", utils.hasStringForKey(jsobj, "Photo"))
                                timesheetsmap.put("LicenseNo", utils.hasStringForKey(jsobj, "LicenseNo"))
                                timesheetsmap.put("AmberAuthToken", utils.hasStringForKey(jsobj, "AmberAuthToken"))
                                timesheetsmap.put("CarName", utils.hasStringForKey(jsobj, "CarName"))
                                timesheetsmap.put("CarPlateNo", utils.hasStringForKey(jsobj, "CarPlateNo"))
                                timesheetsmap.put("BrandImage", utils.hasStringForKey(jsobj, "BrandImage"))
                                // Filter_ET holds the raw end time, or an empty value for a trip
                                // in progress, just as on the first page.
                                timesheetsmap.put("Filter_ET", endDate)
                                timesheetsmap.put("Filter_ST", utils.hasStringForKey(jsobj, "StartTime"))

                                // A trip without an end time gets TripComplete "1". Otherwise
                                // utils.Comparedate on the converted end time decides: "1" when it
                                // returns true, "0" when it does not.
                                if (endTimeString == "") {
                                    timesheetsmap.put("TripComplete", "1")
                                } else {
                                    if (utils.Comparedate(endTimeString)) {
                                        timesheetsmap.put("TripComplete", "1")
                                    } else {
                                        timesheetsmap.put("TripComplete", "0")
                                    }
                                }
                                more.add(timesheetsmap)
                                timesheetsmap = HashMap<String, String>()

                            }
                        }
                        // The rows of this page. For example, 7 is below a LIST_LIMIT of 15, so
                        // noMoreList becomes true.
                        utils.Logcats("tag", "vihecle alerts size:${more.size} < $LIST_LIMIT")
                        // Fewer than a full page came back, so there is nothing more to load.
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

        /**
         * Grid paging shows no progress dialog.
         */
        override fun onPreExecute() {

        }

        override fun onPostExecute(resp: Boolean?) {

            try {
                // On success, noMoreList decides the grid's paging. A full page of 15 leaves
                // noMoreList false and clears myloading, so the next scroll near the end asks for
                // vihecle_page + 1. A short page keeps myloading true, and no further page is
                // asked for.
                if (resp!!) {
                    vihecle_alertslist.addAll(more)
                    adap!!.notifyDataSetChanged()


                    // Once a page has been requested, scroll-state changes no longer touch
                    // myloading, so this method alone reopens or ends the grid's paging.
                    if (noMoreList) {
                        Listscrollclass.myloading = true
                        adap!!.notifyDataSetChanged()
                    } else {
                        adap!!.notifyDataSetChanged()
                        Listscrollclass.myloading = false
                    }
                } else {
                    // A failed page is asked for again on the user's next scroll, as the first was.
                    vihecle_page--
                    Listscrollclass = FeaturedListScrollClass()
                    gridview!!.setOnScrollListener(Listscrollclass)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    // Requests the next page of vehicle alerts when the grid is scrolled near its end.
    inner class FeaturedListScrollClass : AbsListView.OnScrollListener {
        /**
         * While true, onScroll starts no load. It starts true, so nothing loads before the user
         * scrolls.
         */
        internal var myloading = true
        /**
         * How many items may remain after the last visible one before the next page is requested.
         */
        private val myvisibleThreshold = 1
        /**
         * Counts the pages requested through this instance. While it is zero, scroll-state changes
         * drive myloading.
         */
        private var mystopOverLoading = 0
        /**
         * Before any page is requested, a moving scroll clears myloading and coming to rest sets
         * it again. The first request can therefore only start during a scroll.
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
            // An empty grid never starts a load.
            if (totalItemCount > 0) {
                // Loads when at most one item remains below the visible ones. With 15 items and 6
                // visible, first item 8 gives 9 <= 9 and loads, while first item 7 gives 9 <= 8
                // and does not.
                if (!myloading && totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                    // Once above zero, the counter stops onScrollStateChanged from changing
                    // myloading.
                    mystopOverLoading = mystopOverLoading + 1
                    // The counter is raised before the task starts, so GetGetVihecleAlerts asks
                    // for the next page.
                    vihecle_page++
                    GetGetVihecleAlerts().execute("")
                    // Set at once so further onScroll calls during the same fling do not queue
                    // duplicate pages. GetGetVihecleAlerts clears it only when a full page came
                    // back. A failed load puts a fresh listener in place for the next scroll.
                    myloading = true
                }
            }
        }
    }
}
