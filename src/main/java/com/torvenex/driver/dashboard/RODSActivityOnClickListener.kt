/*
 * Dismisses the dialog passed to the constructor when the view it is attached to is clicked.
 */
package com.torvenex.driver.dashboard

import android.app.Dialog
import android.view.View

internal class RODSActivityOnClickListener : View.OnClickListener {

    val dialog: Dialog

    constructor(dialog: Dialog) {
        this.dialog = dialog
    }


    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
