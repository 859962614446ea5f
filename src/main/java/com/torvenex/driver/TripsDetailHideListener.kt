/*
 * Collapses the trips panel: hides rlt_trips and slides llt_tripsdetail down 150 dp over 400 ms.
 * flag_trips, shared with the show listener, records the collapsed state, so repeat clicks do
 * nothing.
 */
package com.torvenex.driver

import android.animation.ObjectAnimator
import android.view.View

internal class TripsDetailHideListener(private val tripsDetail: Activity_TripsDetail.TripsDetail) : View.OnClickListener {

    override fun onClick(view: View) {
        if (!tripsDetail.activity.flag_trips) {
            tripsDetail.activity.rlt_trips!!.visibility = View.GONE
            tripsDetail.activity.flag_trips = true
            val animate = ObjectAnimator.ofFloat(tripsDetail.activity.llt_tripsdetail, "translationY", Activity_TripsDetail.utils.dpconversion(150, tripsDetail.activity.applicationContext).toFloat())
            animate.duration = 400
            animate.start()
        }
    }
}
