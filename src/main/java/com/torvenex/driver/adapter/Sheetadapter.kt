/*
 * Binds a list of string maps, one per timesheet entry, into rows built from the item_timesheet
 * layout. getView inflates a row only when no recycled view is passed in, and keeps that row's
 * child views in a ViewHolder stored as the view's tag. On every call it resets the row's
 * background and texts from the map at that position, because a recycled row still shows its
 * previous entry.
 */
package com.torvenex.driver.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils

import java.util.ArrayList
import java.util.HashMap

class Sheetadapter(internal var context: Context, internal var toplist: ArrayList<HashMap<String, String>>) : BaseAdapter() {
    private val utils = AmberUtils()
    internal var mInflater: LayoutInflater

    override fun getCount(): Int {
        return toplist.size
    }

    override fun getItem(position: Int): Any {
        return toplist[position]
    }

    /**
     * The id is simply the row position, so it changes when rows are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    init {
        mInflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val convert: View?
        if (convertView == null) {
            convert = mInflater.inflate(R.layout.item_timesheet, null)
            holder = ViewHolder()

            holder.txt_alerts_time = convert.findViewById<View>(R.id.txt_alerts_time) as TextView
            holder.txt_alerts_endtime = convert.findViewById<View>(R.id.txt_alerts_endtime) as TextView
            holder.txt_alerts_car = convert.findViewById<View>(R.id.txt_alerts_car) as TextView
            holder.linear = convert.findViewById<View>(R.id.root_linear) as LinearLayout

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convert.tag = holder
        } else {
            convert = convertView
            holder = convertView.tag as ViewHolder
        }
        // Only the exact string "0" selects chart_bg; any other value, or a missing key (null),
        // selects dashboard_box_bg.
        if (toplist[position]["TripComplete"] == "0"){
            holder.linear!!.setBackgroundResource(R.drawable.chart_bg)
        }else{
            holder.linear!!.setBackgroundResource(R.drawable.dashboard_box_bg)
        }
        // String concatenation turns a missing EndTime into the text "null".
        holder.txt_alerts_endtime!!.text = "" + toplist[position]["EndTime"]
        holder.txt_alerts_time!!.text = utils.convertion_date_MMM("" + toplist[position]["StartTime"])
        holder.txt_alerts_car!!.text = Html.fromHtml( toplist[position]["CarName"])


        return convert
    }

    /**
     * The fields start null and are set in getView's inflate branch, which the !! calls depend on.
     */
    inner class ViewHolder {
        internal var txt_alerts_car: TextView? = null
        internal var txt_alerts_endtime: TextView? = null
        internal var txt_alerts_time: TextView? = null
        internal var linear: LinearLayout? = null
    }
}
