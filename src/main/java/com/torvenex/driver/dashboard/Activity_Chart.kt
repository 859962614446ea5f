/*
 * Shows a line chart of duty-status entries passed in by the caller, with the y value of each
 * entry read as a status index and x running from 0 to 23. onCreate configures the chart, loads
 * the entry list from the launching intent's extras and hands it to setData, which builds or
 * refreshes the chart's single data set. Axis and legend styling is applied after the data is set.
 * The value-drawing flag is then flipped for each data set before the final redraw.
 */
package com.torvenex.driver.dashboard

import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.ColorTemplate

class Activity_Chart : AppCompatActivity(), OnChartValueSelectedListener {
    private var lineChart: LineChart? = null
    private val mInstance: RODS_Activity = RODS_Activity()
    /**
     * Entries read from the intent's "array" extra; null when the intent carries no extras or no
     * such list.
     */
    private var list: ArrayList<Entry>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart)

        lineChart = findViewById(R.id.lineChart)
        lineChart!!.setOnChartValueSelectedListener(this)
        lineChart!!.getDescription().setEnabled(false)
        lineChart!!.setTouchEnabled(false)
        lineChart!!.setDragDecelerationFrictionCoef(1.9f)
        lineChart!!.setDragEnabled(true)
        lineChart!!.setScaleEnabled(true)
        lineChart!!.setDrawGridBackground(false)
        lineChart!!.setHighlightPerDragEnabled(true)
        lineChart!!.setPinchZoom(true)
        lineChart!!.setBackgroundColor(Color.LTGRAY)
        val bundle = intent.extras
        list = bundle?.getParcelableArrayList<Entry>("array")
        // Must run before the axis setup, because the loop near the end of onCreate reads
        // getData() and needs data to be present.
        setData()
        lineChart!!.animateX(2500)
        val legend: Legend = lineChart!!.getLegend()
        legend.form = Legend.LegendForm.LINE
        legend.textSize = 11f
        legend.textColor = Color.WHITE
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        legend.orientation = Legend.LegendOrientation.HORIZONTAL
        legend.setDrawInside(false)
        val xAxis: XAxis = lineChart!!.getXAxis()
        xAxis.textSize = 11f
        xAxis.textColor = Color.BLACK
        xAxis.setDrawGridLines(true)
        xAxis.setDrawAxisLine(true)
        xAxis.axisLineColor = Color.YELLOW
        // Fixes the x range to 0..23, so entries outside it fall off the visible area; spaceMin
        // and spaceMax add one unit of padding at each end.
        xAxis.axisMaximum = 24f - 1
        xAxis.setLabelCount(24 - 1, false)
        xAxis.spaceMin = 1f
        xAxis.spaceMax = 1f
        xAxis.axisMinimum = 0f
        val leftAxis: YAxis = lineChart!!.getAxisLeft()
        leftAxis.textColor = ColorTemplate.getHoloBlue()
        // Labels are drawn for values 0 to 5; with granularity on, each step maps to one label
        // from statusVal.
        leftAxis.axisMaximum = 5f
        leftAxis.axisMinimum = 0f
        leftAxis.setLabelCount(5, false)
        // The formatter maps a value to the array entry at that index: 1 gives "Off Duty" and 4
        // gives "On Duty", while 0 gives the empty string; 5 is past the end and also gets no
        // label.
        val statusVal = arrayOf("", "Off Duty", "Sleep", "Driving", "On Duty")
        leftAxis.valueFormatter = IndexAxisValueFormatter(statusVal)
        leftAxis.isGranularityEnabled = true
        val rightAxis: YAxis = lineChart!!.getAxisRight()
        rightAxis.textColor = Color.RED
        // Min and max are both 0, which collapses the right axis; data sets are bound to the left
        // axis only.
        rightAxis.axisMaximum = 0f
        rightAxis.axisMinimum = 0f
        rightAxis.setDrawGridLines(false)
        rightAxis.setDrawZeroLine(false)
        rightAxis.isGranularityEnabled = false
        val data: LineData = lineChart!!.getData()
        for (dataSet in data.getDataSets()) {
            // Inverts each set's current value-drawing setting rather than setting a fixed value.
            dataSet!!.setDrawValues(!dataSet!!.isDrawValuesEnabled())
        }
        lineChart!!.invalidate()
    }

    /**
     * Reuses the first existing data set when the chart already holds data, replacing its entries
     * and notifying both the data and the chart. Otherwise it builds one styled set on the left
     * axis. On a fresh chart in onCreate, the else branch is taken.
     */
    private fun setData() {
        val set1: LineDataSet
        if (lineChart!!.data != null && lineChart!!.data!!.getDataSetCount() > 0) {
            set1 = lineChart!!.data!!.getDataSetByIndex(0) as LineDataSet
            set1.setValues(list)
            lineChart!!.data!!.notifyDataChanged()
            lineChart!!.notifyDataSetChanged()
        } else {
            set1 = LineDataSet(list, "")
            set1.axisDependency = YAxis.AxisDependency.LEFT
            set1.color = ColorTemplate.getHoloBlue()
            set1.setCircleColor(Color.WHITE)
            set1.lineWidth = 2f
            set1.circleRadius = 3f
            set1.fillAlpha = 65
            set1.fillColor = 0
            set1.highLightColor = Color.rgb(244, 117, 117)
            set1.setDrawCircleHole(false)
            val data: LineData = LineData(set1)
            data.setValueTextColor(Color.WHITE)
            data.setValueTextSize(9f)
            lineChart!!.setData(data)
        }
    }

    override fun onValueSelected(e: Entry, h: Highlight) {

    }

    override fun onNothingSelected() {

    }

}
