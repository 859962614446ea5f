/*
 * Shows a full-screen popup of date-range choices for an alerts list, stores the chosen range in
 * shared preferences and returns RESULT_OK to the screen that opened it. The value of
 * VEHICLE_FILTER_SELECT decides which keys are used: "VIHECLE" selects the vehicle-filter keys,
 * and anything else selects the general filter keys. Today and This week work out their dates here
 * as yyyy-MM-dd strings. The last-six-months, older and custom choices open
 * SampleTimesSquareActivity with request code 1 and pass its OK result back up. Taps on the
 * backdrop, the popup body or cancel close the popup without setting a result.
 */
package com.torvenex.driver.carinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Activity_AlertsFilter : Activity() {
    internal var isBottom = true
    internal var refresh: Int = 0
    internal  lateinit var settings: SharedPreferences
    internal  lateinit var popup_main: LinearLayout
    internal  lateinit var whole: FrameLayout
    internal  lateinit var customdate: TextView
    private val utils = AmberUtils()
    internal lateinit var last6:TextView
    internal lateinit var older6:TextView
    internal lateinit var cancel:TextView
    internal lateinit var Today:TextView
    internal lateinit var week:TextView
    internal lateinit var removefilter:TextView
    internal lateinit var view_divider: View
    /**
     * Holds the stored filter name read in onCreate; both the default "Filter" and an empty string
     * mean no filter is active.
     */
    private var filter: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alertsfilter)
        // Every filter key this screen reads or writes lives in this preferences file, whose name
        // comes from AmberUtils.
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        popup_main = findViewById<View>(R.id.llty_popup_main) as LinearLayout
        whole = findViewById<View>(R.id.whole) as FrameLayout
        // The root frame is sized to the display's full pixel width and height so its click
        // listener can close the popup on any tap outside the panel.
        val metrics = DisplayMetrics()
        val windowmanager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowmanager.defaultDisplay.getMetrics(metrics)
        val screenwidth = metrics.widthPixels
        val screenheight = metrics.heightPixels
        val lp4 = FrameLayout.LayoutParams(
            screenwidth,
            screenheight
        )
        whole.layoutParams = lp4
        customdate = findViewById<View>(R.id.tv_customize) as TextView
        last6 = findViewById<View>(R.id.tv_last) as TextView
        older6 = findViewById<View>(R.id.tv_old) as TextView
        cancel = findViewById<View>(R.id.tv_cancel) as TextView
        Today = findViewById<View>(R.id.tv_today) as TextView
        week = findViewById<View>(R.id.tv_week) as TextView
        removefilter = findViewById<View>(R.id.tv_removefilter) as TextView

        whole.setOnClickListener { finish() }
        view_divider = findViewById<View>(R.id.view_divider)

        // The comparison is case-sensitive. A missing key reads as "", which falls through to the
        // general filter keys.
        if (settings.getString(utils.VEHICLE_FILTER_SELECT, "").equals(
                "VIHECLE", ignoreCase = false) ) {
            filter = settings.getString(utils.VEHICLE_FILTER, "Filter")
            utils.Logcats("tag", "filter filterL57:$filter")
        } else {
            filter = settings.getString(utils.FILTER, "Filter")
            utils.Logcats("tag", "filter filterL60:$filter")
        }
        utils.Logcats("tag", "filter filterL:$filter")
        // Remove filter and its divider appear only when a real filter name is stored; reset
        // stores "", which hides them again the next time the popup opens.
        if (!filter!!.equals("Filter", ignoreCase = true) && !filter.equals("",
                ignoreCase = true)) {
            removefilter.visibility = View.VISIBLE
            view_divider.visibility = View.VISIBLE
        } else {
            removefilter.visibility = View.GONE
            view_divider.visibility = View.GONE
        }

        // All three date choices open the same calendar screen with request code 1 and differ only
        // in the "flag" extra; onActivityResult checks that code before forwarding.
        last6.setOnClickListener {
            val intent = Intent(this@Activity_AlertsFilter, SampleTimesSquareActivity::class.java)
            intent.putExtra("flag", "Last6")
            startActivityForResult(intent, 1)
        }
        older6.setOnClickListener {
            val intent = Intent(this@Activity_AlertsFilter, SampleTimesSquareActivity::class.java)
            intent.putExtra("flag", "old")
            startActivityForResult(intent, 1)
        }
        customdate.setOnClickListener {
            val intent = Intent(this@Activity_AlertsFilter, SampleTimesSquareActivity::class.java)
            intent.putExtra("flag", "Alerts")
            startActivityForResult(intent, 1)
        }

        popup_main.setOnClickListener { finish() }
        cancel.setOnClickListener { finish() }
        Today.setOnClickListener {
            //getting today date
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val currentDate = Date()
            println(sdf.format(currentDate))

            val editor = settings.edit()
            if (settings.getString(utils.VEHICLE_FILTER_SELECT, "").equals(
                    "VIHECLE", ignoreCase = false)) {
                editor.putString(utils.VEHICLE_FILTER, "today")
                editor.putString(utils.VEHICLE_FILTER_STARTDATE, sdf.format(currentDate))
                editor.putString(utils.VEHICLE_FILTER_ENDDATE, sdf.format(currentDate))
            } else {
                editor.putString(utils.FILTER, "today")
                editor.putString(utils.FILTER_STARTDATE, sdf.format(currentDate))
                editor.putString(utils.FILTER_ENDDATE, sdf.format(currentDate))
            }
            // commit writes synchronously, so the new values are stored before finish returns
            // control to the caller.
            editor.commit()
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        week.setOnClickListener {

            //getting this week date
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val calendar = Calendar.getInstance()
            // With Sunday as the first day of the week, setting DAY_OF_WEEK to SUNDAY moves to the
            // Sunday on or before today; on a Wednesday, for example, the calendar moves back
            // three days.
            calendar.firstDayOfWeek = Calendar.SUNDAY
            calendar.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY)
            val dates = arrayOfNulls<String>(7)
            var i = 0
            // Each pass formats the current day and then advances one day, so dates[0] is Sunday
            // and dates[6] is Saturday. Only those two entries are stored as the range.
            while (i < 7) {
                dates[i] = sdf.format(calendar.time)
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                utils.Logcats("Url", "" + dates[i])
                i++
            }

            val editor = settings.edit()
            if (settings.getString(utils.VEHICLE_FILTER_SELECT, "").equals(
                    "VIHECLE", ignoreCase = false)) {
                editor.putString(utils.VEHICLE_FILTER, "thisweek")
                editor.putString(utils.VEHICLE_FILTER_STARTDATE, dates[0])
                editor.putString(utils.VEHICLE_FILTER_ENDDATE, dates[6])
            } else {
                editor.putString(utils.FILTER, "thisweek")
                editor.putString(utils.FILTER_STARTDATE, dates[0])
                editor.putString(utils.FILTER_ENDDATE, dates[6])
            }
            editor.commit()
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // Resetting to empty strings matches the no-filter check used in onCreate. In vehicle mode
        // VEHICLE_FILTER_SELECT is cleared as well, so later reads fall back to the general keys.
        // OLDERTHAN_6MONTHS is set to false in both modes.
        removefilter.setOnClickListener {
            val editor = settings.edit()
            if (settings.getString(utils.VEHICLE_FILTER_SELECT, "").equals(
                    "VIHECLE", ignoreCase = false)) {
                editor.putString(utils.VEHICLE_FILTER, "")
                editor.putString(utils.VEHICLE_FILTER_SELECT, "")
                editor.putString(utils.VEHICLE_FILTER_STARTDATE, "")
                editor.putString(utils.VEHICLE_FILTER_ENDDATE, "")
            } else {
                editor.putString(utils.FILTER, "")
                editor.putString(utils.FILTER_STARTDATE, "")
                editor.putString(utils.FILTER_ENDDATE, "")
            }
            editor.putBoolean(utils.OLDERTHAN_6MONTHS, false)
            editor.commit()
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Only an OK result from the calendar screen closes this popup with OK. A cancelled calendar
     * leaves the popup open so another choice can be made, and the calendar's returned data is not
     * passed on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
