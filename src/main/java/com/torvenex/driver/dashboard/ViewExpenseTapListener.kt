/*
 * Does the same as ViewExpenseClickListener but is internal: a click opens Activity_ViewExpense
 * for one fuel-log child of the given group and position.
 */
package com.torvenex.driver.dashboard

import android.content.Intent
import android.view.View

import com.torvenex.driver.carinfo.Activity_ViewExpense

internal class ViewExpenseTapListener(
    private val adapter: FuelLog_Activity.ExpandableListAdapter,
    private val activity: FuelLog_Activity,
    private val groupPosition: Int,
    private val childPosition: Int
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val i: Intent = Intent(
            activity,
            Activity_ViewExpense::class.java
        )
        // The image is sent under "Url", which is the key the viewer reads, not the child's
        // "Image" key.
        i.putExtra(
            "Url",
            adapter.getChild(groupPosition, childPosition)
                .get("Image")
        )
        // Quantity, odometer mileage, amount and date keep the same key names as in the child map.
        i.putExtra(
            "Quantity",
            adapter.getChild(groupPosition, childPosition)
                .get("Quantity")
        )
        i.putExtra(
            "OdometerMileage",
            adapter.getChild(groupPosition, childPosition)
                .get("OdometerMileage")
        )
        i.putExtra(
            "Amount",
            adapter.getChild(groupPosition, childPosition)
                .get("Amount")
        )
        i.putExtra(
            "Date",
            adapter.getChild(groupPosition, childPosition)
                .get("Date")
        )

        // The child map is fetched once per extra, so all five reads see the adapter as it is at
        // click time.
        activity.startActivity(i)
    }
}
