/*
 * Supplies the carousel's fragments to a ViewPager and, as its page-change listener, resizes pages
 * while swiping. The page count is main.count times main.LOOPS, and getItem wraps each position
 * back into the highlights list with a modulo. During a swipe, onPageScrolled finds the current
 * and next page views through the fragment tags the pager adapter assigns, then scales them in
 * opposite directions.
 */
package com.torvenex.driver

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.torvenex.driver.sub.AmberUtils

class CarouselPagerAdapter(private val context: MainActivity,
                           private val fragmentManager: androidx.fragment.app.FragmentManager,
                           highlights: ArrayList<HashMap<String, String>>) : FragmentPagerAdapter(fragmentManager), ViewPager.OnPageChangeListener {


    private var scale: Float = 0.toFloat()
    val main = MainActivity()
    val utils = AmberUtils()
    var list = ArrayList<HashMap<String, String>>()

    init {
        list = highlights
    }

    override fun getItem(position: Int): Fragment {
        var position = position

        try {
            if (position == main.FIRST_PAGE)
                scale = BIG_SCALE
            else
                scale = SMALL_SCALE
            // Scale is chosen from the unwrapped position; with count 5, position 7 maps to item
            // 2.
            position = position % main.count
        } catch (e: Exception) {
            e.printStackTrace()
        }

        utils.Logcats("tag", "carousel adapter size:" + list.size)
        return ItemFragment.newInstance(context, position, scale, list)
    }


    override fun getCount(): Int {
        return try {
            main.count * main.LOOPS
        } catch (e: Exception) {
            e.printStackTrace()
            // Reports no pages if the count lookup throws.
            0
        }

    }


    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (positionOffset >= 0f && positionOffset <= 1f) {
            try {
                val current = getRootView(position)
                val next = getRootView(position + 1)

                // At offset 0.4 the current page goes to 0.8 and the next to 0.7.
                current.setScaleBoth(BIG_SCALE - DIFF_SCALE * positionOffset)
                next.setScaleBoth(SMALL_SCALE + DIFF_SCALE * positionOffset)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun getRootView(position: Int): CarouselLinearLayout {
        return fragmentManager.findFragmentByTag(getFragmentTag(position))!!
                .view!!
                .findViewById<View>(R.id.root_container) as CarouselLinearLayout
    }

    /**
     * Matches the tag FragmentPagerAdapter gives each page fragment, so a page that has not been
     * added gives null and the assertion throws.
     */
    private fun getFragmentTag(position: Int): String {
        return "android:switcher:" + context.view_pager!!.id + ":" + position
    }

    companion object {


        val BIG_SCALE = 1.0f
        val SMALL_SCALE = 0.5f
        val DIFF_SCALE = BIG_SCALE - SMALL_SCALE
    }

}
