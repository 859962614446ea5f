package com.torvenex.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import com.torvenex.stub.ApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the host's part that Robolectric leaves out: the manifest's content providers, and a way to wait for the app's background work. */
object AppHost {

    val context: Context get() = RuntimeEnvironment.getApplication()

    lateinit var server: ApiServer

    /** The providers, and a fresh web API stand-in that the app is pointed at. */
    fun start() {
        server = ApiServer.start()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    fun stop() {
        FirebaseApp.clearInstancesForTest()
        server.stop()
    }

    /** Logs in through the log-in screen with a driver of the seed data; returns the screen it opens. */
    fun logIn(fleet: String = "FL100", login: String = "ravi", password: String = "truck123"): Intent {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.edt_fleetid).setText(fleet)
        screen.findViewById<EditText>(R.id.edt_driver_loginid).setText(login)
        screen.findViewById<EditText>(R.id.edt_password).setText(password)
        screen.findViewById<View>(R.id.img_login).performClick()
        var next: Intent? = null
        idleUntil { next = nextStarted(); next != null }
        return next!!
    }

    /** Logs in and marks the what's-new screen as seen, so the dashboard opens. */
    fun dashboard(): ActivityController<Activity> {
        context.getSharedPreferences("NewScreenPreference", 0).edit().putInt("VersionCode", 99).commit()
        return launch(logIn())
    }

    /** Runs the main looper until [done] holds (background tasks post their results to it). */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Starts the activity an intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): ActivityController<Activity> {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }
}
