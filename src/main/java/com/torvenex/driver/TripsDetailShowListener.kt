/*
 * Expands the trips panel, undoing the hide listener: shows rlt_trips and slides llt_tripsdetail
 * from 150 dp back to 0 over 400 ms. Runs only while flag_trips marks the panel as collapsed.
 */
package com.torvenex.driver

import android.animation.ObjectAnimator
import android.view.View

internal class TripsDetailShowListener(private val tripsDetail: Activity_TripsDetail.TripsDetail) : View.OnClickListener {

    override fun onClick(view: View) {
        if (tripsDetail.activity.flag_trips) {
            tripsDetail.activity.flag_trips = false
            tripsDetail.activity.rlt_trips!!.visibility = View.VISIBLE
            val animate = ObjectAnimator.ofFloat(tripsDetail.activity.llt_tripsdetail, "translationY", Activity_TripsDetail.utils.dpconversion(150, tripsDetail.activity.applicationContext).toFloat(), 0f)
            animate.duration = 400
            animate.start()
        }
    }
}
