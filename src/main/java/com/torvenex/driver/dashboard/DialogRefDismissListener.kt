/*
 * Dismisses the dialog held in the ref, read only at click time, so the ref can be filled after
 * this listener is created.
 */
package com.torvenex.driver.dashboard

import android.app.Dialog
import android.view.View

import kotlin.jvm.internal.Ref

internal class DialogRefDismissListener(private val dialogRef: Ref.ObjectRef<Dialog>) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Throws if the ref is still empty when the click arrives.
        dialogRef.element!!.dismiss()
    }
}
