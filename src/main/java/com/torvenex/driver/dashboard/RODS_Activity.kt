/*
 * Shows one day's duty-status log rows for a driver and lets the driver add to and edit them.
 * GetRodsloglist fetches the day from the server and passes each item through refreshlist into
 * rodslist, where index 0 is an empty header map. SetAdapter then sums hours per type and
 * refreshes the RodsAdapter, which holds that same list. Rows added through refreshlist with an
 * empty id stay local until the save button posts them together through AddRodslog; edits to rows
 * that already have an id are posted at once through EditLogs. The date picker reloads the list
 * for another day, the chart icon hands the rows to Activity_Chart as points, and AlertTask loads
 * the vehicles available in a time window for the log dialog.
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
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.torvenex.driver.R
import com.torvenex.driver.adapter.RodsAdapter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.Dialog_Rodslog
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.github.mikephil.charting.data.Entry
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both picker callbacks, so the pickers opened here report back to onTimeSet and
 * onDateSet on this same instance.
 */
class RODS_Activity : AppCompatActivity(), TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    internal lateinit var fab_linear: LinearLayout
    /**
     * Set to the server item count plus one (for the header map) on each load, which is the list
     * size right after loading. SetAdapter shows the save button whenever the size differs from
     * it, for example after a local row was added.
     */
    internal var previousCount: Int = 0
    /**
     * These four totals are in hours. SetAdapter rebuilds them from the rows; init and onDateSet
     * reset them before a reload.
     */
    var OffDuty: Float = 0.toFloat()
    var OnDuty: Float = 0.toFloat()
    var Sleep: Float = 0.toFloat()
    var Drive: Float = 0.toFloat()

    /**
     * The day being viewed, first taken from the "DATE" intent extra and later written by
     * onDateSet as "dd-MM-yyyy". The server request window is built from it.
     */
    private var selected_date: String? = null
    private var UserId: String? = null
    private var FleetId: String? = null
    private var DriverId: String? = null
    private var AccessToken: String? = null
    private var UserToken: String? = null
    private var VinNumber: String? = null
    /**
     * Index 0 is always an empty map and real rows start at index 1, so every loop over it starts
     * at 1. A row whose LOG_ID is empty has not been saved to the server yet.
     */
    lateinit var rodslist: ArrayList<HashMap<String, String>>
    private var lst_rods: ListView? = null
    internal var adapter: RodsAdapter? = null
    internal lateinit var fab: Button
    private var settings: SharedPreferences? = null
    /**
     * Starts equal to selected_date, but GetRodsloglist overwrites it with the date part of each
     * item's StartTime. It becomes LOG_DATE for new rows and the ReportingDate sent on save and
     * edit.
     */
    var selectedDate: String? = null
    private var currencyCode: String? = null
    /**
     * Recomputed on each back press: true when at least one row past the header has an empty
     * LOG_ID.
     */
    internal var hasUnsavedRow = false
    private var btn_add: Button? = null
    private var btn_addlog: LinearLayout? = null
    /**
     * Index into rodslist of the row being edited. refreshlist and onTimeSet read it only while
     * isEdit is true.
     */
    var editPos: Int = 0
    private var right: LinearLayout? = null
    private var img_calander: ImageView? = null
    private var img_map: ImageView? = null
    private var spnlist: ArrayList<String>? = null
    /**
     * Read and written only through getTIME_TO and setTIME_TO.
     */
    var timeTo: Int = 0
    private var noTxt: TextView? = null
    /**
     * Decides whether refreshlist overwrites the row at editPos or appends a new row. The fab
     * click sets it to false.
     */
    var isEdit: Boolean = false


    /**
     * LIST_LIMIT and page are sent as "Limit" and "Page" by AlertTask and AddRodslog. AlertTask
     * resets page to 1 before each request.
     */
    private val LIST_LIMIT = 15
    private var page = 1
    private var mBundle: Bundle? = null
    /**
     * Captured once, when the activity is created. The date picker opens on this day each time and
     * does not follow the day chosen last.
     */
    internal var now = Calendar.getInstance()
    /**
     * Both filter values are written by getAmberToken and read only by AlertTask as its custom
     * time window.
     */
    private var filterstartdate = ""
    private var filterendate = ""
    private val utils = AmberUtils()
    lateinit var dialog_rodslog: Dialog_Rodslog
    private lateinit var mActivity_Rods: RODS_Activity
    /**
     * Filled by AlertTask with one map per vehicle item. carnamelist holds the CarName values in
     * the same order.
     */
    var carlist = ArrayList<HashMap<String, String>>()
    var carnamelist = ArrayList<String>()

    var chartEntry = ArrayList<Entry>()

    /**
     * Returns this activity. As a side effect it sets mActivity_Rods, so the adapter and dialog
     * that receive it get the live instance.
     */
    fun getInstance(): RODS_Activity {
        mActivity_Rods = this
        return mActivity_Rods
    }

    /**
     * Builds the custom action bar, reads the stored credentials, and then runs init only when
     * utils reports a data connection. Without a connection only the internet alert appears and no
     * list is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity_Rods = this
        val actionBar = supportActionBar
        // The title is read before the custom view replaces the default one, so the same text can
        // be shown in txt_header_title.
        val title = actionBar!!.title
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        val inflator = this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val params = ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT)
        val v = inflator.inflate(R.layout.custom_actionbar, null)

        val left = v.findViewById<LinearLayout>(R.id.left_linear)
        val tv_title = v.findViewById<TextView>(R.id.txt_header_title)
        right = v.findViewById<LinearLayout>(R.id.right_linear)
        img_calander = v.findViewById<ImageView>(R.id.img_logout)
        img_map = v.findViewById<ImageView>(R.id.img_notification)
        // On API 21 and later the drawables are resolved against the app theme; older versions use
        // the theme-less overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img_calander!!.setImageDrawable(resources.getDrawable(R.drawable.calendar, applicationContext.theme))
            img_map!!.setImageDrawable(resources.getDrawable(R.drawable.chart, applicationContext.theme))
        } else {
            img_calander!!.setImageDrawable(resources.getDrawable(R.drawable.calendar))
            img_map!!.setImageDrawable(resources.getDrawable(R.drawable.chart))
        }
        // The whole left area acts as the chart button: a tap there runs img_map's click handler.
        left.setOnClickListener { img_map!!.performClick() }
        tv_title.text = title!!.toString()
        left.visibility = View.VISIBLE
        right!!.visibility = View.VISIBLE
        actionBar.setCustomView(v, params)
        setContentView(R.layout.activity_rods)
        rodslist = ArrayList()
        spnlist = utils.getRodsType()
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        AccessToken = settings!!.getString(utils.AMBERAUTHTOKEN, "")
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        VinNumber = settings!!.getString(utils.VINNUMBER, "")
        DriverId = settings!!.getString(utils.DRIVERID, "")
        UserId = settings!!.getString(utils.UserID, "")
        FleetId = settings!!.getString(utils.FLEETID, "")
        // The dialog gets this activity both as its context and as the object it reports back to.
        dialog_rodslog = Dialog_Rodslog(this@RODS_Activity, getInstance())
        if (!utils.isDataConnected(applicationContext))
            utils.InternetAlert(this@RODS_Activity)
        else
            init()
    }

    private fun init() {
        mBundle = Bundle()
        // The launching intent must carry extras with "DATE"; without any extras the !! throws
        // here.
        selected_date = intent.extras!!.getString("DATE")
        selectedDate = selected_date
        btn_addlog = findViewById<LinearLayout>(R.id.btn_addlog)

        btn_add = findViewById<Button>(R.id.btn_add)
        btn_add!!.setOnClickListener{  btn_addlog!!.performClick() }
        noTxt = findViewById<TextView>(R.id.noTxt)
        noTxt!!.visibility = View.GONE
        // Collects every unsaved row (empty LOG_ID) past the header into one StatusLog array. The
        // request is sent from inside the loop on its last index, so it goes out once. With only
        // the header row, or with no unsaved rows, nothing is sent.
        btn_addlog!!.setOnClickListener(View.OnClickListener {
            val mainJsonObject = JSONObject()
            val array = JSONArray()
            val listsize = rodslist.size
            for (k in 1 until listsize) {
                val listmap = rodslist[k]
                // refreshlist sets LOG_ID on every row it adds, so rows past the header are
                // expected to have the key.
                if (listmap[utils.LOG_ID]!!.length == 0) {
                    val jsonObject = JSONObject()
                    try {
                        val type = listmap[utils.LOG_TYPE]
                        var date = listmap[utils.LOG_DATE]
                        val startTime = listmap[utils.LOG_START_TIME]
                        val end = listmap[utils.LOG_END_TIME]
                        val descripotion = listmap[utils.LOG_DESCRIPTION]
                        val amberAuthToken = listmap[utils.LOG_AMBERTOKEN]
                        val mapid = listmap[utils.LOG_MAPID]
                        // A slash-separated LOG_DATE is rewritten with dashes before the time is
                        // appended after a space, giving values such as date + " 08:00:00".
                        if (date!!.contains("/"))
                            date = date.replace("/", "-")
                        jsonObject.put("Type", type)
                        jsonObject.put("AmberAuthToken", amberAuthToken)
                        jsonObject.put("DriverMappingId", mapid)
                        jsonObject.put("StartDateTime", date + " " + startTime)
                        jsonObject.put("EndDateTime", date + " " + end)
                        jsonObject.put("Remarks", descripotion)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The object is added even when a put above threw, in which case it carries
                    // only the fields set before the failure.
                    array.put(jsonObject)
                }
                if (k == rodslist.size - 1) {
                    try {
                        mainJsonObject.put("StatusLog", array)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // AddRodslog finishes the activity on success, so unsaved rows are not kept
                    // after a successful save.
                    if (array.length() > 0) {
                        if (!utils.isDataConnected(applicationContext))
                            utils.InternetAlert(this@RODS_Activity)
                        else
                            AddRodslog(mainJsonObject).execute()
                    }
                }
            }
        })

        // The right area forwards taps to the calendar icon.
        right!!.setOnClickListener { img_calander!!.performClick() }
        // Opens the date picker with no day later than today. The chosen day comes back through
        // onDateSet.
        img_calander!!.setOnClickListener(View.OnClickListener {
            val datePickerDialog = DatePickerDialog.newInstance(
                    this@RODS_Activity, now.get(Calendar.YEAR), // Initial year selection
                    now.get(Calendar.MONTH), // Initial month selection
                    now.get(Calendar.DAY_OF_MONTH) // Inital day selection
            )
            datePickerDialog.setTitle("SELECT DATE")
            datePickerDialog.setAccentColor(resources.getColor(R.color.highlight_new_bg_color))
            datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2)
            datePickerDialog.setOnCancelListener {
                datePickerDialog.dismiss()
            }
            datePickerDialog.setCancelable(true)
            datePickerDialog.setMaxDate(Calendar.getInstance())
            datePickerDialog.show(supportFragmentManager, "Datepickerdialog")
        })
        lst_rods = findViewById<ListView>(R.id.lst_rods)
        fab = findViewById<Button>(R.id.fab)

        fab_linear = findViewById(R.id.fab_linear)
        fab_linear.setOnClickListener{fab.performClick()}
        // Opens the log dialog for a new row. notifyDataSetChanged first brings the list view up
        // to date with any local changes.
        fab.setOnClickListener(View.OnClickListener {
            if (adapter != null)
                adapter!!.notifyDataSetChanged()

            dialog_rodslog.show()
            isEdit = false
        })


        // The adapter holds rodslist itself rather than a copy, so changes made to the list show
        // after notifyDataSetChanged.
        adapter = RodsAdapter(this@RODS_Activity, rodslist, getInstance())
        lst_rods!!.adapter = adapter
        img_map!!.setOnClickListener(View.OnClickListener {
            // The points are the day's current rows in time order, whatever was added, edited or deleted. Each row
            // gives two points, start and end, at the same height: the type index plus one, so the four types plot
            // at 1 to 4.
            chartEntry.clear()
            // The header map is dropped. Sorting compares the start times as strings, which keeps
            // clock order for zero-padded "HH:mm:ss". A type missing from spnlist plots at height
            // 1, because getSpnPosition returns 0 for it.
            for (row in rodslist.drop(1).sortedBy { it[utils.LOG_START_TIME] }) for (t in listOf(utils.LOG_START_TIME, utils.LOG_END_TIME))
                chartEntry.add(Entry(chartHour(row[t]!!), (getSpnPosition(row[utils.LOG_TYPE]!!) + 1).toFloat()))
            utils.Logcats("tag", "chart entery:" + chartEntry.size)
            // The points go under the "array" key, and the chart opens only when there is at least
            // one row.
            mBundle?.putParcelableArrayList("array", chartEntry)
            if (chartEntry.size != 0) {
                val intent = Intent(this@RODS_Activity, Activity_Chart::class.java)
                intent.putExtras(mBundle!!)
                startActivity(intent)
            }
        })

        img_map!!.visibility = View.VISIBLE
        fab.visibility = View.VISIBLE
        btn_addlog!!.visibility = View.GONE

        // The totals start from zero before the first load, which then sums them in SetAdapter.
        OffDuty = 0.toFloat()
        OnDuty = 0.toFloat()
        Sleep = 0.toFloat()
        Drive = 0.toFloat()
        GetRodsloglist().execute()
    }

    /**
     * Reverses the three dash-separated parts of selectedDate, so a day-month-year value becomes
     * year-month-day, then adds the given times. AlertTask then fetches the vehicles for that
     * window.
     */
    fun getAmberToken(starttime: String, endtime: String) {
        val split = selectedDate!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        filterstartdate = split[2] + "-" + split[1] + "-" + split[0] + " " + starttime
        filterendate = split[2] + "-" + split[1] + "-" + split[0] + " " + endtime

        AlertTask().execute("")

    }


    /**
     * Counts hours per type over all rows past the header and refreshes the list views. It creates
     * the adapter if none exists yet.
     */
    fun SetAdapter() {
        val listsize = rodslist.size
        if (previousCount != listsize)
            // Only shows the button; this method never hides it again.
            btn_addlog!!.visibility = View.VISIBLE

        // The type totals are summed afresh from every row on each call.
        OffDuty = 0f
        // Without this reset the totals from the previous call would be counted twice.
        OnDuty = 0f
        Sleep = 0f
        Drive = 0f
        // Index 0 is the header map, so summing starts at 1.
        for (i in 1 until listsize) {
            val stime = rodslist[i][utils.LOG_START_TIME]
            val etime = rodslist[i][utils.LOG_END_TIME]
            val type = rodslist[i][utils.LOG_TYPE]
            var pos: Int? = null

            if (type != null)
                pos = getSpnPosition(type)

            var startHour = "00"
            var startMin = "00"

            var endHour = "00"
            var endMin = "00"
            // A time without a colon counts as "00:00". Otherwise only its hour and minute are
            // passed to getTotalHours, for example "08:30:00" becomes "08:30".
            if (stime!!.contains(":")) {
                val split = stime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                startHour = split[0] // startHour
                startMin = split[1] // startMinute
            }

            if (etime!!.contains(":")) {
                val split = etime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                endHour = split[0] // endHour
                endMin = split[1] // endMinute
            }
            // The result is a string and is parsed as a float below, so it must be a plain number
            // of hours.
            val timeDiff = utils.getTotalHours(startHour + ":" + startMin, endHour + ":" + endMin)

            // Type index 0 adds to OffDuty, 1 to Sleep, 2 to Drive and 3 to OnDuty. Any other
            // index, or a missing type, adds to none of them.
            if (pos == null || pos != 0) {
                if (pos == null || pos != 1) {
                    if (pos == null || pos != 2) {
                        if (pos != null && pos == 3) {
                            OnDuty += java.lang.Float.parseFloat(timeDiff)
                        }
                    } else {
                        Drive += java.lang.Float.parseFloat(timeDiff)

                    }
                } else {
                    Sleep += java.lang.Float.parseFloat(timeDiff)
                }
            } else {
                OffDuty += java.lang.Float.parseFloat(timeDiff)
            }
            utils.Logcats("tag", "values of serive 896:" + OnDuty + "\n" + Drive + "\n" + Sleep + "\n" + OffDuty)
        }

        if (adapter != null) {
            // CHART_SET2 is reset to false only when an adapter already exists.
            val editor = settings!!.edit()
            editor.putBoolean(utils.CHART_SET2, false)
            editor.commit()

            adapter!!.notifyDataSetChanged()
            lst_rods!!.visibility = View.VISIBLE
            img_map!!.visibility = View.VISIBLE
            noTxt!!.visibility = View.GONE
        } else {
            // This branch runs only if init never created the adapter.
            adapter = RodsAdapter(this@RODS_Activity, rodslist, getInstance())
            lst_rods!!.adapter = adapter
            noTxt!!.visibility = View.GONE
            img_map!!.visibility = View.VISIBLE
            lst_rods!!.visibility = View.VISIBLE
        }
    }

    /**
     * Back is intercepted only when the list holds rows beyond the header. It then looks for the
     * first unsaved row and offers a choice to stay or to leave without saving.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val listsize = rodslist.size
        if (keyCode == KeyEvent.KEYCODE_BACK && listsize > 1) {
            hasUnsavedRow = false
            for (k in 1 until listsize) {
                val listmap = rodslist[k]
                // The first unsaved row found is enough: the dialog is shown once and the loop
                // stops.
                if (listmap[utils.LOG_ID] != null && listmap[utils.LOG_ID]!!.length == 0) {
                    hasUnsavedRow = true
                    // Turns the add button orange as a hint to save.
                    btn_add!!.setBackgroundResource(R.drawable.orange_rectangle)
                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.alert_dialog_content_lay)
                    val ed_content = dialog
                            .findViewById<EditText>(R.id.ed_content)
                    ed_content.isEnabled = false
                    val tv_title = dialog.findViewById<TextView>(R.id.title)
                    tv_title.text = "Time Sheet Alert"
                    ed_content
                            .setText("Your changes not saved ! Please SAVE your logs before leaving this page otherwise your changes will be lost.")
                    val submit = dialog.findViewById<Button>(R.id.btn_submit)
                    val cancel = dialog.findViewById<Button>(R.id.btn_cancel)
                    submit.text = "STAY"
                    cancel.text = "EXIT"
                    // EXIT closes the activity without sending the unsaved rows.
                    cancel.setOnClickListener {
                        dialog.dismiss()
                        finish()
                    }
                    submit.setOnClickListener { dialog.dismiss() }
                    dialog.window!!
                            .setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.show()
                    break
                }
            }
            // While an unsaved row is left, back keeps returning true and leaving happens only
            // through EXIT.
            if (hasUnsavedRow)
                return true

        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * With isEdit set, the row at editPos is overwritten in place; otherwise a new row map is
     * appended. When the list is empty the header map is added first, so the first real row lands
     * at index 1.
     */
    fun refreshlist(token: String, id: String, type: String, startTime: String, endTime: String, description: String, selectedItemPosition: Int, mapid: String, toltime: String) {
        utils.Logcats("tag", "check refresh list token")
        utils.Logcats("tag", "values of serive of totl;" + toltime)
        if (isEdit) {
            val k = editPos
            utils.Logcats("tag", "check refresh list token edited")
            rodslist[k][utils.LOG_START_TIME] = startTime
            rodslist[k][utils.LOG_END_TIME] = endTime
            rodslist[k][utils.LOG_DESCRIPTION] = description
            rodslist[k][utils.LOG_TYPE] = type
            rodslist[k][utils.LOG_AMBERTOKEN] = token
            rodslist[k][utils.LOG_MAPID] = mapid
            rodslist[k][utils.LOG_TOLTIME] = toltime
            val date = rodslist[k][utils.LOG_DATE]
            // A row that already has a server id is sent to the server right away through
            // EditLogs, which refreshes the totals on success. An unsaved row is only recalculated
            // locally and is sent later by the save button.
            if ((rodslist[k][utils.LOG_ID] + "").length != 0) {
                if (!utils.isDataConnected(applicationContext))
                    utils.InternetAlert(this@RODS_Activity)
                else
                    EditLogs(token, mapid, rodslist[k][utils.LOG_ID] + "", date + " " + startTime, date + " " + endTime, description, type).execute()
            } else {
                SetAdapter()
            }

        } else {
            val map1 = HashMap<String, String>()
            map1[utils.LOG_ID] = id
            map1[utils.LOG_DATE] = selectedDate!!
            map1[utils.LOG_START_TIME] = startTime
            map1[utils.LOG_END_TIME] = endTime
            map1[utils.LOG_TYPE] = type
            map1[utils.LOG_DESCRIPTION] = description
            map1[utils.LOG_AMBERTOKEN] = token
            map1[utils.LOG_MAPID] = mapid

            map1[utils.LOG_TOLTIME] = toltime
            // The auth token is left out of the logged row.
            utils.Logcats("tag", "values of serive refresh list mapping values are:637:" + map1.filterKeys { it != utils.LOG_AMBERTOKEN }.toString())


            if (rodslist.size == 0)
                rodslist.add(HashMap())

            // Nothing here refreshes the views: GetRodsloglist calls SetAdapter after its load,
            // and other callers must refresh the views themselves.
            rodslist.add(map1)


        }

    }

    /** A "HH:mm:ss" time as the chart's x value: the hour, then the minutes as convertMintoPercentage gives them. */
    private fun chartHour(time: String): Float {
        // Expects at least hour and minute separated by colons. With 0 minutes, "08:00:00" gives
        // "08.0", which is 8.0.
        val st = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val stmin = Integer.parseInt(st[1])
        var stminPercent = stmin
        if (stmin != 0)
            stminPercent = utils.convertMintoPercentage(stmin)
        // The x value is built by joining text, so the part after the dot is exactly the digits
        // that convertMintoPercentage returns.
        return java.lang.Float.parseFloat(st[0] + "." + stminPercent)
    }

    /**
     * Formats the picked time as zero-padded "HH:mm:00" (hour 9, minute 5 gives "09:05:00") and
     * hands it to the dialog only if it passes the overlap checks against the day's rows.
     */
    override fun onTimeSet(view: TimePickerDialog, hourOfDay: Int, minute: Int, second: Int) {
        val hourString = if (hourOfDay < 10) "0" + hourOfDay else "" + hourOfDay
        val minuteString = if (minute < 10) "0" + minute else "" + minute

        val listsize = rodslist.size
        val time = "$hourString:$minuteString:00"
        // With no rows yet (or only the header placeholder), any time is accepted and recorded as
        // the last update time.
        if (listsize > 1) {
            if (isEdit) {
                val k = editPos
                val starttime = rodslist[k].get(utils.LOG_START_TIME)
                val endtime = rodslist[k].get(utils.LOG_END_TIME)
                val parser = SimpleDateFormat("HH:mm:ss")
                try {
                    val date_startime = parser.parse(starttime)
                    val date_endtime = parser.parse(endtime)
                    val date = parser.parse(time)
                    // When editing, a time strictly inside the edited row's own span is accepted
                    // at once. A time equal to its start or end does not take this shortcut.
                    if (date.after(date_startime) && date.before(date_endtime)) {
                        Dialog_Rodslog.setTime(time)
                        return
                    }
                    // setTime runs once for each row that passes, and the first row that fails
                    // shows the toast and stops this loop.
                    for (i in 1 until listsize) {
                        val listmap = rodslist[i]
                        val stimeinlist = listmap[utils.LOG_START_TIME]
                        val etimeinlist = listmap[utils.LOG_END_TIME]
                        if (utils.checktime_inbetween(stimeinlist, etimeinlist, time))
                            Dialog_Rodslog.setTime(time)
                        else {
                            Toast.makeText(applicationContext, "Time already exist in  previous log records", Toast.LENGTH_SHORT).show()
                            break
                        }

                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }
            // This check also runs after the edit branch above when that branch did not return, so
            // in that case each row is checked a second time.
            for (i in 1 until listsize) {
                val listmap = rodslist[i]
                val stimeinlist = listmap[utils.LOG_START_TIME]
                val etimeinlist = listmap[utils.LOG_END_TIME]
                if (utils.checktime_inbetween(stimeinlist, etimeinlist, time))
                    Dialog_Rodslog.setTime(time)
                else {
                    Toast.makeText(applicationContext, "Time already exist in  previous log records", Toast.LENGTH_SHORT).show()
                    return
                }
            }

        } else {
            // With only the header row, or no rows at all, no overlap check applies.
            utils.LAST_UPDATE_TIME = time
            Dialog_Rodslog.setTime(time)
        }
    }

    /**
     * Passes the time to the dialog only when utils.checktimings accepts it after lasttime.
     * Otherwise it clears the dialog's time and shows a toast.
     */
    private fun timeValidation(lasttime: String, now: String) {
        if (utils.checktimings(lasttime, now))
            Dialog_Rodslog.setTime(now)
        else {
            Dialog_Rodslog.setTime("")
            Toast.makeText(applicationContext, "Please select time grater than previous time", Toast.LENGTH_SHORT).show()
        }

    }

    fun getTIME_TO(): Int {
        return timeTo
    }

    fun setTIME_TO(timeTo: Int) {
        this.timeTo = timeTo
    }

    /**
     * monthOfYear starts at 0, so 1 is added. dayOfMonth 5 and monthOfYear 0 give "05-01-yyyy", in
     * the same day-month-year form used for the request window.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val month = monthOfYear + 1
        val dd = if (dayOfMonth < 10) "0" + dayOfMonth else "" + dayOfMonth
        val mm = if (month < 10) "0" + month else "" + month
        val yy = year.toString()
        selected_date = dd + "-" + mm + "-" + yy
        if (selectedDate != null) {
            // The local list is cleared only when the date really changes. The reload
            // below clears it again before fetching.
            if (selectedDate != selected_date && rodslist.size != 0) {
                rodslist.clear()
                // adapter was created in init, which must have run before the date picker can be
                // opened.
                adapter!!.notifyDataSetChanged()
            }
        }
        // From here on selectedDate is the new day, until GetRodsloglist overwrites it from the
        // items it loads.
        selectedDate = selected_date
        OffDuty = 0.toFloat()
        OnDuty = 0.toFloat()
        Sleep = 0.toFloat()
        Drive = 0.toFloat()

        if (!utils.isDataConnected(applicationContext))
            utils.InternetAlert(this@RODS_Activity)
        else
            GetRodsloglist().execute()
    }

    /**
     * A linear search of spnlist. A type that is not found, or an empty spnlist, gives 0, so such
     * rows are treated as the first type.
     */
    private fun getSpnPosition(type: String): Int {
        var pos = 0
        val listsize = spnlist!!.size
        for (i in 0 until listsize) {
            if (type == spnlist!!.get(i)) {
                pos = i
                break
            }
        }
        return pos
    }


    /**
     * Posts the custom window from getAmberToken and fills carlist and carnamelist. The dialog's
     * vehicle list opens only when at least one vehicle came back.
     */
    inner class AlertTask : AsyncTask<String, Void, Boolean>() {

        /**
         * keys and values are filled in step, so the entry at each index of keys pairs with the
         * entry at the same index of values.
         */
        internal var keys: ArrayList<String>
        internal var values: ArrayList<String>
        private val mProgressHUD: ProgressHUD
        internal var response: String? = null
        internal var context: Context? = null

        init {
            keys = ArrayList()
            values = ArrayList()
            mProgressHUD = ProgressHUD(this@RODS_Activity)
        }

        override fun onPreExecute() {
            // The lists are cleared on the UI thread here and again in doInBackground, so an
            // earlier result never carries over.
            if (carlist.size != 0) {
                carlist.clear()
                carnamelist.clear()
            }
            mProgressHUD.show(this@RODS_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            carlist.clear()
            carnamelist.clear()
            // Only the first page, of LIST_LIMIT entries, is ever requested.
            page = 1
            try {

                keys.add("FleetId")
                values.add(FleetId.toString())

                keys.add("Vin")
                values.add(VinNumber.toString())

                keys.add("UserToken")
                values.add(UserToken.toString())

                keys.add("DriverId")
                values.add(DriverId.toString())

                keys.add("Page")
                values.add(page.toString())

                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                keys.add("CustomStartDate")
                values.add(filterstartdate)

                keys.add("CustomEndDate")
                values.add(filterendate)


                val helper = PostDataHelper(keys, values, applicationContext)
                val response = helper.postDataNew(utils.TIMESHEET_LIST.trim { it <= ' ' })

                // A null response skips parsing and ends in the final return false.
                if (response != null) {

                    utils.Logcats("response", response)
                    val responseJson = JSONObject(response)
                    val success = utils.hasStringForKey(responseJson, "success")
                    if (success == "Y") {
                        val array = utils.hasArrayForKey(responseJson, "Items")
                        if (array != null) {
                            // A fresh map is made after each add, so every carlist entry is a
                            // separate object.
                            var map = HashMap<String, String>()
                            val length = array.length()
                            for (i in 0 until length) {
                                val jsonObject = array.getJSONObject(i)
                                map["AmberAuthToken"] = utils.hasStringForKey(jsonObject, "AmberAuthToken")
                                map["DriverMappingId"] = utils.hasStringForKey(jsonObject, "DriverMappingId")
                                map["CarName"] = utils.hasStringForKey(jsonObject, "CarName")
                                // Both times are converted using the ServerTz value from the
                                // top-level response, not from the item.
                                map["StartTime"] = utils.convertion_date(utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), utils.hasStringForKey(jsonObject, "StartTime")))
                                map["EndTime"] = utils.convertion_date(utils.getDate(utils.hasStringForKey(responseJson, "ServerTz"), utils.hasStringForKey(jsonObject, "EndTime")))

                                carnamelist.add(utils.hasStringForKey(jsonObject, "CarName"))
                                carlist.add(map)
                                map = HashMap()


                            }
                        }
                        // Success returns true even when Items is missing or empty.
                        return true
                    }
                    return false

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false

        }


        /**
         * The result flag is not used: the outcome is judged by whether carlist has any entries.
         */
        override fun onPostExecute(resp: Boolean?) {
            if (carlist.size > 0)
                dialog_rodslog.showcarlist()
            else
                Toast.makeText(this@RODS_Activity, "There is no vehicle assigned that time", Toast.LENGTH_SHORT).show()
            mProgressHUD.dialogcancel()

        }
    }



    /**
     * Loads the selected day's logs into rodslist through refreshlist, then renders
     * them in onPostExecute.
     */
    private inner class GetRodsloglist : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String>
        internal var values: ArrayList<String>
        private var mProgressHUD: ProgressHUD

        init {
            keys = ArrayList()
            values = ArrayList()
            mProgressHUD = ProgressHUD(this@RODS_Activity)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@RODS_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
            // The list is emptied before the request, so a failed load leaves an empty
            // list rather than the previous day.
            if (rodslist.size > 0)
                rodslist.clear()
            // The list is refilled on the worker thread: detached until onPostExecute.
            lst_rods!!.adapter = null

        }

        override fun doInBackground(vararg strings: String): Boolean? {
            try {

                keys.add("FleetId")
                values.add(FleetId.toString())

                keys.add("DriverId")
                values.add(DriverId.toString())



                keys.add("Id")
                values.add(UserId.toString())

                keys.add("CustomStartDate")
                // The request window covers the whole selected day, from 00:00:00 to 23:59:59.
                values.add(selected_date + " 00:00:00")

                keys.add("CustomEndDate")
                values.add(selected_date + " 23:59:59")


                val helper = PostDataHelper(keys, values, applicationContext)
                // A null response, a non-"Y" success or a missing Items array each end the load
                // with false, and the list stays empty.
                val response = helper.postDataNew(utils.DAILYLOGLIST.trim { it <= ' ' }) ?: return false

                utils.Logcats("response", response)
                val responseJson = JSONObject(response)
                val success = utils.hasStringForKey(responseJson, "success")
                if (success != "Y")
                    return false

                val array = utils.hasArrayForKey(responseJson, "Items") ?: return false

                // the first row of the list is a header placeholder
                val map = HashMap<String, String>()
                rodslist.add(map)
                // The item count plus one equals the list size once every item has been added,
                // which is what SetAdapter compares against.
                previousCount = array.length() + 1

                val length = array.length()
                for (i in 0 until length) {
                    val jsonObject = array.getJSONObject(i)

                    val type = utils.hasStringForKey(jsonObject, "Type")
                    // mapid and token are both read from AmberAuthToken, so the row stores the
                    // same value under LOG_MAPID and LOG_AMBERTOKEN.
                    val mapid = utils.hasStringForKey(jsonObject, "AmberAuthToken")
                    val token = utils.hasStringForKey(jsonObject, "AmberAuthToken")
                    val totalTime = utils.hasStringForKey(jsonObject, "TotalTime")
                    val rodsid = utils.hasStringForKey(jsonObject, "RodsLogId")
                    val st = utils.hasStringForKey(jsonObject, "StartTime")
                    // StartTime is split on whitespace into a date part and a time part. The date
                    // of the last item ends up in selectedDate.
                    val stime = st.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    selectedDate = stime[0]
                    val s_time = stime[1]
                    val et = utils.hasStringForKey(jsonObject, "EndTime")
                    val enddate = et.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val e_time = enddate[1]
                    val description = utils.hasStringForKey(jsonObject, "Remarks")
                    val pos = getSpnPosition(type)

                    // TotalTime is a decimal number of hours. For "2.5": hourDiff 9000, hh 2, mmi
                    // rint(1800 / 60) = 30, giving "2 Hrs 30 Mins". For "1.0", mmi is 0 and the
                    // text is "1 Hr".
                    val totTime = totalTime.toFloat()
                    val hourDiff = totTime.toDouble() * 3600
                    val hh = (hourDiff / 3600).toInt()
                    val hhmm = hh * 3600
                    val mmi = Math.rint((hourDiff - hhmm) / 60).toInt()

                    val totTime1 = if (mmi == 0) {
                        if (hh > 1) "$hh Hrs" else "$hh Hr"
                    } else {
                        var s = if (hh > 1) "$hh Hrs" else "$hh Hr"

                        s += if (mmi > 1) " $mmi Mins" else " $mmi Min"
                        s

                    }

                    // The same refreshlist path as a new local row, but with the server id, so
                    // loaded rows count as saved.
                    refreshlist(token, rodsid, type, s_time, e_time, description, pos, mapid, totTime1)
                }
            } catch (e: Exception) {

                return false

            }

            return true
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            mProgressHUD.dialogcancel()
            utils.Logcats("tag", "selected date and response in booelan:" + aBoolean!!)
            // On failure the save button and chart icon are hidden and the empty-state text is
            // shown; rows added afterwards still show in the list.
            lst_rods!!.adapter = adapter
            // On success the totals are rebuilt and the list is shown.
            if (aBoolean) {
                SetAdapter()

            } else {
                btn_addlog!!.visibility = View.GONE
                noTxt!!.visibility = View.VISIBLE
                img_map!!.visibility = View.GONE
            }

        }
    }

    /**
     * Posts the unsaved rows collected by the save button as the StatusLog string, with the stored
     * credentials and the day. On success it reports RESULT_OK and closes the activity.
     */
    private inner class AddRodslog(internal var json: JSONObject) : AsyncTask<String, String, String>() {
        internal var keys: ArrayList<String>
        internal var values: ArrayList<String>
        private var mProgressHUD: ProgressHUD

        init {
            keys = ArrayList()
            values = ArrayList()
            mProgressHUD = ProgressHUD(this@RODS_Activity)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@RODS_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)

        }

        override fun doInBackground(vararg voids: String): String? {
            try {
                // formattedDate is only printed and is not sent.
                val c = Calendar.getInstance()
                val df = SimpleDateFormat("yyyy-MM-dd")
                val formattedDate = df.format(c.time)
                println(formattedDate)

                keys.add("UserToken")
                values.add(UserToken.toString())

                keys.add("AmberAuthToken")
                values.add(AccessToken.toString())

                keys.add("Vin")
                values.add(VinNumber.toString())

                keys.add("Page")
                values.add(page.toString())

                keys.add("Limit")
                values.add(LIST_LIMIT.toString())

                keys.add("DriverId")
                values.add(DriverId.toString())

                keys.add("FleetId")
                values.add(FleetId.toString())

                keys.add("ReportingDate")
                // ReportingDate is selectedDate at midnight.
                values.add(selectedDate + " 00:00:00")

                keys.add("Id")
                values.add(UserId.toString())

                keys.add("StatusLog")
                values.add(json.toString())

                val helper = PostDataHelper(keys, values, applicationContext)
                return helper.postDataNew(utils.CREATE_LOG.trim { it <= ' ' })
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            mProgressHUD.dialogcancel()
            if (s != null) {

                utils.Logcats("response", "RESPONSE of :$s")

                var responseJson: JSONObject? = null
                try {
                    responseJson = JSONObject(s)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Only a "success" value equal to "Y", in any letter case, counts as saved. On any
                // other outcome the progress display closes with no message and the rows stay
                // unsaved.
                if (responseJson != null && utils.hasStringForKey(responseJson, "success").equals("Y", ignoreCase = true)) {
                    Toast.makeText(this@RODS_Activity, "Your Logs Added Successfully", Toast.LENGTH_SHORT).show()
                    // A successful save sets this shared flag to false; a successful edit sets it
                    // to true.
                    RODS_Summary_Activity.NEED_TO_REFRESH = false
                    val resultIntent = Intent()
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()

                }
            }
        }

    }

    /**
     * Sends one already-saved row, identified by logid, with its new values. starttime and endtime
     * arrive from refreshlist as date + " " + time.
     */
    private inner class EditLogs(internal var token: String, internal var mapid: String, internal var logid: String, internal var starttime: String, internal var endtime: String, internal var description: String, internal var type: String) : AsyncTask<String, Void, Boolean>() {
        internal var keys: ArrayList<String>
        internal var values: ArrayList<String>
        private var mProgressHUD: ProgressHUD


        init {
            keys = ArrayList()
            values = ArrayList()
            mProgressHUD = ProgressHUD(this@RODS_Activity)

        }

        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@RODS_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg strings: String): Boolean? {
            try {
                val c = Calendar.getInstance()
                val df = SimpleDateFormat("yyyy-MM-dd")
                val formattedDate = df.format(c.time)
                println(formattedDate)


                keys.add("UserToken")
                values.add(UserToken.toString())

                keys.add("Vin")
                values.add(VinNumber.toString())

                keys.add("DriverId")
                values.add(DriverId.toString())
                keys.add("FleetId")
                values.add(FleetId.toString())

                keys.add("RodsLogId")
                values.add(logid)

                keys.add("StartDateTime")
                values.add(starttime)

                keys.add("EndDateTime")
                values.add(endtime)

                keys.add("AmberAuthToken")
                values.add(token)

                keys.add("DriverMappingId")
                values.add(mapid)



                keys.add("Remarks")
                values.add(description)


                keys.add("Type")
                values.add(type)

                keys.add("ReportingDate")
                values.add(selectedDate + " 00:00:00")


                keys.add("Id")
                values.add(UserId.toString())
                val helper = PostDataHelper(keys, values, applicationContext)

                // Only a response whose "success" equals "Y", ignoring case, returns true; a null
                // response, a parse error or a network error returns false.
                val response = helper.postDataNew(utils.EDITRODSLIST.trim { it <= ' ' })

                if (response != null) {
                    utils.Logcats("response", "RESPONSE of edit :$response")
                    val responseJson = JSONObject(response)
                    if (utils.hasStringForKey(responseJson, "success").equals("Y", ignoreCase = true))
                        return true

                    return false
                }

            } catch (e: Exception) {
                return false
            }

            return false
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            mProgressHUD.dialogcancel()
            // refreshlist has already changed the row in memory. On failure it keeps the new
            // values and no message is shown.
            if (aBoolean!!) {

                Toast.makeText(this@RODS_Activity, "Your Log Updated Successfully", Toast.LENGTH_SHORT).show()
                RODS_Summary_Activity.NEED_TO_REFRESH = true
                // The totals and list are recalculated only after the server accepts the edit.
                SetAdapter()
            }
        }
    }
}
