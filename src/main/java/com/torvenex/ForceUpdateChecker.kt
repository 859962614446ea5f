package com.torvenex

import android.content.Context
import android.content.pm.PackageManager

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Asks for an update when Remote Config says one is required and names a current version other
 * than the installed one. The values are read as Remote Config holds them at check() time.
 */
class ForceUpdateChecker private constructor(
    private val context: Context,
    private val onUpdateNeededListener: OnUpdateNeededListener?
) {

    interface OnUpdateNeededListener {
        fun onUpdateNeeded(updateUrl: String)
    }

    private fun check() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        if (!remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            return
        }
        val currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION)
        // An unset current version gives no version to update to.
        if (currentVersion.isNotEmpty() && currentVersion != installedVersion()) {
            onUpdateNeededListener?.onUpdateNeeded(remoteConfig.getString(KEY_UPDATE_URL))
        }
    }

    private fun installedVersion(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    class Builder(private val context: Context) {
        private var onUpdateNeededListener: OnUpdateNeededListener? = null

        fun onUpdateNeeded(onUpdateNeededListener: OnUpdateNeededListener): Builder {
            this.onUpdateNeededListener = onUpdateNeededListener
            return this
        }

        fun check() {
            ForceUpdateChecker(context, onUpdateNeededListener).check()
        }
    }

    companion object {
        private const val KEY_UPDATE_REQUIRED = "force_update_required"
        private const val KEY_CURRENT_VERSION = "force_update_current_version"
        private const val KEY_UPDATE_URL = "force_update_store_url"

        fun with(context: Context): Builder {
            return Builder(context)
        }
    }
}
