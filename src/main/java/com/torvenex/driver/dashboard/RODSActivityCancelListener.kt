/*
 * Dismisses the stored date picker dialog whenever the dialog this listener is attached to is
 * cancelled.
 */
package com.torvenex.driver.dashboard

import android.content.DialogInterface
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

internal class RODSActivityCancelListener : DialogInterface.OnCancelListener {

    val dpd: DatePickerDialog

    constructor(myDpd: DatePickerDialog) {
        dpd = myDpd
    }

    override fun onCancel(di: DialogInterface?) {
        dpd.dismiss()
    }
}
