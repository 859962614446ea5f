package com.torvenex.driver.sub

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View

/**
 * The "YES" answer of the no-internet dialog: dismisses it and opens the wireless and network
 * settings so the user can turn a connection on.
 */
class YesClickListener(private val dialog: Dialog, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
