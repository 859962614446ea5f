/*
 * Feeds a list of per-day duty summaries, each a string map, into a list view. The first row holds
 * a grouped bar chart and every later row shows one day's totals. getView inflates the row views
 * and caches them in a ViewHolder, then picks the chart layout or the totals layout by position.
 * The chart takes its labels and its four series straight from static fields of
 * RODS_Summary_Activity, so those must be filled before row 0 is bound. Tapping a day row starts
 * RODS_Activity for a result, passing that day's values.
 */
package com.torvenex.driver.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.torvenex.driver.R
import com.torvenex.driver.dashboard.RODS_Activity
import com.torvenex.driver.dashboard.RODS_Summary_Activity
import com.torvenex.driver.sub.AmberUtils
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.LargeValueFormatter

/**
 * context is cast to Activity when a day row is tapped, so it must be an Activity. Each map in
 * toplist is read through the key constants of AmberUtils.
 */
class HosAdapter(internal var context: Context, internal var toplist: ArrayList<HashMap<String, String>>, internal var metrics: DisplayMetrics) : BaseAdapter() {
    internal var mInflater: LayoutInflater
    private val utils = AmberUtils()
    /**
     * Preferences stored under utils.PreferenceName. chartInit sets the CHART_SET flag in them
     * every time the chart row is bound.
     */
    private val settings: SharedPreferences
    private var CHART_ZOOM = 1.0f

    init {
        mInflater = LayoutInflater.from(context)
        settings = context.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
    }

    override fun getCount(): Int {
        return toplist.size
    }

    override fun getItem(position: Int): Any {
        return toplist[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Row 0 is always the chart row and its map is not read here. Positions 1 and up fill the five
     * text views from the map at that position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        // A recycled row keeps its holder in the tag, so findViewById runs only once per inflated
        // row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_summary_rods, null)
            holder = ViewHolder()
            holder.tv_header_date = convertView!!.findViewById<View>(R.id.tv_header_date) as TextView
            holder.tv_offduty = convertView.findViewById<View>(R.id.tv_offduty) as TextView
            holder.tv_driving = convertView.findViewById<View>(R.id.tv_driving) as TextView
            holder.tv_sleeper = convertView.findViewById<View>(R.id.tv_sleeper) as TextView
            holder.tv_onduty = convertView.findViewById<View>(R.id.tv_onduty) as TextView

            holder.divider = convertView.findViewById<View>(R.id.parent_view) as LinearLayout
            holder.dynami_add_lay = convertView.findViewById<View>(R.id.dynamic_view_add) as LinearLayout
            holder.framelay = convertView.findViewById<View>(R.id.framelay) as FrameLayout
            holder.barmChart = convertView.findViewById<View>(R.id.bar_chart1) as BarChart
            holder.cardView = convertView.findViewById<View>(R.id.invisibleView) as CardView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        try {
            // Reset first because rows are recycled. The last row shows the card as INVISIBLE,
            // which keeps its space, while every other row removes it with GONE.
            holder.cardView?.visibility = View.GONE
            if (position == toplist.size - 1) {
                holder.cardView?.visibility = View.INVISIBLE
            }
            // The two layouts are switched together, so a recycled row never shows both the chart
            // and the totals.
            if (position == 0) {
                holder.dynami_add_lay!!.visibility = View.VISIBLE
                holder.framelay!!.visibility = View.GONE

                chartInit(holder.barmChart!!)

            } else {
                holder.framelay!!.visibility = View.VISIBLE
                holder.dynami_add_lay!!.visibility = View.GONE

                holder.tv_header_date!!.setText(toplist[position][utils.LOG_DATE])
                holder.tv_driving!!.setText(toplist[position][utils.DRIVING])
                holder.tv_offduty!!.setText(toplist[position][utils.OFF_DUTY])
                holder.tv_onduty!!.setText(toplist[position][utils.ON_DUTY])
                holder.tv_sleeper!!.setText(toplist[position][utils.SLEEPER])
                // The listener is set again on each bind and replaces the one from the row's
                // earlier position. It reads toplist when tapped, not when bound.
                holder.divider!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val date = toplist[position][utils.LOG_DATE]
                        // The extras carry the raw strings from the map. The hosting Activity
                        // receives the result under request code 10.
                        val intent = Intent(context, RODS_Activity::class.java)
                        intent.putExtra("DRIVE", toplist[position][utils.DRIVING])
                        intent.putExtra("OFFDUTY", toplist[position][utils.OFF_DUTY])
                        intent.putExtra("ONDUTY", toplist[position][utils.ON_DUTY])
                        intent.putExtra("SLEEP", toplist[position][utils.SLEEPER])
                        intent.putExtra("DATE", date)
                        (context as Activity).startActivityForResult(intent, 10)
                    }

                })
            }
        } catch (e: Exception) {
        }

        return convertView
    }

    /**
     * Configures the chart and loads its data from RODS_Summary_Activity. A chart that already has
     * data sets gets new values in place, which assumes the four sets built by the else branch sit
     * at indices 0 to 3. A bare chart gets four new sets, named and colored by duty status.
     */
    private fun chartInit(chart: BarChart) {
        val description = chart.description
        description.isEnabled = false
        chart.setDrawBarShadow(false)
        chart.setDrawGridBackground(false)
        val legend: Legend = chart.getLegend()
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        legend.orientation = Legend.LegendOrientation.HORIZONTAL
        legend.setDrawInside(true)
        legend.textColor = Color.WHITE
        legend.yOffset = 0.toFloat()
        legend.xOffset = 10.toFloat()
        legend.yEntrySpace = 0f
        legend.textSize = 8f
        val xAxis = chart.xAxis
        xAxis.granularity = 1f
        xAxis.setCenterAxisLabels(true)
        xAxis.setLabelCount(10)
        xAxis.mAxisMinimum = 0f
        xAxis.mAxisMaximum = 10f
        xAxis.setTextColor(Color.WHITE)
        xAxis.setAxisLineColor(Color.WHITE)
        // Labels are looked up by index in mDateLabels, so label i is drawn under bar group i.
        xAxis.valueFormatter = IndexAxisValueFormatter(RODS_Summary_Activity.mDateLabels)
        xAxis.labelRotationAngle = 45f


        val leftAxis = chart.axisLeft
        leftAxis.valueFormatter = LargeValueFormatter()
        leftAxis.spaceTop = 35f
        leftAxis.axisMinimum = 0f
        // The left axis is fixed from 0 to 8 whatever the values are, and the right axis is turned
        // off.
        leftAxis.axisMaximum = 8f
        leftAxis.spaceMin = 1f
        leftAxis.setAxisLineColor(Color.WHITE)
        leftAxis.setTextColor(Color.WHITE)
        val rightAxis = chart.axisRight
        rightAxis.isEnabled = false
        if (chart.data != null &&
                chart.data.dataSetCount > 0) {
            val set1 = chart.data.getDataSetByIndex(0) as BarDataSet
            val set2 = chart.data.getDataSetByIndex(1) as BarDataSet
            val set3 = chart.data.getDataSetByIndex(2) as BarDataSet
            val set4 = chart.data.getDataSetByIndex(3) as BarDataSet
            set1.values = RODS_Summary_Activity.barVals1
            set2.values = RODS_Summary_Activity.barVals2
            set3.values = RODS_Summary_Activity.barVals3
            set4.values = RODS_Summary_Activity.barVals4

            chart.data.notifyDataChanged()
            chart.notifyDataSetChanged()
        } else {
            val set1 = BarDataSet(RODS_Summary_Activity.barVals1, "ON DUTY")
            set1.setColor(Color.rgb(104, 241, 175))
            val set2 = BarDataSet(RODS_Summary_Activity.barVals2, "OFF DUTY")
            set2.setColor(Color.rgb(164, 228, 251))
            val set3 = BarDataSet(RODS_Summary_Activity.barVals3, "SLEEP")
            set3.setColor(Color.rgb(242, 247, 158))
            val set4 = BarDataSet(RODS_Summary_Activity.barVals4, "DRIVING")
            set4.setColor(Color.rgb(255, 102, 0))

            val data = BarData(set1,set2,set3,set4)
            data.setValueTextColor(Color.WHITE)
            data.setValueTextSize(6f)

            chart.data = data
        }
        val barData = chart.barData
        // This width must stay in step with the spacing passed to groupBars below.
        barData.barWidth = 0.2f

        // zoom scales relative to the current view, so it runs only while scaleX is not already 2.
        // This keeps repeated binds of row 0 from zooming in further.
        if (chart.scaleX != 2f) {
            CHART_ZOOM = 2f
            chart.zoom(2f, 0f, 0f, 0f)
        }
        // With scale gestures off, the fixed 2x zoom is the only zoom the user gets.
        chart.setPinchZoom(false)
        chart.setScaleEnabled(false)
        val e = settings.edit()
        e.putBoolean(utils.CHART_SET, true)
        e.commit()

        // The x range is set again after the data change. groupBars lays the groups out from 0,
        // and at 2x zoom about five of the ten slots show at once.
        chart.xAxis.axisMinimum = 0f
        chart.xAxis.axisMaximum = 10f
        // Each group is four bars of 0.2 plus four bar spaces of 0.03 plus a group space of 0.08,
        // so 4 × 0.23 + 0.08 = 1.0. One group therefore fills exactly one x unit, which matches
        // granularity 1 and the centered labels.
        chart.groupBars(0f, 0.08f, 0.03f)
        chart.invalidate()
    }

    /**
     * Holds the views found in one inflated row. It is stored in the row's tag and reused when the
     * list recycles that row.
     */
    inner class ViewHolder {

        internal var tv_header_date: TextView? = null
        internal var tv_offduty: TextView? = null
        internal var tv_driving: TextView? = null
        internal var tv_sleeper: TextView? = null
        internal var tv_onduty: TextView? = null
        internal var divider: LinearLayout? = null
        internal var dynami_add_lay: LinearLayout? = null
        internal var framelay: FrameLayout? = null
        internal var barmChart: BarChart? = null
        internal var cardView: CardView? = null
    }
}
