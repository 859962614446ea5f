/*
 * Fills the rows of an incidence list from a list of string maps, one map per row. getView
 * inflates item_incidence only when no recycled view is given, caches its child views in a
 * ViewHolder kept in the view's tag, then writes that row's values, looked up by keys such as
 * "TopSpeed" and "TotalDistance", into the views. Speed and distance units and number grouping
 * come from AmberUtils using the preferences passed in, and the two time values go through
 * calculateDuration.
 */
package com.torvenex.driver.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils

import java.util.ArrayList
import java.util.HashMap

/**
 * The constructor stores the list by reference, so later changes to it are read on the next call
 * to getCount or getView.
 */
class Incidenceadapter(context: Context, toplist     : ArrayList<HashMap<String, String>>,settings: SharedPreferences) : BaseAdapter()
{
    internal var context      : Context
    internal var toplist      : ArrayList<HashMap<String, String>>
    internal var settings     : SharedPreferences
    internal var mInflater    : LayoutInflater
    /**
     * A single helper instance is kept for the adapter and used for units, digit grouping and
     * rounding.
     */
    private val utils: AmberUtils = AmberUtils()

    init
    {
        this.context    = context
        this.toplist    = toplist
        this.settings   = settings
        mInflater       = LayoutInflater.from(this.context)
    }
    /**
     * Holds the looked-up child views so findViewById runs only when a row is first inflated, not
     * on every rebind.
     */
    inner class ViewHolder
    {
        internal var img_alerts_logo             : ImageView? = null
        internal var txt_alerts_car              : TextView? = null
        internal var txt_trips_speedings         : TextView? = null
        internal var txt_tripsdetails_speed      : TextView? = null
        internal var txt_trips_hardbrakes        : TextView? = null
        internal var txt_trips_suddenaccel       : TextView? = null
        internal var txt_tripsdetails_distance   : TextView? = null
        internal var txt_tripsdetails_time       : TextView? = null
        internal var txt_tripsdetails_idle       : TextView? = null

    }
    override fun getCount(): Int {

        return toplist.size
    }

    override fun getItem(position: Int): Any
    {
        return toplist[position]
    }

    override fun getItemId(position: Int): Long
    {
        // The id is just the position, so it follows the row's place in the list, not its content.
        return position.toLong()
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convert: View?, parent: ViewGroup): View
    {
        val holder: ViewHolder
        var convertView = convert
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_incidence, null)

            holder = ViewHolder()

            holder.txt_tripsdetails_speed       = convertView!!.findViewById<View>(R.id.txt_tripsdetails_speed) as TextView
            holder.txt_tripsdetails_idle        = convertView.findViewById<View>(R.id.txt_tripsdetails_idle) as TextView
            holder.txt_trips_speedings          = convertView.findViewById<View>(R.id.txt_trips_speedings) as TextView

            holder.img_alerts_logo              = convertView.findViewById<View>(R.id.img_alerts_logo) as ImageView
            holder.txt_alerts_car               = convertView.findViewById<View>(R.id.txt_alerts_car) as TextView
            holder.txt_trips_hardbrakes         = convertView.findViewById<View>(R.id.txt_trips_hardbrakes) as TextView
            holder.txt_trips_suddenaccel        = convertView.findViewById<View>(R.id.txt_trips_suddenaccel) as TextView
            holder.txt_tripsdetails_distance    = convertView.findViewById<View>(R.id.txt_tripsdetails_distance) as TextView
            holder.txt_tripsdetails_time        = convertView.findViewById<View>(R.id.txt_tripsdetails_time) as TextView

            // Storing the holder here is what lets the else branch reuse it; the cast there
            // assumes every recycled view came from this adapter.
            convertView.tag = holder
        }
        else
        {
            holder = convertView.tag as ViewHolder
        }



        // A missing key gives null, and Kotlin's String?.plus writes it as the text "null", so the
        // row shows "null" followed by the unit.
        holder.txt_tripsdetails_speed!!.text = toplist.get(position).get("TopSpeed")+" "+utils.getSpeedUnit(settings)
        holder.txt_tripsdetails_idle!!.text = calculateDuration(toplist.get(position).get("TotalIdleTime"))
        holder.txt_trips_speedings!!.text = toplist.get(position).get("Speeding")+" Over Speeding"

         holder.txt_tripsdetails_time!!.text = calculateDuration(toplist.get(position).get("TotalDrivingTime"))

        holder.txt_trips_hardbrakes!!.text = toplist.get(position).get("HardBreaking")+" Hard Brakes"

        // The driver name is parsed as HTML, so markup in it renders as styled text rather than
        // literal tags.
        holder.txt_alerts_car!!.text = Html.fromHtml(toplist.get(position).get("DriverName"))

        holder.txt_trips_suddenaccel!!.text = toplist.get(position).get("SuddenAcceleration")+" Sudden Accels"

        // The "" + prefix turns a missing TotalDistance into the string "null" before it reaches
        // AmberUtils. The same raw value is passed when choosing the distance unit label.
        holder.txt_tripsdetails_distance!!.text = "${utils.getSepareteNumbers("" + toplist.get(position).get("TotalDistance"))} ${utils.getDistanceUnit(settings, "" + toplist.get(position).get("TotalDistance"))}"


        return convertView
    }
    // time is a decimal number of hours; formats it as days, hours and minutes
    fun calculateDuration(time: String?): String
    {
        var driving_time = ""
        // Null or empty input leaves the result as an empty string.
        if(time != null && time.isNotEmpty())
        {
            var hours = time.toFloat()
            var hour = hours.toInt()
            // Takes the fractional part of the hours as minutes, truncated. For "2.5", hour is 2
            // and minutes is (9000 - 7200) / 60 = 30, so the "Hrs" branch is used.
            var minutes = (3600 * hours - (hour * 3600)) / 60
            var minutes_decimal = minutes.toInt()

            if(hour > 0) {
                // Only more than 24 whole hours switches to days, so 24.5 stays "24 Hrs". For 50,
                // day = 2 and hrs = 2.
                if (hour > 24) {
                    var day = hour / 24
                    var hrs = hour % 24
                    var days_label = if (day == 1) "Day" else "Days"
                    driving_time =
                        "${day} ${days_label} ${utils.mins_roundoff(hrs)} Hrs ${utils.mins_roundoff(
                            minutes_decimal
                        )} Mins"
                } else {
                    if (hour == 1) driving_time = "${utils.mins_roundoff(hour)} Hr ${utils.mins_roundoff(
                                minutes_decimal)} Mins"
                    else driving_time = "${utils.mins_roundoff(hour)} Hrs ${utils.mins_roundoff(
                                minutes_decimal)} Mins"
                }
            }
            else
            {
                // Under one hour, the minute count is printed directly without mins_roundoff. For
                // example, "0.75" gives 45 and the text "45 Mins".
                driving_time = if(minutes_decimal == 1){"${minutes_decimal} Min"}else{"${minutes_decimal} Mins"}
            }
        }
        return driving_time
    }
}
