/*
 * Feeds schedule entries to a grid, one cell per map, showing driver name, car name, and start and
 * end times each split onto two lines. Each cell is inflated from its layout once, with its child
 * views cached in a ViewHolder kept as the view's tag. Recycled cells skip straight to rebinding.
 * Name fields are parsed as HTML, the start time is formatted by AmberUtils before splitting, and
 * the end time is logged through AmberUtils.
 */
package com.torvenex.driver.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils

import java.util.ArrayList
import java.util.HashMap

class Alert_Gridadapter(context: Context, toplist: ArrayList<HashMap<String, String>>) : BaseAdapter() {

    internal var context: Context = context
    /**
     * The adapter keeps the caller's list reference, so its contents are read fresh on each
     * getView.
     */
    internal var toplist: ArrayList<HashMap<String,String>> = toplist

    private val utils = AmberUtils()
    internal var mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(this.context)
    }

    override fun getCount() = toplist.size

    override fun getItem(position: Int) = toplist[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convert = convertView
        val holder: ViewHolder
        if (convert == null) {
            convert = mInflater.inflate(R.layout.schedule_gridview_item, null)
            holder = ViewHolder()
            holder.txt_alerts_title = convert.findViewById<TextView>(R.id.txt_alerts_title)
            holder.txt_alerts_time = convert.findViewById<TextView>(R.id.txt_alerts_time)
            holder.txt_alerts_endtime = convert.findViewById<TextView>(R.id.txt_alerts_endtime)
            holder.txt_alerts_car = convert.findViewById<TextView>(R.id.txt_alerts_car)
            holder.alert_linear = convert.findViewById<LinearLayout>(R.id.linear_alertshow)
            holder.img_alerts = convert.findViewById<ImageView>(R.id.img_alerts)
            // The white tint is set only when the cell is inflated; recycled cells keep it, so
            // rebinding does not repeat it.
            holder.img_alerts!!.setColorFilter(context.resources.getColor(R.color.white))

            convert.tag = holder
        } else {
            holder = convert.tag as ViewHolder
        }
        val title = toplist[position]["DriverName"]
        utils.Logcats("tag","grid value of end time:"+toplist[position]["EndTime"])
        val endTime = toplist[position]["EndTime"]
        // The "In progress" text is shown as is; the trailing newline gives it the same two lines
        // as the split branch.
        if(endTime == "In progress") {
            holder.txt_alerts_endtime!!.text = "$endTime\n"
        } else {
            utils.Logcats("tag","after convert:"+endTime)
            // Show the two comma-separated parts of the time on separate lines
            val ret = endTime!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            holder.txt_alerts_endtime!!.text = ret[0] + "\n" + ret[1]
        }
        // The converted start text is split the same way as the end time, and its first two comma
        // parts become the two lines of the time label.
        val sTime = utils.convertion_date_MMM("" + toplist[position]["StartTime"])
        val retVal = sTime.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        holder.txt_alerts_time!!.text = retVal[0]+"\n"+retVal[1]
        // Html.fromHtml turns markup or entities in the names into styled text instead of showing
        // the tags.
        holder.txt_alerts_title!!.text = Html.fromHtml(title)
        holder.txt_alerts_car!!.text = Html.fromHtml(toplist[position]["CarName"])

        return convert
    }

    inner class ViewHolder {
        var txt_alerts_title: TextView? = null
        var txt_alerts_car: TextView? = null
        var txt_alerts_time: TextView? = null
        var txt_alerts_endtime: TextView? = null
        var img_alerts: ImageView? = null
        var alert_linear: LinearLayout? = null
    }

}
