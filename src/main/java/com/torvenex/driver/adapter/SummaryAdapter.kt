/*
 * Backs a list of duty-status summaries. Row 0 shows a line chart built from static series held on
 * RODS_Summary_Activity, and every later row shows one day's totals from toplist. getView recycles
 * rows through a ViewHolder kept in the view tag, so each bind must reset visibility for whichever
 * row type it draws. chartInit sets up the axes, and it calls setData only once both yVals2 and
 * yVals4 hold points, then records CHART_SET in shared preferences. setData either swaps new
 * values into the chart's four existing datasets or builds them the first time.
 */
package com.torvenex.driver.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.torvenex.driver.R
import com.torvenex.driver.dashboard.RODS_Activity
import com.torvenex.driver.dashboard.RODS_Summary_Activity
import com.torvenex.driver.sub.AmberUtils
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import java.util.ArrayList
import java.util.HashMap

/**
 * Each toplist entry is read with the utils key constants, and the entry at index 0 is never shown
 * because that row is the chart.
 */
class SummaryAdapter(internal var context: Context, internal var toplist : ArrayList<HashMap<String, String>>, internal var metrics : DisplayMetrics) : BaseAdapter() {
    private val utils=AmberUtils()
    /**
     * These are the shared preferences that chartInit writes the CHART_SET flag into.
     */
    private val settings = context.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
    internal var mInflater : LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return  toplist.size
    }

    override fun getItem(position: Int) : Any {
        return toplist[position]
    }

    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        var convert: View
        // A view is inflated and its children looked up only when no recycled view is passed in,
        // so findViewById runs once per row view.
        if (convertView == null) {
            convert= mInflater.inflate(R.layout.item_summary_rods, null)

            holder = ViewHolder()
            holder.tv_header_date = convert.findViewById<View>(R.id.tv_header_date) as TextView
            holder.tv_offduty = convert.findViewById<View>(R.id.tv_offduty) as TextView
            holder.tv_driving = convert.findViewById<View>(R.id.tv_driving) as TextView
            holder.tv_sleeper = convert.findViewById<View>(R.id.tv_sleeper) as TextView
            holder.tv_onduty = convert.findViewById<View>(R.id.tv_onduty) as TextView
            holder.divider= convert.findViewById<View>(R.id.parent_view) as LinearLayout
            holder.dynami_add_lay = convert.findViewById<View>(R.id.dynamic_view_add) as LinearLayout
            holder.framelay = convert.findViewById<View>(R.id.framelay) as FrameLayout
            holder.mChart = convert.findViewById<View>(R.id.chart1) as LineChart
            holder.barmChart = convert.findViewById<View>(R.id.bar_chart1) as BarChart
            holder.mChart!!.getLegend().setTextColor(Color.WHITE)
            holder.mChart!!.getLegend().setStackSpace(5f)

            // The holder is stored in the tag so the else branch can reuse the lookups without
            // searching the layout again.
            convert.tag= holder
        } else {

            convert = convertView
            holder = convert.getTag() as ViewHolder
        }
        try {
            // the first row holds the summary chart, the others show one day each
            if (position==0){
                // Both visibilities are set on every bind because a recycled view may last have
                // been used for the other row type.
                holder.dynami_add_lay!!.visibility=View.VISIBLE
                holder.framelay!!.visibility=View.GONE

                // The chart is set up again each time row 0 is bound, so data that changed on the
                // activity's static lists is picked up.
                chartInit(holder.mChart!!)

            }else {
                holder.framelay!!.visibility=View.VISIBLE
                holder.dynami_add_lay!!.visibility=View.GONE


                holder.tv_header_date!!.text = toplist[position][utils.LOG_DATE]
                holder.tv_driving!!.text = toplist[position][utils.DRIVING]
                holder.tv_offduty!!.text = toplist[position][utils.OFF_DUTY]
                holder.tv_onduty!!.text = toplist[position][utils.ON_DUTY]
                holder.tv_sleeper!!.text = toplist[position][utils.SLEEPER]

                // The listener is replaced on every bind so that the position it captures matches
                // the row being shown now.
                holder.divider!!.setOnClickListener {
                    val date = toplist[position][utils.LOG_DATE]
                    // The cast needs the adapter's context to be an Activity, and the result for
                    // request code 10 goes to that activity's onActivityResult.
                    val intent = Intent(context, RODS_Activity::class.java)
                    intent.putExtra("DRIVE", toplist[position][utils.DRIVING])
                    intent.putExtra("OFFDUTY", toplist[position][utils.OFF_DUTY])
                    intent.putExtra("ONDUTY", toplist[position][utils.ON_DUTY])
                    intent.putExtra("SLEEP", toplist[position][utils.SLEEPER])
                    intent.putExtra("DATE", date)
                    (context as Activity).startActivityForResult(intent, 10)
                }
            }
        }catch (e : java.lang.Exception){

        }
        return convert
    }

    private fun chartInit(mChart : LineChart) {

        mChart.setDrawGridBackground(false)

        // no description text
        val description = mChart.getDescription()
        description.isEnabled = false

        mChart.setDrawGridBackground(false)
        mChart.setAnimation(null)

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(false)
        mChart.setDoubleTapToZoomEnabled(false)
        mChart.setScaleEnabled(false)


        val leftAxis = mChart.getAxisLeft()
        // The left axis is fixed to 0–8 with 8 labels, and no right axis is drawn, so every series
        // uses this scale.
        leftAxis.setAxisMaximum(8f)
        leftAxis.setAxisMinimum(0f)
        leftAxis.setLabelCount(8)

        leftAxis.setSpaceMin(2f)
        leftAxis.setTextColor(Color.WHITE)

        val rightAxis = mChart.getAxisRight()
        rightAxis.setEnabled(false)

        val xAxis = mChart.getXAxis()
        xAxis.setTextSize(8f)
        xAxis.setTextColor(Color.WHITE)
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(true)

        // The visible x range is capped at 10: 14 date labels give a maximum of 10, and 6 labels
        // give a maximum of 6.
        if(RODS_Summary_Activity.mDateLabels.size>10){
            xAxis.setAxisMaximum(10f)
        } else{
            xAxis.setAxisMaximum(RODS_Summary_Activity.mDateLabels.size.toFloat())
        }
        xAxis.setAxisMinimum(0f)
        xAxis.setLabelCount(RODS_Summary_Activity.mDateLabels.size)
        xAxis.setLabelRotationAngle(45f)
        xAxis.setSpaceMin(1f)
        // The formatter turns each x index into the date label stored at that same index of
        // mDateLabels.
        xAxis.setValueFormatter(IndexAxisValueFormatter(RODS_Summary_Activity.mDateLabels))

        // Chart data is set only when the off-duty and driving series both have points, and commit
        // writes the flag to storage before it returns.
        if(RODS_Summary_Activity.yVals2.size!=0&&RODS_Summary_Activity.yVals4.size!=0){
            setData(20,mChart)

            val editor = settings.edit()
            editor.putBoolean(utils.CHART_SET, true)
            editor.commit()

        }

    }

    /**
     * The dataset order is fixed by the LineData constructor: index 0 holds yVals2 (OFF DUTY), 1
     * holds yVals1 (ON DUTY), 2 holds yVals4 (DRIVING) and 3 holds yVals3 (SLEEP). The reuse
     * branch must assign the values in that same order.
     */
    private fun setData(count: Int, mChart: LineChart) {
        try {
            // A chart that already has data keeps its dataset styling, and only the point lists
            // are replaced.
            if (mChart.data != null && mChart.data.dataSetCount > 0) {
                val set1 = mChart.data.getDataSetByIndex(0) as LineDataSet
                val set2 = mChart.data.getDataSetByIndex(1) as LineDataSet
                val set3 = mChart.data.getDataSetByIndex(2) as LineDataSet
                val set4 = mChart.data.getDataSetByIndex(3) as LineDataSet
                set1.values = RODS_Summary_Activity.yVals2
                set2.values = RODS_Summary_Activity.yVals1
                set3.values = RODS_Summary_Activity.yVals4
                set4.values = RODS_Summary_Activity.yVals3

                // First the LineData recomputes its bounds, and then the chart re-reads them
                // before it redraws.
                mChart.data.notifyDataChanged()
                mChart.notifyDataSetChanged()
            } else {
                // create a dataset and give it a type
                val set1 = LineDataSet(RODS_Summary_Activity.yVals2, "OFF DUTY")
                set1.highLightColor = Color.WHITE
                set1.axisDependency = YAxis.AxisDependency.LEFT
                set1.color = Color.WHITE
                set1.setCircleColor(Color.WHITE)
                set1.lineWidth = 1.5f


                // create a dataset and give it a type
                val set3 = LineDataSet(RODS_Summary_Activity.yVals1, "ON DUTY")


                set3.axisDependency = YAxis.AxisDependency.LEFT
                set3.color = Color.GREEN
                set3.setCircleColor(Color.GREEN)
                set3.lineWidth = 1.5f

                val set5 = LineDataSet(RODS_Summary_Activity.yVals4, "DRIVING")


                set5.axisDependency = YAxis.AxisDependency.LEFT
                set5.color = Color.RED
                set5.setCircleColor(Color.RED)
                set5.lineWidth = 1.5f

                val set2 = LineDataSet(RODS_Summary_Activity.yVals3, "SLEEP")


                set2.axisDependency = YAxis.AxisDependency.LEFT
                set2.color = Color.YELLOW
                set2.setCircleColor(Color.YELLOW)
                set2.lineWidth = 1.5f

                // create a data object with the data sets
                val data = LineData(set1, set3, set5, set2)
                data.setValueTextColor(Color.WHITE)
                data.setValueTextSize(9f)

                // set data
                mChart.data = data
            }
        }catch (e : IndexOutOfBoundsException){

        }
    }

    /**
     * The fields are filled once when the row view is inflated and are read on every later bind of
     * that view.
     */
    inner class ViewHolder{
         internal var tv_header_date : TextView? =null
         internal var tv_offduty  : TextView? =null
         internal var tv_driving  : TextView? =null
         internal var tv_sleeper  : TextView? =null
         internal var tv_onduty   : TextView? =null
         internal var mChart   : LineChart? =null
         internal var barmChart   : BarChart? =null
         internal var divider   : LinearLayout? =null
         internal var dynami_add_lay : LinearLayout? =null
         internal var framelay : FrameLayout? =null

    }

}
