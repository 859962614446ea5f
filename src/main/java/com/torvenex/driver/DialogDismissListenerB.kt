/*
 * Click handler that dismisses the dialog held in a shared reference, which must be set first.
 */
package com.torvenex.driver

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DialogDismissListenerB(private val dialogRef: Ref.ObjectRef<Dialog?>) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialogRef.element!!.dismiss()
    }
}
