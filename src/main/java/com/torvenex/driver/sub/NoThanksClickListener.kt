package com.torvenex.driver.sub

import android.app.Dialog
import android.content.Context
import android.view.View

/**
 * The "NO, THANK YOU" answer of the no-internet dialog: only dismisses it. The context is taken
 * to match YesClickListener and is not used.
 */
class NoThanksClickListener(private val dialog: Dialog, context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
