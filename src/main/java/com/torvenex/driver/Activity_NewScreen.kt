/*
 * Shows a swipeable intro of pages, each built by ViewPagerAdapter from parallel arrays of images,
 * titles, descriptions and colors, with a row of dots marking the current page. onCreate sets up
 * the pager and then builds the dots, and onPageSelected repaints them on each page change.
 * Tapping the start text saves the installed version code to its own preferences file and replaces
 * the task with MainActivity.
 */
package com.torvenex.driver

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.torvenex.driver.adapter.ViewPagerAdapter
import com.torvenex.driver.sub.AmberUtils

class Activity_NewScreen : AppCompatActivity(), ViewPager.OnPageChangeListener {
    /**
     * These arrays and mDescriptions are matched by index, so they need the same length for each
     * page to get its own image, color, title and text.
     */
    private val mImageResources = intArrayOf(R.drawable.dashboard, R.drawable.reports, R.drawable.bug_fixes)
    private val mColors =
        intArrayOf(R.color.dashboard_helpscreen, R.color.report_helpscreen, R.color.bugfixed_helpscreen)
    private var mTitles = arrayOf("New UI", "Reports", "Bug Fixes")
    private lateinit var mDescriptions: Array<String>
    private lateinit var mAdapter: ViewPagerAdapter
    private lateinit var pager_indicator: LinearLayout
    private lateinit var intro_images: ViewPager
    private lateinit var getstart: TextView
    private var dotsCount: Int = 0
    private lateinit var dots: Array<ImageView?>
    internal lateinit var settings: SharedPreferences
    internal lateinit var newScreen_settings: SharedPreferences
    private val utils = AmberUtils()
    /**
     * Stays 1 if the package lookup fails, and that value is then saved on start.
     */
    private var versionCode = 1

    override fun supportRequestWindowFeature(featureId: Int): Boolean {
        return super.supportRequestWindowFeature(featureId)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newscreen)

        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        // The VERSION_CODE entry here is written only by the start click handler.
        newScreen_settings = getSharedPreferences(utils.NewScreenPreference, Context.MODE_PRIVATE)

        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Read from string resources, which are only available once the activity is created, so
        // this runs here and not as a field initializer.
        mDescriptions = arrayOf(resources.getString(R.string.str_new_ui), resources.getString(R.string.str_new_ui), resources.getString(R.string.str_new_bugfix))
        intro_images = findViewById<View>(R.id.pager) as ViewPager
        pager_indicator = findViewById<View>(R.id.circle_linear) as LinearLayout
        getstart = findViewById<View>(R.id.getstart_txt) as TextView
        mAdapter = ViewPagerAdapter(
            this@Activity_NewScreen,
            mImageResources,
            mTitles,
            mDescriptions,
            mColors
        )
        intro_images.adapter = mAdapter
        intro_images.currentItem = 0
        intro_images.setOnPageChangeListener(this)
        // Reads the page count from mAdapter, so it has to run after the adapter is built.
        setUiPageViewController()


        getstart.setOnClickListener {
            val editor = newScreen_settings.edit()
            editor.putInt(utils.VERSION_CODE, versionCode)
            // commit writes synchronously, so the log below reads back the value just saved, for
            // example "5 > 5".
            editor.commit()
            utils.Logcats(
                "tag",
                "version code after get start:" + versionCode + " > " + newScreen_settings.getInt(
                    utils.VERSION_CODE,
                    0
                )
            )
            val in_main = Intent(applicationContext, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK drops the existing task, so pressing back in MainActivity
            // does not return to this screen.
            in_main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(in_main)
            finish()
        }
    }

    private fun setUiPageViewController() {
        // One dot per adapter page, which gives three with the arrays above.
        dotsCount = mAdapter.getCount()
        dots = arrayOfNulls(dotsCount)

        for (i in 0 until dotsCount) {

            dots[i] = ImageView(this@Activity_NewScreen)
            dots[i]!!.setImageDrawable(
                resources.getDrawable(R.drawable.nonselecteditem_dot)
            )

            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            // These margins are raw pixels, so the spacing changes with screen density.
            params.setMargins(8, 0, 8, 0)

            pager_indicator.addView(dots[i], params)

        }

        // Marks the first dot to match currentItem 0, and throws if the adapter has no pages.
        dots[0]!!.setImageDrawable(resources.getDrawable(R.drawable.selecteditem_dot))

    }

    override fun onPageSelected(position: Int) {
        // Resets every dot before marking the selected one, so exactly one dot stays marked.
        for (i in 0 until dotsCount) {
            dots[i]!!.setImageDrawable(resources.getDrawable(R.drawable.nonselecteditem_dot))
        }

        dots[position]!!.setImageDrawable(resources.getDrawable(R.drawable.selecteditem_dot))

    }

    /**
     * The listener interface requires this method, but scrolling does not change the dots.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
