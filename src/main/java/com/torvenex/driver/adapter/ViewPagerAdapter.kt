/*
 * Builds one pager page for each entry in mResources by inflating pager_item and filling its
 * image, title and description from the parallel arrays at the same position. Because the page
 * count comes from mResources, title, description and color must each be at least that long. The
 * inflated root is cast to LinearLayout when pages are matched and removed.
 */
package com.torvenex.driver.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.torvenex.driver.R

class ViewPagerAdapter(private val mContext: Context, private val mResources: IntArray, private val title: Array<String>, private val description: Array<String>, private val color: IntArray) : PagerAdapter() {

    override fun getCount():Int {
        return mResources.size
    }

    override fun isViewFromObject(view:View, `object`:Any):Boolean {
        // This comparison casts to LinearLayout, so the root of pager_item has to be a
        // LinearLayout.
        return view == `object` as LinearLayout
    }

    override fun instantiateItem(container:ViewGroup, position:Int):Any {
        val inflater = LayoutInflater.from(mContext)
        val itemView = inflater.inflate(R.layout.pager_item, container, false)

        val img:ImageView = itemView.findViewById<View>(R.id.img_pager_item) as ImageView
        val title_txt:TextView = itemView.findViewById<View>(R.id.title_txt) as TextView
        val subtext_txt:TextView = itemView.findViewById<View>(R.id.subtext_txt) as TextView

        title_txt.setTextColor(color[position])
        img.setImageResource(mResources[position])
        title_txt.setText(title[position])

        // The title colour is then chosen by position: pages 0 and 1 each get their own shade, and
        // every later page shares a third one.
        if(position==0)
            title_txt.setTextColor(Color.parseColor("#003ca7"))
        else if(position==1)
            title_txt.setTextColor(Color.parseColor("#005b94"))
        else
            title_txt.setTextColor(Color.parseColor("#006874"))


        subtext_txt.setText(description[position])
        // The page view is added to the container and returned as its key, which is what
        // isViewFromObject and destroyItem later receive.
        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container:ViewGroup, position:Int, `object`:Any) {
        container.removeView(`object` as LinearLayout)
    }
}
