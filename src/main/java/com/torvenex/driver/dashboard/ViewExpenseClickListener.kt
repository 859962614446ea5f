/*
 * Opens Activity_ViewExpense for one fuel-log child, copying its image, quantity, odometer
 * mileage, amount and date into the intent extras.
 */
package com.torvenex.driver.dashboard

import android.content.Intent
import android.view.View

import com.torvenex.driver.carinfo.Activity_ViewExpense

class ViewExpenseClickListener(
    private val adapter: FuelLog_Activity.ExpandableListAdapter,
    private val activity: FuelLog_Activity,
    private val groupPosition: Int,
    private val childPosition: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val i = Intent(
            activity,
            Activity_ViewExpense::class.java
        )
        // The child's "Image" value goes out under the key "Url"; the other four keys keep their
        // names, and the child is looked up again for each extra.
        i.putExtra("Url", adapter.getChild(groupPosition, childPosition).get("Image"))
        i.putExtra("Quantity", adapter.getChild(groupPosition, childPosition).get("Quantity"))
        i.putExtra("OdometerMileage", adapter.getChild(groupPosition, childPosition).get("OdometerMileage"))
        i.putExtra("Amount", adapter.getChild(groupPosition, childPosition).get("Amount"))
        i.putExtra("Date", adapter.getChild(groupPosition, childPosition).get("Date"))

        activity.startActivity(i)
    }
}
