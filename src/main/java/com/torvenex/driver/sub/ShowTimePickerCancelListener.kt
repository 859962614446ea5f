package com.torvenex.driver.sub

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

/**
 * Cancelling the time picker (Back or a tap outside) sets no time; a toast says so.
 */
class ShowTimePickerCancelListener(private val context: Context) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        Toast.makeText(context, "Time not selected", Toast.LENGTH_SHORT).show()
    }
}
