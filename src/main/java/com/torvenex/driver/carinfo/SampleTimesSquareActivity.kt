/*
 * Lets the user choose a custom date range and saves its first and last day as yyyy-MM-dd strings
 * in shared preferences, then finishes with RESULT_OK. The intent extra "flag" picks which of two
 * layouts is shown and whether the material calendar is limited to dates before or after six
 * months ago. The range picker shows one month at a time, and the start and end fields hold that
 * window so the prev and next buttons can move it. Both apply buttons reduce the selection to its
 * first and last dates through convertDate. The stored keys come from the vehicle set or the
 * general filter set, depending on a stored selector.
 */
package com.torvenex.driver.carinfo

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils
import com.applandeo.materialcalendarview.CalendarView
import com.squareup.timessquare.CalendarPickerView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException

class SampleTimesSquareActivity : Activity() {


    /**
     * Preferences file named by utils.PreferenceName; it supplies the language code and the
     * selector, and receives the chosen range.
     */
    internal lateinit var settings: SharedPreferences
    private val utils = AmberUtils()
    private var calendar: CalendarPickerView? = null
    /**
     * First day of the month the range picker shows; it is replaced by a clone before each move so
     * the previous Calendar object is never changed.
     */
    internal lateinit var start: Calendar
    /**
     * Set only by the getDate handler, from the saved bounds parsed back into dates; reading them
     * before that throws because they are lateinit.
     */
    lateinit var date1: Date
    lateinit var date2: Date
    internal lateinit var end: Calendar
    /**
     * Copied from the intent extra "flag"; values checked are "Alerts", "old", "Alertsold" and
     * "AlertsNewold", and null or anything else takes the default paths.
     */
    private var alerts_flag: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sample_calendar_picker)
        settings = getSharedPreferences(utils.PreferenceName, MODE_PRIVATE)
        calendar = findViewById(R.id.calendar_view)
        val calendarview = findViewById<CalendarView>(R.id.calendarView)
        val today = Calendar.getInstance()
        var last6Month = Calendar.getInstance()
        last6Month.add(Calendar.MONTH, -6)
        start = Calendar.getInstance()
        // Moves to day 1 of the current month and keeps the time of day, so a launch on 17 March
        // gives start 1 March and end 1 April.
        start.set(
            Calendar.DAY_OF_MONTH,
            today.getActualMinimum(Calendar.DAY_OF_MONTH)
        )
        end = start.clone() as Calendar
        end.add(Calendar.MONTH, 1)
        calendar!!.init(start.time, end.time)
            .inMode(CalendarPickerView.SelectionMode.RANGE)
            .withHighlightedDate(Date())
        var next: ImageView = findViewById(R.id.img_next)
        var prev: ImageView = findViewById(R.id.img_prev)
        var tv_customDate: TextView = findViewById(R.id.tv_custom_date)
        var layout_calendar_view: LinearLayout = findViewById(R.id.layout_calendar_view)
        var last_older_linear: RelativeLayout = findViewById(R.id.last_older_linear)
        layout_calendar_view.visibility = View.GONE
        last_older_linear.visibility = View.VISIBLE
        // Any language code other than "en", including an empty one when nothing is stored,
        // shrinks the range label to 12sp.
        var changeLanguagecode = settings!!.getString(utils.LANGUAGE,"")
        alerts_flag = intent.getStringExtra("flag")
        if (changeLanguagecode!= "en") {
            tv_customDate.setTextSize(12f)
        }
        // "Alerts" uses the range picker; the other modes use the material calendar limited around six months back
        if (alerts_flag == "Alerts") {
            layout_calendar_view.visibility = View.VISIBLE
            last_older_linear.visibility = View.GONE
        } else if (alerts_flag == "old") {
            // "old" caps the calendar at six months ago, so only earlier days can be picked; the
            // default path sets that day as the minimum instead.
            calendarview.setMaximumDate(last6Month)
            tv_customDate.setText(resources.getString(R.string.str_Older_Than_6_Months))
        } else {
            calendarview.setMinimumDate(last6Month)
            tv_customDate.setText(resources.getString(R.string.str_last_six_month))
        }

        prev.setOnClickListener(View.OnClickListener {
            // Steps the window back one month: start 1 March becomes 1 February and end becomes 1
            // March; day 1 is kept because start is always on day 1.
            start = start.clone() as Calendar
            start.add(Calendar.MONTH, -1)
            end = start.clone() as Calendar
            end.add(Calendar.MONTH, 1)
            calendar!!.init(start.time, end.time)
                .inMode(CalendarPickerView.SelectionMode.RANGE)
        })
        next.setOnClickListener(View.OnClickListener {
            // Steps the window forward by starting at the old end: end 1 April gives start 1 April
            // and end 1 May; resetting to day 1 keeps later windows month-aligned.
            start = end.clone() as Calendar
            start.set(
                Calendar.DAY_OF_MONTH,
                start.getActualMinimum(Calendar.DAY_OF_MONTH)
            )
            end = start.clone() as Calendar
            end.add(Calendar.MONTH, 1)
            calendar!!.init(start.time, end.time)
                .inMode(CalendarPickerView.SelectionMode.RANGE)
        })

        findViewById<View>(R.id.tv_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_cancel2).setOnClickListener { finish() }


        findViewById<View>(R.id.tv_custom_apply).setOnClickListener {
            // The JSONArray stores each Date as its toString() text, which is the layout
            // convertDate parses.
            var mArrListSelectedDates = JSONArray(calendar!!.getSelectedDates())
            // No dates asks for a selection, one date asks for a last date, and two or more are
            // treated as a range from the first to the last element.
            if (mArrListSelectedDates.length() == 0) {
                Toast.makeText(
                    this@SampleTimesSquareActivity,
                    resources.getString(R.string.str_validate_select_date),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (mArrListSelectedDates.length() > 1) {
                var firstDate: String? = null
                var lastDate: String? = null
                for (i in 0 until mArrListSelectedDates.length()) {
                    try {

                        // Only elements 0 and length-1 are used; either bound is null when
                        // convertDate cannot parse the text.
                        firstDate = convertDate(mArrListSelectedDates.getString(0))

                        lastDate = convertDate(mArrListSelectedDates.getString(mArrListSelectedDates.length() - 1))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                val editor = settings!!.edit()
                // The selector must equal this exact text for the vehicle keys to be written; any
                // other value, or none, writes the general filter keys.
                if (settings!!.getString(utils.VEHICLE_FILTER_SELECT, "") == "VIHECLE") {
                    editor.putString(utils.VEHICLE_FILTER, "custom")
                    editor.putString(utils.VEHICLE_FILTER_STARTDATE, firstDate)
                    editor.putString(utils.VEHICLE_FILTER_ENDDATE, lastDate)
                } else {
                    editor.putString(utils.FILTER, "custom")
                    editor.putString(utils.FILTER_STARTDATE, firstDate)
                    editor.putString(utils.FILTER_ENDDATE, lastDate)
                }
                // commit() writes synchronously, so the caller can read the new range as soon as
                // it receives RESULT_OK.
                editor.commit()
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            } else {
                Toast.makeText(
                    this@SampleTimesSquareActivity,
                    resources.getString(R.string.str_validate_select_last_date),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        findViewById<View>(R.id.getDate).setOnClickListener {

            var mArrListSelectedDates = JSONArray(calendarview.selectedDates)
            if (calendarview.selectedDates.size == 0) {
                Toast.makeText(
                    this@SampleTimesSquareActivity,
                    resources.getString(R.string.str_validate_select_date),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (calendarview.selectedDates.size == 1) {
                Toast.makeText(
                    this@SampleTimesSquareActivity,
                    resources.getString(R.string.str_validate_select_last_date),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (calendarview.selectedDates.size > 1) {
                val currentdate: String? = null
                var firstDate: String? = null
                var lastDate: String? = null
                var index = 0
                // Here each entry is a Calendar, and its Date text is converted; with three
                // selected days, index 0 gives the first date and index 2 the last.
                for (date in calendarview.selectedDates) {
                    if (index == 0) {
                        firstDate = convertDate(date.time.toString())
                        utils.Logcats("Sample Activity135", "FirstDate:" + firstDate!!)
                    }
                    if (index == calendarview.selectedDates.size - 1) {
                        lastDate = convertDate(date.time.toString())
                        utils.Logcats("Sample Activity135", "LastDate:" + lastDate!!)
                    }
                    index++
                }



                // lastDate stays null only when converting the last selected day fails.
                if (lastDate == null) {
                    Toast.makeText(
                        this@SampleTimesSquareActivity,
                        resources.getString(R.string.str_validate_select_date),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    utils.Logcats("Alerts Log","flagalert"+intent.getStringExtra("flag"))

                    val editor = settings!!.edit()
                    if (settings!!.getString(utils.VEHICLE_FILTER_SELECT, "") == "VIHECLE") {
                        editor.putString(utils.VEHICLE_FILTER, "custom")
                        editor.putString(utils.VEHICLE_FILTER_STARTDATE, firstDate)
                        editor.putString(utils.VEHICLE_FILTER_ENDDATE, lastDate)
                    } else {
                        editor.putString(utils.FILTER, "custom")
                        editor.putString(utils.FILTER_STARTDATE, firstDate)
                        editor.putString(utils.FILTER_ENDDATE, lastDate)
                    }
                    // Only the "old" mode sets this flag, and nothing in this screen sets it back
                    // to false.
                    if (alerts_flag == "old") {
                        editor.putBoolean(utils.OLDERTHAN_6MONTHS, true)
                    }
                    editor.commit()

                    // Parses the saved yyyy-MM-dd bounds back into date1 and date2; a
                    // ParseException is only printed, and both fields keep their old values.
                    var format =  SimpleDateFormat("yyyy-MM-dd")

                    // Both branches store the same result and finish with RESULT_OK; the
                    // "Alertsold" and "AlertsNewold" branch also sets the label text after calling
                    // finish().
                    if (alerts_flag == "Alertsold" || alerts_flag=="AlertsNewold") {
                        try {
                            utils.Logcats(
                                "Current and last date181", "Curr date:"
                                        + currentdate + "Lastdate:" + lastDate)
                            date1 = format.parse(firstDate)
                            date2 = format.parse(lastDate)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()

                        tv_customDate.setText(resources.getString(R.string.str_Older_Than_6_Months))
                    } else {
                        try {
                            utils.Logcats(
                                "Current and last date208", "Curr date:"
                                        + currentdate + "Lastdate:" + lastDate)

                            date1 = format.parse(firstDate)
                            date2 = format.parse(lastDate)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }


                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                }
            } else {
                Toast.makeText(
                    this@SampleTimesSquareActivity,
                    resources.getString(R.string.str_validate_select_last_date),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    // Turns a Date.toString() value into yyyy-MM-dd; null when it can't be parsed
    private fun convertDate(date: String) : String? {

        val str = date
        try {


            // Matches Date.toString() output such as "Tue Mar 17 10:15:00 GMT 2020"; the English
            // locale lets day and month names parse whatever the device language is.
            val sdf1 = SimpleDateFormat("EE MMM dd HH:mm:ss z yyyy", Locale("en", "EN"))
            val date = sdf1.parse(str)
            val now = Calendar.getInstance()
            now.time = date
            val sdf2 = SimpleDateFormat("yyyy-MM-dd",Locale("en", "EN"))


            // Formats in the default time zone, so the example above becomes "2020-03-17".
            sdf2.calendar = now
            return sdf2.format(now.time)
        } catch (e: Exception) {
            e.printStackTrace()
            return null;
        }

    }

    companion object {
        private val TAG = SampleTimesSquareActivity::class.java.simpleName
    }
}
