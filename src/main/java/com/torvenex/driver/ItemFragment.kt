/*
 * Builds one page of a carousel that shows a driving highlight: its name, its value and an icon
 * chosen by the page position. newInstance packs the position, a scale and the full highlights
 * list into the argument bundle, and onCreateView reads them back to fill the page. onCreate
 * measures the screen first, so the inner layout can be sized to half of it. Tapping the icon
 * opens Incidence_Activity.
 */
package com.torvenex.driver

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.torvenex.driver.dashboard.Incidence_Activity
import com.torvenex.driver.sub.AmberUtils

import java.util.ArrayList
import java.util.HashMap

/** In  this class Screen layout will display and actions will perform on the view */
class ItemFragment : Fragment() {

    /**
     * Set by getWidthAndHeight in onCreate and stays 0 until then, so it must run before
     * onCreateView builds the layout.
     */
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0
    /**
     * Indexed by page position, so only positions 0 to 6 have an icon, and the highlights list
     * needs an entry at the same index.
     */
    private val imageArray = intArrayOf(R.drawable.pager_drivingtime, R.drawable.pager_distance,
            R.drawable.pager_idletime, R.drawable.pager_topspeed,
            R.drawable.pager_suddenaccl, R.drawable.pager_harshbrake,
            R.drawable.pager_overspeed)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getWidthAndHeight()
    }

    /** here will add the static screen views and the value of the single view is taken from the list and array by position */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no parent container nothing is inflated and the fragment has no view.
        if (container == null)
            return null
        val position = arguments!!.getInt(POSITON)
        val scale = arguments!!.getFloat(SCALE)
        // The "HASHMAP" key must match the one used in newInstance.
        val highlights = arguments!!.getSerializable("HASHMAP") as ArrayList<HashMap<String, String>>

        // Uses half of each screen dimension; for example, a 1080x1920 screen gives 540x960 with
        // weight 1.
        val linearParams = LinearLayout.LayoutParams(screenWidth / 2, screenHeight / 2, 1.0f)
        linearParams.gravity = Gravity.CENTER
        val ImageLayout = inflater.inflate(R.layout.fragment_image, container, false) as LinearLayout
        val linear = ImageLayout.findViewById(R.id.root_linear) as LinearLayout
        val tv = ImageLayout.findViewById(R.id.text) as TextView
        val tv2 = ImageLayout.findViewById(R.id.text2) as TextView
        val container = ImageLayout.findViewById(R.id.root_container) as CarouselLinearLayout
        val btnIncidence = ImageLayout.findViewById(R.id.pagerImg) as ImageView
        // Concatenating with "" shows a missing "Name" or "Value" key as the text "null" instead
        // of failing.
        tv.text = "" + highlights[position]["Name"]
        tv2.text = "" + highlights[position]["Value"]
        linear.layoutParams = linearParams
        btnIncidence.setImageResource(imageArray[position])
        btnIncidence.setOnClickListener {

            val intent = Intent(activity, Incidence_Activity::class.java)
            startActivity(intent)
        }

        // Applies the scale passed to newInstance to the root container.
        container.setScaleBoth(scale)
        return ImageLayout
    }

    /** helps to get the mobile screen Height and Width, the values are useful to divide the screen view */
    private fun getWidthAndHeight() {

        val displayMetrics = DisplayMetrics()
        // Needs the fragment to be attached to an activity, or the !! throws.
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
    }

    companion object {

        private val POSITON = "position"
        private val SCALE = "scale"
        private val DRAWABLE_RESOURE = "resource"

        /**
         * One instance shared by every page; newInstance uses it to log the list size.
         */
        val utils: AmberUtils = AmberUtils()
        /**  here will pass the hash map values to the view class using Bundle */
        fun newInstance(context: MainActivity, pos: Int, scale: Float,  highlights: ArrayList<HashMap<String, String>>): Fragment {
            val b = Bundle()
            b.putInt(POSITON, pos)
            b.putFloat(SCALE, scale)
            b.putSerializable("HASHMAP", highlights)
            ItemFragment.utils.Logcats("tag", "carousel item fragment size:" + highlights.size)
            // Creates the fragment by class name and sets b as its arguments, which onCreateView
            // reads.
            return Fragment.instantiate(context, ItemFragment::class.java.getName(), b)
        }
    }
}
