package com.torvenex.driver.sub

import android.content.Context
import android.content.DialogInterface

/**
 * OK on the "Permission Alert" dialog: closes it, nothing else. The context is not used.
 */
class CustomDialogOkListener(context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
