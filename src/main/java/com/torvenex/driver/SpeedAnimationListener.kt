/*
 * When an animation ends, posts a runnable on the activity's handler that reposts itself and steps
 * the speedometer and its text label from displayedSpeed up to maxSpeed inclusive.
 */
package com.torvenex.driver

import android.view.animation.Animation

internal class SpeedAnimationListener(private val mainActivity: MainActivity) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {

        // Counts the speedometer up by one every 20 ms until maxSpeed is reached
        mainActivity.mHandler.post(object : Runnable{
            override fun run() {
                if (mainActivity.displayedSpeed <= mainActivity.maxSpeed) {
                    mainActivity.speedometer.onSpeedChanged(mainActivity.displayedSpeed.toFloat())
                    mainActivity.speed_Value!!.text = "${mainActivity.displayedSpeed}\n${mainActivity.settings!!.getString(mainActivity.utils.DISTANCEUNIT,"")}"
                    mainActivity.mHandler.postDelayed(this, 20)
                    // Incremented after scheduling, yet the next run is 20 ms away and sees the
                    // new value; displayedSpeed ends at maxSpeed + 1, so a later animation end
                    // draws nothing.
                    mainActivity.displayedSpeed= mainActivity.displayedSpeed+ 1
                }
            }
        })
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
