/*
 * Adapts a list of log rows, each a string map, to list item views, with row 0 set aside as a pie
 * chart of duty totals read from the owning RODS_Activity. Every other row shows date, start and
 * end time, type, total time and an optional description, plus either an edit or a delete control
 * depending on whether the row carries an id. Delete clicks remove the row from the list in place
 * and ask the activity to rebuild. Edit clicks store the position on the activity and open its
 * dialog. Chart setup is gated by a preference flag that setData writes back as false.
 */
package com.torvenex.driver.adapter

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torvenex.driver.R
import com.torvenex.driver.dashboard.RODS_Activity
import com.torvenex.driver.sub.AmberUtils
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF
import java.util.ArrayList
import java.util.HashMap

/**
 * The list passed in is mutated directly when a row is deleted, so its positions shift for all
 * later rows.
 */
class RodsAdapter(
    context: Activity,
    private val list: ArrayList<HashMap<String, String>>,
    private val mInstance: RODS_Activity
) : BaseAdapter() {
    private val mContext: Context
    private val mInflater: LayoutInflater
    private val utils = AmberUtils()
    private val settings: SharedPreferences

    /**
     * Caches the row's child views and is stored in the view's tag, so a recycled row is bound
     * without repeating the findViewById lookups.
     */
    inner class ViewHolder {
        var tv_date: TextView? = null
        var tv_resn: TextView? = null
        var tv_endtime: TextView? = null
        var tv_type: TextView? = null
        var tv_starttime: TextView? = null
        var tv_toltime: TextView? = null
        var linear_edit: LinearLayout? = null
        var linear_del: LinearLayout? = null
        var linear: LinearLayout? = null
        var reason_linear: LinearLayout? = null
        var chartlay: LinearLayout? = null
        var img_edit: ImageView? = null
        var img_del: ImageView? = null
        var mChart: PieChart? = null
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Any exception thrown while inflating or binding is caught and ignored, and whatever
     * convertView holds at that moment is returned.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var holder: ViewHolder
        var convertView = convertView
        try {
            if (convertView == null) {
                holder = ViewHolder()
                convertView = mInflater.inflate(R.layout.item_rods_list, null)
                holder.tv_date = convertView.findViewById(R.id.tv_date)
                holder.tv_starttime = convertView.findViewById(R.id.tv_starttime)
                holder.tv_endtime = convertView.findViewById(R.id.tv_endtime)
                holder.tv_type = convertView.findViewById(R.id.tv_type)
                holder.tv_resn = convertView.findViewById(R.id.tv_resn)
                holder.tv_toltime = convertView.findViewById(R.id.tv_totaltime)
                holder.img_edit = convertView.findViewById(R.id.img_edit)
                holder.img_del = convertView.findViewById(R.id.img_del)
                holder.linear_edit = convertView.findViewById(R.id.linear_edit)
                holder.linear_del = convertView.findViewById(R.id.linear_del)
                holder.chartlay = convertView.findViewById(R.id.chartlay)
                holder.linear = convertView.findViewById(R.id.linearLayout)
                holder.reason_linear = convertView.findViewById(R.id.reason_linear)
                holder.mChart = convertView.findViewById(R.id.chart1)
                // The legend colour is set only when a row is first inflated, so recycled views
                // keep it.
                holder.mChart!!.legend.textColor = Color.BLACK
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            // The map at position 0 is never displayed; that slot always holds the chart. setData
            // stores false in CHART_SET2, so after the first setup this check stays true and the
            // chart is rebuilt each time row 0 is bound.
            if (position == 0) {
                holder.linear!!.visibility = View.GONE
                holder.chartlay!!.visibility = View.VISIBLE
                if (!settings.getBoolean(utils.CHART_SET2, false)) {
                    chartInit(holder.mChart!!)
                }
            } else {
                holder.linear!!.visibility = View.VISIBLE
                holder.chartlay!!.visibility = View.GONE
                holder.tv_date!!.text = list[position][utils.LOG_DATE]
                holder.tv_starttime!!.text = "" + list[position][utils.LOG_START_TIME]
                holder.tv_endtime!!.text = "" + list[position][utils.LOG_END_TIME]
                holder.tv_type!!.text = list[position][utils.LOG_TYPE]
                holder.tv_toltime!!.text = list[position][utils.LOG_TOLTIME]
                // An empty description hides the reason area with INVISIBLE, so the row keeps its
                // height. A missing key gives null, which fails the == true test, so the reason
                // area is shown with null text.
                if (list[position][utils.LOG_DESCRIPTION]
                        ?.isEmpty() == true
                ) {
                    holder.reason_linear!!.visibility = View.INVISIBLE
                } else {
                    holder.reason_linear!!.visibility = View.VISIBLE
                    holder.tv_resn!!.text = list[position][utils.LOG_DESCRIPTION]
                }
                // An empty id shows only the delete control. A non-empty or missing id shows only
                // the edit control.
                if (list[position][utils.LOG_ID]
                        ?.isEmpty() == true
                ) {
                    holder.linear_edit!!.visibility = View.INVISIBLE
                    holder.linear_del!!.visibility = View.VISIBLE
                } else {
                    holder.linear_edit!!.visibility = View.VISIBLE
                    holder.linear_del!!.visibility = View.INVISIBLE
                }
                // The listener is set again on every bind so it captures this bind's position. For
                // example, deleting position 3 removes list[3], and the old list[4] becomes
                // list[3].
                holder.img_del!!.setOnClickListener {
                    list.removeAt(position)
                    mInstance.SetAdapter()
                    notifyDataSetChanged()
                }
                // isEdit and editPos are set before the dialog opens. preFilledValues runs after
                // show, presumably so it can read that position.
                holder.img_edit!!.setOnClickListener {
                    mInstance.isEdit = true
                    mInstance.editPos = position
                    mInstance.dialog_rodslog.show()
                    mInstance.dialog_rodslog.preFilledValues()
                }
            }

        } catch (e: Exception) {
        }
        return convertView
    }

    /**
     * Percent mode shows each slice as a share of the sum of the four values. The hole radius of
     * 48 inside a transparent circle of 51 leaves a thin translucent ring. setData runs before
     * animateY so the animation has entries to draw.
     */
    private fun chartInit(mChart: PieChart) {
        mChart.setUsePercentValues(true)
        mChart.description.isEnabled = false
        mChart.setExtraOffsets(5f, 10f, 5f, 5f)
        mChart.dragDecelerationFrictionCoef = 0.95f
        mChart.centerText = "R O D S"
        mChart.isDrawHoleEnabled = true
        mChart.setHoleColor(Color.WHITE)
        mChart.setTransparentCircleColor(Color.WHITE)
        mChart.setTransparentCircleAlpha(110)
        mChart.holeRadius = 48f
        mChart.transparentCircleRadius = 51f
        mChart.setDrawCenterText(true)
        mChart.rotationAngle = 0f
        mChart.isRotationEnabled = false
        mChart.isHighlightPerTapEnabled = true
        setData(4, mChart)
        mChart.animateY(1400, Easing.EaseInOutQuad)
        val legend = mChart.legend
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        legend.orientation = Legend.LegendOrientation.VERTICAL
        legend.setDrawInside(false)
        legend.xEntrySpace = 7f
        legend.yEntrySpace = 0f
        legend.yOffset = 0f
        // Entry labels are made transparent, so slices are named only through the legend.
        mChart.setEntryLabelColor(Color.TRANSPARENT)
        mChart.setEntryLabelTextSize(12f)
    }

    /**
     * values holds exactly four floats in the same order as dutyLabels, so with count 4 the index
     * i % 4 is simply i. For example, OnDuty 2, Drive 6, Sleep 0 and OffDuty 2 become slices of
     * 20%, 60%, 0% and 20%.
     */
    private fun setData(count: Int, mChart: PieChart) {
        val dutyLabels = arrayOf("ON DUTY", "DRIVING", "SLEEP", "OFF DUTY")
        val entries = ArrayList<PieEntry>()
        val values: MutableList<Float> = ArrayList()
        utils.Logcats(
            "tag",
            "values of serive:" + mInstance.OnDuty + "\n" + mInstance.Drive + "\n" + mInstance.Sleep + "\n" + mInstance.OffDuty
        )
        values.add(mInstance.OnDuty)
        values.add(mInstance.Drive)
        values.add(mInstance.Sleep)
        values.add(mInstance.OffDuty)
        for (i in 0 until count) {
            entries.add(
                PieEntry(
                    values[i],
                    dutyLabels[i % dutyLabels.size],
                    mContext.resources.getDrawable(R.drawable.navi)
                )
            )
            utils.Logcats(
                "tag",
                "entries:" + entries[i].value.toString() + "\n" + entries[i].label
            )
        }
        val dataSet = PieDataSet(entries, "Rods Logs")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f
        // Icons are turned off just above, so this offset and the drawable attached to each entry
        // are not drawn.
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f

        // add a lot of colors
        val colors = ArrayList<Int>()
        // The slices take colours from the start of this combined list in order, so with four
        // slices only the earliest entries are used.
        for (c in ColorTemplate.VORDIPLOM_COLORS) colors.add(c)
        for (c in ColorTemplate.JOYFUL_COLORS) colors.add(c)
        for (c in ColorTemplate.COLORFUL_COLORS) colors.add(c)
        for (c in ColorTemplate.LIBERTY_COLORS) colors.add(c)
        for (c in ColorTemplate.PASTEL_COLORS) colors.add(c)
        colors.add(ColorTemplate.getHoloBlue())
        dataSet.colors = colors
        val data = PieData(dataSet)
        data.setValueFormatter(object : ValueFormatter() {
            // toInt truncates the percent value, so 33.3 is shown as 33%.
            override fun getFormattedValue(value: Float): String {
                return value.toInt().toString() + "%"
            }
        })
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)
        mChart.data = data

        // undo all highlights
        mChart.highlightValues(null)
        mChart.invalidate()
        // commit writes the flag synchronously, before the next check of CHART_SET2 in getView.
        val editor = settings.edit()
        editor.putBoolean(utils.CHART_SET2, false)
        editor.commit()
    }

    /**
     * The preferences are opened by the name in utils.PreferenceName, so any code that opens the
     * same name shares the CHART_SET2 flag.
     */
    init {
        mContext = context
        settings = context.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        mInflater = LayoutInflater.from(mContext)
    }
}
