/*
 * Opens FullImageActivity for a fuel-log child's image, passing the child's "Image" value as the
 * "Url" extra, and does nothing when that value is an empty string.
 */
package com.torvenex.driver.dashboard

import android.content.Intent
import android.view.View

import com.torvenex.driver.carinfo.FullImageActivity

class ChildImageClickListener(
    private val adapter: FuelLog_Activity.ExpandableListAdapter,
    private val activity: FuelLog_Activity,
    private val groupPosition: Int,
    private val childPosition: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The child map is looked up here and again when the extra is filled.
        if (adapter.getChild(
                groupPosition,
                childPosition
            ).get("Image") != "") {


            val i = Intent(
                activity,
                FullImageActivity::class.java
            )
            i.putExtra(
                "Url",
                adapter.getChild(groupPosition, childPosition).get("Image")
            )

            activity.startActivity(i)
        }
    }
}
