package com.torvenex.driver.dashboard

import android.app.Dialog
import android.view.View

import kotlin.jvm.internal.Ref

/**
 * The dialog is read at click time; the cast throws if the ref is still null.
 */
class DialogRefCloseListener (private val  dialogBuilder: Ref.ObjectRef<Dialog>) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        (dialogBuilder.element as Dialog).dismiss()
    }
}
