/*
 * Supplies alert rows to an Android list from a list of string maps. Each row shows an image,
 * message, highlight text and creation date, read from the map under fixed keys. getView inflates
 * the row layout only when no recycled view is offered and stores its child views in a ViewHolder
 * tag, so later calls only rebind data. Images load through Picasso with one shared circle-crop
 * transformation, and an empty image value falls back to a drawable.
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
import com.torvenex.driver.sub.CropCircleTransformation
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.HashMap

class AlertAdapter(mContext: Context, list: ArrayList<HashMap<String, String>>) : BaseAdapter() {

    internal var mContext: Context
    /**
     * Holds the caller's list itself, not a copy, so rows show whatever that list contains when
     * getView runs.
     */
    internal var alertList = ArrayList<HashMap<String,String>>()
    val trans = CropCircleTransformation()
    internal var mInflater: LayoutInflater

    init {
        this.mContext = mContext
        alertList = list

        mInflater = LayoutInflater.from(this.mContext)
    }

    override fun getCount() = alertList.size

    override fun getItem(i: Int) = alertList[i]

    override fun getItemId(i: Int) = i.toLong()

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {
        val convert: View
        val holder: ViewHolder

        if (convertView == null) {
            convert = mInflater.inflate(R.layout.activity_alert_item, null)
            holder = ViewHolder()
            holder.carImg = convert.findViewById<ImageView>(R.id.img_alert)

            holder.tv_date = convert.findViewById<TextView>(R.id.tv_date)
            holder.tv_highlight = convert.findViewById<TextView>(R.id.tv_highlight)
            holder.tv_message = convert.findViewById<TextView>(R.id.tv_message)
            holder.line = convert.findViewById<View>(R.id.line)

            convert.tag = holder
        } else {
            convert = convertView
            // A recycled view always carries the holder set when it was first inflated, so the
            // cast finds its cached children.
            holder = convert.tag as ViewHolder
        }

        try {
            val carPhoto = alertList[position]["Image"]
            // Only an empty string takes this branch; a missing "Image" key yields null and goes
            // to the Picasso load below.
            if (carPhoto != null && carPhoto.isEmpty()) {
                // A recycled row drops the photo and any load still pending from its last alert.
                Picasso.get().cancelRequest(holder.carImg!!)
                holder.carImg!!.setImageDrawable(null)
                holder.carImg!!.setBackgroundResource(R.drawable.profile)
            } else {
                Picasso.get().load(alertList[position]["Image"]).transform(trans).into(holder.carImg)
            }
            holder.tv_message!!.text = alertList[position]["Message"]
            holder.tv_highlight!!.text = alertList[position]["HighlightText"]
            holder.tv_date!!.text = alertList[position]["DateCreated"]
        } catch (e: Exception) {
        }
        return convert
    }

    inner class ViewHolder {
        var carImg: ImageView? = null

        var tv_date: TextView? = null
        var tv_highlight: TextView? = null
        var tv_message: TextView? = null
        var line: View? = null
    }
}
