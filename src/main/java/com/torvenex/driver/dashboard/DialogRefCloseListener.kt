package com.torvenex.driver.dashboard

import android.app.Dialog
import android.view.View

import kotlin.jvm.internal.Ref

/**
 * The dialog is read at click time; an empty ref throws.
 */
class DialogRefCloseListener (private val  dialogRef: Ref.ObjectRef<Dialog>) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialogRef.element.dismiss()
    }
}
