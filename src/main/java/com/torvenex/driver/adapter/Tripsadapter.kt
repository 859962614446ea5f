/*
 * Binds each trip record in toplist, a map of string keys to string values, into one row of a
 * trip-report list. getView reuses rows through a ViewHolder kept in the view tag, so child views
 * are inflated and looked up only for new rows. Binding parses the Warning and LatLong fields as
 * JSON, adds up the alert counts, and formats dates, distance and fuel, with the currency and
 * distance unit read from shared preferences. Any exception during lookup or binding stops work on
 * that row and returns it as it stands. Tapping the highlights text animates the statistics panel
 * open and refreshes the list.
 */
package com.torvenex.driver.adapter

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.CropCircleTransformation
import com.torvenex.driver.utils.MyCustomAnimation
import com.torvenex.driver.utils.TripsUtils
import com.squareup.picasso.Picasso
import java.io.IOException
import java.io.StringReader
import java.util.ArrayList
import java.util.HashMap
import java.util.Properties
import org.json.JSONException
import org.json.JSONObject

/**
 * Each entry of toplist is one row, and getCount returns its size, so rows are read by list index.
 */
class Tripsadapter(internal var activity: Activity, internal var toplist: ArrayList<HashMap<String, String>>, private val ParkingFlag: String) : BaseAdapter() {
    internal var context: Context
    internal var mInflater: LayoutInflater

    internal var country = ""
    private val utils = AmberUtils()
    private val triputils = TripsUtils()
    /**
     * Opened in private mode under the name in utils.PreferenceName; getView reads the currency
     * code and the distance unit from it.
     */
    private val settings: SharedPreferences

    private val lastPosition = 3

    val trans = CropCircleTransformation()

    /**
     * Holds the position of the row whose highlights were last tapped, set when the expand
     * animation starts.
     */
    private var refreshvalue: Int = 0
    init {
        settings = activity.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        context = activity.applicationContext
        mInflater = LayoutInflater.from(context)
    }
    override fun getCount(): Int {

        return toplist.size
    }

    /**
     * Returns the position itself, boxed as Any, rather than the row's map; callers must index
     * toplist themselves.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The holder is taken from a recycled row or built for a new one, and then every field is
     * rebound, because a recycled row still shows the previous trip's values.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView: View? = convertView
        val holder: ViewHolder

        try {
            if (convertView != null) {
                // The cast throws if the tag is not a ViewHolder; the outer catch then returns the
                // row without rebinding it.
                holder = convertView.tag as ViewHolder

            } else {
                holder = ViewHolder()
                convertView = mInflater.inflate(R.layout.item_trip_report, null)

                try {
                    // If any id is missing from the layout, the non-null cast throws, and the row
                    // is returned without a tag; the next reuse of that view then fails the cast
                    // above.
                    holder.txt_trips_startdate = convertView!!.findViewById(R.id.txt_trips_startdate) as TextView
                    holder.txt_trips_starttitle = convertView.findViewById(R.id.txt_trips_starttitle) as TextView
                    holder.txt_trips_type = convertView.findViewById(R.id.txt_trips_type) as TextView
                    holder.txt_trips_distance = convertView.findViewById(R.id.txt_trips_distance) as TextView
                    holder.txt_trips_fuel = convertView.findViewById(R.id.txt_trips_fuel) as TextView
                    holder.txt_trips_fuel_logo = convertView.findViewById(R.id.txt_trips_fuel_logo) as TextView
                    holder.txt_trips_time = convertView.findViewById(R.id.txt_trips_time) as TextView
                    holder.txt_trips_warnings = convertView.findViewById(R.id.txt_trips_warnings) as TextView
                    holder.txt_trips_enddate = convertView.findViewById(R.id.txt_trips_enddate) as TextView
                    holder.txt_trips_endtitle = convertView.findViewById(R.id.txt_trips_endtitle) as TextView
                    holder.txt_trips_highlights = convertView.findViewById(R.id.txt_trips_highlights) as TextView
                    holder.llt_statics = convertView.findViewById(R.id.llt_statics1) as LinearLayout
                    holder.llt_startdate = convertView.findViewById(R.id.llt_startdate) as LinearLayout
                    holder.llt_starttitle = convertView.findViewById(R.id.llt_starttitle) as LinearLayout
                    holder.llt_endtitle = convertView.findViewById(R.id.llt_endtitle) as LinearLayout
                    holder.llt_enddate = convertView.findViewById(R.id.llt_enddate) as LinearLayout
                    holder.llt_alerts = convertView.findViewById(R.id.llt_alerts) as LinearLayout
                    holder.txt_trips_parked_time = convertView.findViewById(R.id.txt_trips_parked_time) as TextView
                    holder.txt_trips_driver_name = convertView.findViewById(R.id.txt_trips_driver_name) as TextView

                    holder.img_trips_map = convertView.findViewById(R.id.img_trips_map) as ImageView

                    holder.img_date_end = convertView.findViewById(R.id.img_date_end) as ImageView
                    holder.img_date_start = convertView.findViewById(R.id.img_date_start) as ImageView
                    holder.img_date_end1 = convertView.findViewById(R.id.img_date_end1) as ImageView
                    holder.img_date_start1 = convertView.findViewById(R.id.img_date_start1) as ImageView

                    holder.view_common = convertView.findViewById(R.id.view_common) as View
                    holder.view_bottom = convertView.findViewById(R.id.view_bottom) as View
                    holder.view_top = convertView.findViewById(R.id.view_top) as View

                    holder.img_editplace_top = convertView.findViewById(R.id.img_editplace_top) as ImageView
                    holder.img_editplace_btm = convertView.findViewById(R.id.img_editplace_btm) as ImageView
                    holder.llt_inter_points = convertView.findViewById(R.id.llt_inter_points) as LinearLayout


                } catch (e: Exception) {
                    return convertView
                }

                // Runs only for newly inflated rows, so the edit icons start hidden and nothing
                // later in this method makes them visible.
                holder.img_editplace_top!!.visibility = View.INVISIBLE
                holder.img_editplace_btm!!.visibility = View.INVISIBLE

                // The tag is set only after every lookup has succeeded, so a stored holder always
                // has all its views.
                convertView.tag = holder

            }
        } catch (e: Exception) {

            return convertView
        }


        try {
            // Only the exact value "Y" shows the statistics panel; any other value, or a missing
            // key, hides it.
            if (toplist.get(position).get("ShowDetailsFlag") == "Y") {

                holder.llt_statics!!.visibility = View.VISIBLE
            } else {
                holder.llt_statics!!.visibility = View.GONE
            }

            var alert = 0
            // Warning must hold a JSON object; otherwise this throws, the final catch skips the
            // rest of the binding, and the recycled row keeps its old text.
            val jsonObjectalert = JSONObject(toplist.get(position).get("Warning"))
            val HardBrakes = utils.hasStringForKey(jsonObjectalert, "HardBrakes")
            val SuddenAccels = utils.hasStringForKey(jsonObjectalert, "SuddenAccels")
            val Speeding = utils.hasStringForKey(jsonObjectalert, "Speeding")
            val HardCorner = utils.hasStringForKey(jsonObjectalert, "HarshCorner")



            // Each count is added only when its string is non-empty; a non-numeric count throws
            // NumberFormatException. Example: HardBrakes "2", Speeding "1" and the others empty
            // give alert 3.
            if (HardBrakes != "")
                alert = alert + Integer.parseInt(HardBrakes)
            if (SuddenAccels != "")
                alert = alert + Integer.parseInt(SuddenAccels)
            if (Speeding != "")
                alert = alert + Integer.parseInt(Speeding)
            if (HardCorner != "")
                alert = alert + Integer.parseInt(HardCorner)


            // A total of 0 hides the alerts block, 1 uses the singular string, and any other total
            // uses the plural. For example, 3 gives " 3 " followed by str_Alerts.
            if (alert == 0) {
                holder.llt_alerts!!.visibility = View.GONE
            } else {
                if (alert == 1) {
                    holder.llt_alerts!!.visibility = View.VISIBLE
                    holder.txt_trips_warnings!!.text = " $alert ${context.resources.getString(R.string.str_Alert)}"
                } else {
                    holder.llt_alerts!!.visibility = View.VISIBLE
                    holder.txt_trips_warnings!!.text = " $alert ${context.resources.getString(R.string.str_Alerts)}"
                }
            }


            // A trimmed, non-empty day is appended after a comma. For example, StartTimeDay "Mon"
            // gives the converted start time followed by ", Mon".
            val strStartDay = if (toplist.get(position).get("StartTimeDay").toString().trim { it <= ' ' } != "") {
                ", ${toplist[position].get("StartTimeDay").toString().trim { it <= ' ' }}"
            } else {
                ""
            }
            holder.txt_trips_startdate!!.text = "${utils.convertion_date(toplist[position].get("StartTime").toString())}$strStartDay"

            val strEndDay = if (toplist.get(position).get("EndTimeDay").toString().trim { it <= ' ' } != "") {
                ", ${toplist[position].get("EndTimeDay").toString().trim { it <= ' ' }}"
            } else {
                ""
            }
            val endTime = toplist[position].get("EndTime")
            utils.Logcats("tag", "time time of  dadapter:$endTime\n$strEndDay")
            holder.txt_trips_enddate!!.text = "${utils.convertion_date("" + endTime)}$strEndDay"

            holder.txt_trips_endtitle!!.text = toplist[position].get("TimelineName")
            // The !! throws when TripType is missing, which ends binding for this row through the
            // final catch.
            holder.txt_trips_type!!.text = toplist[position].get("TripType")!!.uppercase()
            holder.txt_trips_type!!.setTextColor(Color.parseColor("#0C5EB3"))
            // The number is formatted by getSepareteNumbers, and the unit comes from
            // getDistanceUnit, which gets both the settings and the distance value.
            holder.txt_trips_distance!!.text = "${utils.getSepareteNumbers(toplist[position].get("Distance"))} ${utils.getDistanceUnit(settings, toplist[position].get("Distance"))}"

            holder.txt_trips_fuel_logo!!.text = "Fuel Spend"
            val unit_changeProp = Properties()

            // The stored currency code is loaded as the value of a single entry named key and then
            // read back decoded.
            try {
                // Parsed as a properties entry so that escaped currency symbols are decoded
                unit_changeProp.load(StringReader("key=" + settings.getString(utils.CURRENCYCODE, "")!!))
                // The fuel text is the decoded currency followed by a space and the Fuel value; on
                // IOException the text keeps whatever the row showed before.
                holder.txt_trips_fuel!!.text = "${unit_changeProp.getProperty("key")} ${toplist[position].get("Fuel")}"
            } catch (e: IOException) {
                e.printStackTrace()
            }

            holder.txt_trips_time!!.text = toplist[position].get("Duration")

            // Only a DriverName that is present but empty hides the line; every other case, an
            // absent key included, takes the else branch and shows the label.
            if (toplist[position].get("DriverName") != null && toplist[position].get("DriverName")!!.length == 0) {
                holder.txt_trips_driver_name!!.text = ""
                holder.txt_trips_driver_name!!.visibility = View.GONE
            } else {
                holder.txt_trips_driver_name!!.visibility = View.VISIBLE
                holder.txt_trips_driver_name!!.text = "Vehicle Name: ${toplist[position].get("DriverName")}"
            }

            // The row is hidden when the key is absent or empty. Otherwise the value is parsed as
            // an integer for secToTime, and a non-integer throws and ends binding for this row.
            if (toplist[position].get("ParkedTimeDuration").isNullOrEmpty()) {
                holder.txt_trips_parked_time!!.visibility = View.GONE
            } else {
                holder.txt_trips_parked_time!!.visibility = View.VISIBLE
                holder.txt_trips_parked_time!!.text = "Parked for ${triputils.secToTime(Integer.parseInt(toplist[position].get("ParkedTimeDuration").toString()))}"
            }

            // A non-empty TimelineEndName shows the start date and start title blocks, and the
            // start title is set to that name. Otherwise view_bottom becomes INVISIBLE rather than
            // GONE, so it still takes up its space in the layout.
            if (toplist[position].get("TimelineEndName").toString().trim { it <= ' ' }.isNotEmpty()) {
                holder.llt_startdate!!.visibility = View.VISIBLE
                holder.llt_starttitle!!.visibility = View.VISIBLE

                holder.txt_trips_starttitle!!.text = toplist[position].get("TimelineEndName")

                holder.view_bottom!!.visibility = View.VISIBLE
            } else {
                holder.llt_startdate!!.visibility = View.GONE
                holder.llt_starttitle!!.visibility = View.GONE

                holder.view_bottom!!.visibility = View.INVISIBLE
            }

            try {

                // LatLong must be a JSON object whose MapsImage entry is loaded into the map
                // image. A JSONException is ignored, so the image view keeps any earlier image.
                val jsonObjectMap = JSONObject(toplist[position].get("LatLong"))
                Picasso.get().load(utils.hasStringForKey(jsonObjectMap, "MapsImage")).into(holder.img_trips_map)
            } catch (e: JSONException) {
            }

            // The intermediate-points container is emptied and hidden on every bind, so a recycled
            // row never keeps children from another trip.
            holder.llt_inter_points!!.removeAllViews()
            holder.llt_inter_points!!.visibility = View.GONE

            // The listener is replaced on every bind, so it always captures the current holder and
            // position, even on recycled rows.
            holder.txt_trips_highlights!!.setOnClickListener {
                val animation = MyCustomAnimation(holder.llt_statics!!, 500, MyCustomAnimation.EXPAND)
                animation.setStartOffset(200)
                holder.llt_statics!!.startAnimation(animation)

                // The listener is attached after startAnimation; this still works because the
                // animation only starts on a later frame, so onAnimationStart still reaches this
                // listener.
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(arg0: Animation) {

                        // notifyDataSetChanged makes getView run again for the visible rows, and
                        // that rebind sets llt_statics from ShowDetailsFlag again.
                        refreshvalue = position
                        notifyDataSetChanged()

                    }

                    override fun onAnimationRepeat(arg0: Animation) {

                    }

                    override fun onAnimationEnd(arg0: Animation) {
                        // Leaves the panel visible after the expansion, whatever ShowDetailsFlag
                        // says, until the row is bound again.
                        holder.llt_statics!!.visibility = View.VISIBLE
                    }
                })
            }



            holder.img_editplace_top!!.setOnClickListener { }

            holder.img_editplace_btm!!.setOnClickListener { }


        } catch (e: Exception) {
        }

        // Because the catch above swallows every exception, the returned row may be only partly
        // bound, with the fields after the failing step still showing old values.
        return convertView

    }

    /**
     * Inner class that holds the row's child views, so a recycled row is rebound without calling
     * findViewById again. Its fields start as null and are filled once, when getView inflates a
     * new row.
     */
    inner class ViewHolder internal constructor() {

        internal var llt_inter_points: LinearLayout? = null
        internal var txt_trips_startdate: TextView? = null
        internal var txt_trips_parked_time: TextView? = null
        internal var txt_trips_type: TextView? = null
        internal var txt_trips_distance: TextView? = null
        internal var txt_trips_fuel: TextView? = null
        internal var txt_trips_fuel_logo: TextView? = null
        internal var txt_trips_time: TextView? = null
        internal var txt_trips_warnings: TextView? = null
        internal var txt_trips_enddate: TextView? = null
        internal var txt_trips_starttitle: TextView? = null
        internal var txt_trips_endtitle: TextView? = null
        internal var txt_trips_highlights: TextView? = null
        internal var txt_trips_driver_name: TextView? = null
        internal var llt_statics: LinearLayout? = null
        internal var llt_startdate: LinearLayout? = null
        internal var llt_starttitle: LinearLayout? = null
        internal var llt_endtitle: LinearLayout? = null
        internal var llt_enddate: LinearLayout? = null

        internal var view_common: View? = null
        internal var view_bottom: View? = null
        internal var view_top: View? = null

        internal var img_date_start: ImageView? = null
        internal var img_date_end: ImageView? = null
        internal var img_date_start1: ImageView? = null
        internal var img_date_end1: ImageView? = null

        internal var img_editplace_top: ImageView? = null
        internal var img_editplace_btm: ImageView? = null

        internal var img_trips_map: ImageView? = null

        internal var llt_alerts: LinearLayout? = null

    }

}
