/*
 * Runs when a fuel-log row's removal animation ends and removes that entry from the activity's
 * data. If the month group has exactly one child, the whole group header is removed; otherwise
 * only that child is removed from the group's list. The list is then hidden and either reloaded
 * through a new FuelLogTask when online, or shown again with the trimmed local data after an
 * internet alert.
 */
package com.torvenex.driver.dashboard

import android.graphics.Color
import android.view.animation.Animation
import android.widget.ListView

class RemoveRepairLogAnimationListener(
    private val task: FuelLog_Activity.RemoveRepairLogTask,
    private val activity: FuelLog_Activity
) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        task.selView.setBackgroundColor(Color.WHITE)
        activity.utils.Logcats("tag", "fuel log delete :" + activity.listAdapter.getChildrenCount(task.grpPos) + " >0  && " + activity.listAdapter.getChildrenCount(task.grpPos) + " == 1")
        // Both tests together mean the group holds exactly one child: a group of 1 loses its
        // header, a group of 3 loses one child, and a group of 0 is left untouched.
        if (activity.listAdapter.getChildrenCount(task.grpPos) > 0 && activity.listAdapter.getChildrenCount(task.grpPos) == 1) {
            activity
                .listDataHeader
                .removeAt(task.grpPos)
            activity
                .expListView
                .visibility = ListView.GONE
            // Offline, the header removal is shown at once from local data instead of reloading.
            if (!activity.utils.isDataConnected(activity.applicationContext)) {
                activity.utils.InternetAlert(activity)
                activity.listAdapter.notifyDataSetChanged()
                activity.expListView.visibility = ListView.VISIBLE
            } else
                activity.fuel_log = activity.FuelLogTask().execute()
        } else if (activity.listAdapter.getChildrenCount(task.grpPos) > 0) {
            // Children are stored per month, keyed by the group's "MonthName" value.
            activity
                .listChildData
                .get(activity.listDataHeader.get(task.grpPos).get("MonthName"))!!
                .removeAt(task.childPos)

            activity
                .expListView
                .visibility = ListView.GONE

            // Offline, the alert shows and the list comes back with the local data trimmed.
            if (!activity.utils.isDataConnected(activity.applicationContext)) {
                activity.utils.InternetAlert(activity)
                activity.listAdapter.notifyDataSetChanged()
                activity.expListView.visibility = ListView.VISIBLE
            } else
                activity.fuel_log = activity.FuelLogTask().execute()
        }
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
