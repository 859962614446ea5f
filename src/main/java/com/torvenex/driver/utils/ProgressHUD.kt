/*
 * Shows a centered, lightly dimmed loading dialog built from the progress_hud layout, with an
 * animated indicator. Each show call builds a new ProgressHUD rather than showing the receiver,
 * stores it in the receiver's mDialog and returns it. dialogcancel on that same receiver then
 * dismisses the most recent one. setMessage works on the dialog it is called on, so it is meant
 * for the returned dialog, whose content view has been set.
 */
package com.torvenex.driver.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.torvenex.driver.R
import com.wang.avi.AVLoadingIndicatorView

class ProgressHUD : Dialog {
    private lateinit var loadinindicator: AVLoadingIndicatorView
    /**
     * This is lateinit, so calling dialogcancel before any show throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDialog: ProgressHUD

    constructor(context: Context) : super(context)

    constructor(context: Context, theme: Int) : super(context, theme)
    override fun onWindowFocusChanged(hasFocus: Boolean) {

    }

    fun setMessage(message: CharSequence?) {
        // A null or empty message leaves the current text and visibility as they are.
        if (message != null && message.length > 0) {
            findViewById<View>(R.id.message).visibility = View.VISIBLE
            val txt = findViewById<TextView>(R.id.message)
            txt.text = message
            txt.invalidate()
        }
    }

    /**
     * The indeterminate flag is not read. An empty or null message hides the text view, and the
     * listener runs when the user cancels a cancelable dialog.
     */
    fun show(context: Context, message: CharSequence?, indeterminate: Boolean, cancelable: Boolean,

             cancelListener: DialogInterface.OnCancelListener): ProgressHUD {
        val dialog = ProgressHUD(context, R.style.ProgressHUD)
        dialog.setTitle("")
        dialog.setContentView(R.layout.progress_hud)
        if (message == null || message.length == 0) {
            dialog.findViewById<View>(R.id.message).visibility = View.GONE

        } else {
            val txt = dialog.findViewById<TextView>(R.id.message)
            txt.text = message
        }
        loadinindicator = dialog.findViewById<View>(R.id.material_design_ball_clip_rotate_multiple_loader) as AVLoadingIndicatorView
        dialog.setCancelable(cancelable)
        dialog.setOnCancelListener(cancelListener)
        dialog.window!!.attributes.gravity = Gravity.CENTER
        // The attributes are assigned back to the window so that the 0.2 dim amount takes effect.
        val lp = dialog.window!!.attributes
        lp.dimAmount = 0.2f
        dialog.window!!.attributes = lp
        mDialog = dialog
        dialog.show()

        return dialog
    }

    fun dialogcancel() {

        // Only the last dialog created by show is dismissed; one from an earlier show call stays
        // on screen.
        mDialog.dismiss()
    }

    /**
     * The message and indeterminate arguments are ignored. The message view is always hidden, and no
     * cancel listener is set.
     */
    fun show(context: Context, message: String, indeterminate: Boolean, cancelable: Boolean): ProgressHUD {
        val dialog = ProgressHUD(context, R.style.ProgressHUD)
        dialog.setTitle("")
        dialog.setContentView(R.layout.progress_hud)

        dialog.findViewById<View>(R.id.message).visibility = View.GONE
        loadinindicator = dialog.findViewById<View>(R.id.material_design_ball_clip_rotate_multiple_loader) as AVLoadingIndicatorView
        dialog.setCancelable(cancelable)
        dialog.window!!.attributes.gravity = Gravity.CENTER
        val lp = dialog.window!!.attributes
        lp.dimAmount = 0.2f
        dialog.window!!.attributes = lp
        mDialog = dialog
        dialog.show()

        return dialog
    }
}
