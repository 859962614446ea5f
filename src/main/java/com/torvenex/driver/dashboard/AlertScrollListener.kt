/*
 * Loads further pages of alerts when the owning activity's list is scrolled to its bottom. It
 * reads and updates paging state kept on the activity: isLoadMore, page and LIST_LIMIT. After a
 * 3500 ms delay, it starts either the alerts or the general-alerts task depending on the
 * activity's GeneralClick flag. Only a false isLoadMore lets a new load start, and this listener
 * only ever sets it to true.
 */
package com.torvenex.driver.dashboard

import android.widget.AbsListView

import com.torvenex.driver.utils.ProgressHUD

internal class AlertScrollListener(
    private val activity: Alert_Activity
) : AbsListView.OnScrollListener {

    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        activity.utils!!.Logcats(
            "tag",
            "more alerts list isLoadMore:" + (activity.LIST_LIMIT * activity.page).toString() + " >= " + activity.alertslist.size.toString() +" ==" + activity.isLoadMore.toString()
        )

        // Load the next page once the list is scrolled to its end
        if (visibleItemCount + firstVisibleItem == totalItemCount && !activity.isLoadMore && firstVisibleItem != 0) {
            // Set at once so that further scroll callbacks during the delay do not queue more
            // loads.
            activity.isLoadMore = true

            val mProgressHUDs = ProgressHUD(activity.applicationContext)
            mProgressHUDs.show(activity, "Loading...", true, true)
            mProgressHUDs.setCancelable(false)
            activity!!.mHandler.postDelayed(object : Runnable {
                override fun run() {

                    if(activity.GeneralClick) {
                        activity!!.utils!!.Logcats(
                            "tag",
                            "more alerts list:" + (activity!!.LIST_LIMIT * activity.page).toString() + " >= " + activity.alertslist.size.toString()
                        )

                        // Example: LIST_LIMIT 10, page 2 and 15 loaded alerts give 20 >= 15, so
                        // the dialog closes early. The page still advances and the task still
                        // runs.
                        if (activity.LIST_LIMIT * activity.page >= activity.alertslist.size) {
                            mProgressHUDs.dialogcancel()
                        }

                        activity.page++
                        activity.MoreGetAlerts().execute()
                        activity.isLoadMore = true
                    }else{
                        if (activity.LIST_LIMIT * activity.page >= activity.general_alertslist.size) {
                            mProgressHUDs.dialogcancel()
                        }

                        activity.page++
                        activity.MoreGetGeneralAlerts().execute()
                        activity.isLoadMore = true
                    }
                    activity!!.isLoadMore = true
                    // Closes the dialog on both branches once the task has been started.
                    mProgressHUDs.dialogcancel()
                }

            }, 3500)
        }
    }

    override fun onScrollStateChanged(
        view: AbsListView,
        scrollState: Int
    ) {
    }
}
