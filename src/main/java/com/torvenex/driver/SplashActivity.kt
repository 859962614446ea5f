/*
 * Splash screen that stores the push token and any notification payload, applies the saved
 * language, then waits two seconds on a background thread and routes to login, a new-version
 * screen or the main screen. onCreate writes the preferences before starting that thread. The
 * thread reads the login flag and compares the installed version code with the one kept in a
 * second preference file.
 */
package com.torvenex.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.torvenex.driver.service.MyFirebaseInstanceIDService
import com.torvenex.driver.sub.AmberUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import java.util.Locale

class SplashActivity : Activity() {

    /**
     * Placeholder that onCreate replaces; onDestroy interrupts whichever thread is stored here.
     */
    internal var t = Thread()

    private var token: String? = null

    private val utils = AmberUtils()

    internal lateinit var settings: SharedPreferences

    internal lateinit var newScreen_settings: SharedPreferences

    private var versionCode = 0
    internal var language: String? = null
    internal var userid: String? = null

    internal var arialroundedmt_bold: Typeface? = null
    internal var robotto_light: Typeface? = null
    internal var robotto_bold: Typeface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        token = FirebaseInstanceId.getInstance().token
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        val tokenget = MyFirebaseInstanceIDService()

        tokenget.onTokenRefresh()

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        newScreen_settings = getSharedPreferences(utils.NewScreenPreference, Context.MODE_PRIVATE)

        // Only an extra whose key is exactly KEY is saved, as its string form, under
        // PushNotification; commit writes synchronously before the routing thread starts.
        if (intent.extras != null) {
            for (key in intent.extras!!.keySet()) {
                val value = intent.extras!![key]
                utils.Logcats("tag", "value and key:$value==> $key")
                if (key == "KEY") {
                    val editor = settings.edit()
                    editor.putString(utils.PushNotification, "" + value)
                    editor.commit()
                }
            }
        }

        // If the lookup fails, versionCode stays 0, which is not above a missing stored value, so
        // a logged-in user goes to the main screen.
        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        userid = settings.getString(utils.USERTOKEN, "NULL")
        language = settings.getString(utils.LANGUAGE, "en")

        // Read again and stored under PushToken; if no token has been issued yet it is null, and
        // putString with null removes the entry.
        token = FirebaseInstanceId.getInstance().token

        val edt = settings.edit()
        edt.putString(utils.PushToken, token)
        edt.commit()

        // A missing language falls back to English; updateConfiguration makes later resource
        // lookups in this context use that locale.
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

        t = Thread(Runnable {
            try {
                // Resolves to the private extension below, so it sleeps for 2000 ms; an interrupt
                // here skips all navigation.
                t.sleep(2000)
                utils.Logcats("tag", "version code splash:$versionCode > ${newScreen_settings.getInt(utils.VERSION_CODE, 0)}")
                // Not logged in goes to login; logged in with versionCode above the stored
                // VERSION_CODE, e.g. 12 against 11, goes to the new-version screen, otherwise to
                // main.
                if (settings.getString(utils.LOGINFLAG, "False") == "True") {
                    if (versionCode > newScreen_settings.getInt(utils.VERSION_CODE, 0)) {
                        val intent = Intent(applicationContext, Activity_NewScreen::class.java)
                        // Clear-task flags leave the target as the only activity in a new task;
                        // the login path keeps the existing task.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()

                    } else {
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                } else {
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        })

        t.start()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving within the two-second wait ends it, so no next screen is started.
        t.interrupt()
    }
}

/**
 * The receiver is ignored: Thread.sleep is static and pauses the calling thread.
 */
private fun Thread.sleep(i: Long) {
    Thread.sleep(i)
}
