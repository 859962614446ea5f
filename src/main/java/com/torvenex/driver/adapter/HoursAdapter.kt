/*
 * Shows an array of strings as list rows and puts a marker image on the one row whose position
 * equals selectedIndex. Rows are inflated through the shared inflater set up in init and cached in
 * a Holder through the view tag. setSelectedIndex only records the index, so the marker moves the
 * next time getView binds the rows, for example after notifyDataSetChanged.
 */
package com.torvenex.driver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.utils.SelectTimeActivity

class HoursAdapter(selecttimeactivity: SelectTimeActivity, internal var result: Array<String>) : BaseAdapter() {
    internal var context: Context
    /**
     * -1 matches no position, so no row shows the marker until an index is set.
     */
    internal var selectedIndex = -1
    inner class Holder {
        internal var tv: TextView? = null
        internal var img: ImageView? = null
    }

    init {
        context=selecttimeactivity
        inflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return result.size
    }

    override fun getItem(position: Int): String {
        return result[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowView: View
        val holder: Holder

        if (convertView == null) {
            holder = Holder()
            rowView = inflater!!.inflate(R.layout.row_hours_layout,
                    null)
            holder.tv = rowView.findViewById<View>(R.id.tv_one_hour) as TextView
            holder.img = rowView.findViewById<View>(R.id.img_one) as ImageView

            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as Holder
        }

        holder.tv!!.text = result[position]


        // INVISIBLE rather than GONE keeps the image's space, so unselected rows keep the same
        // layout as the selected one.
        if (selectedIndex == position) {
            holder.img!!.visibility = View.VISIBLE
        } else {
            holder.img!!.visibility = View.INVISIBLE
        }

        return rowView
    }

    /**
     * There is no range check. An index outside 0 until result.size simply marks no row.
     */
    fun setSelectedIndex(ind: Int) {
        selectedIndex = ind
    }

    companion object {
        // Shared by all instances; replaced by each newly created adapter.
        private var inflater: LayoutInflater? = null
    }

}
