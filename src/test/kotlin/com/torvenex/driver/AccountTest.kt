/*
 * Robolectric tests that drive the driver app's screens and check what ends up in its shared
 * preferences, in the server store and in the activities started next. AppHost is started before
 * each test and stopped after it. AppHost.logIn and AppHost.dashboard bring the app to a signed-in
 * state. AppHost.nextStarted returns the next activity intent that was started, and AppHost.launch
 * starts an activity from such an intent. Work that finishes later is awaited with
 * AppHost.idleUntil, whose Boolean result most tests assert.
 */
package com.torvenex.driver

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.torvenex.ForceUpdateChecker
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.Speedometer
import com.torvenex.stub.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private val u = AmberUtils()
    /**
     * A getter rather than a stored value, because a property initialiser would run when the class
     * is constructed, before host() has started AppHost.
     */
    private val prefs get() = AppHost.context.getSharedPreferences(u.PreferenceName, 0)

    @Before fun host() = AppHost.start()
    @After fun clear() = AppHost.stop()

    /**
     * Returns whether the highlights pager got its adapter, so a test can assert it or only wait.
     */
    private fun dashboardLoaded(main: MainActivity) = AppHost.idleUntil { main.view_pager.adapter != null }

    /**
     * Dismisses every dialog shown so far, including the help overlay the dashboard opens (see the
     * last test).
     */
    private fun dismissHelp() = ShadowDialog.getShownDialogs().forEach { it.dismiss() }

    @Test
    fun notificationKeyIsKeptAndOpensTheAlertList() {
        AppHost.dashboard().get().finish()
        // The splash screen is started the way the launcher starts it, with the extra KEY set to
        // ALERT.
        val launcher = AppHost.context.packageManager.getLaunchIntentForPackage(AppHost.context.packageName)!!.putExtra("KEY", "ALERT")
        Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get().t.join()
        // The extra's value is stored under u.PushNotification before anything else is checked.
        assertEquals("ALERT", prefs.getString(u.PushNotification, ""))
        val main = AppHost.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The splash screen starts MainActivity rather than the alert screen itself. Launching
        // that intent is what leads on to Alert_Activity, which is matched by its class name as a
        // string.
        AppHost.launch(main)
        assertTrue(AppHost.idleUntil { AppHost.nextStarted()?.component?.className == "com.torvenex.driver.dashboard.Alert_Activity" })
    }

    @Test
    fun logInStoresTheDriverAndOpensWhatsNew() {
        val next = AppHost.logIn()
        assertEquals(Activity_NewScreen::class.java.name, next.component!!.className)
        assertEquals("D1", prefs.getString(u.DRIVERID, ""))
        assertEquals("FL100", prefs.getString(u.FLEETID, ""))
        assertEquals("Ravi Kumar", prefs.getString(u.DRIVER_NAME, ""))
        // The key stored under MessageIdauth must be one the server store maps back to driver D1.
        assertEquals("D1", AppHost.server.store.driverOf(prefs.getString(u.MessageIdauth, "")))
    }

    @Test
    fun logInRejectsEmptyFieldsAndAWrongPassword() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = screen.findViewById<View>(R.id.img_login)
        // The fields are checked in order: with all of them empty there is a combined message,
        // then one message for each field still missing.
        login.performClick()
        assertEquals(screen.getString(R.string.login_email_pwd), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.edt_driver_loginid).setText("ravi")
        login.performClick()
        assertEquals(screen.getString(R.string.login_email), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.edt_fleetid).setText("FL100")
        login.performClick()
        assertEquals(screen.getString(R.string.login_pwd), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.edt_password).setText("wrong")
        login.performClick()
        // A wrong password is only rejected after the server replies, so the test waits for the
        // failure toast. No screen is started and no driver id is stored.
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.login_failure) })
        assertNull(AppHost.nextStarted())
        assertEquals("", prefs.getString(u.DRIVERID, ""))
    }

    @Test
    fun whatsNewPagesAndGetStarted() {
        val screen = AppHost.launch(AppHost.logIn()).get()
        val pager = screen.findViewById<ViewPager>(R.id.pager)
        val dots = screen.findViewById<android.widget.LinearLayout>(R.id.circle_linear)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, dots.childCount)
        pager.currentItem = 2
        AppHost.idleUntil { true }
        val selected = screen.getDrawable(R.drawable.selecteditem_dot)!!.constantState
        // Drawables are compared through constantState because each getDrawable call returns a new
        // object.
        assertEquals(selected, (dots.getChildAt(2) as ImageView).drawable.constantState)
        assertNotEquals(selected, (dots.getChildAt(0) as ImageView).drawable.constantState)
        screen.findViewById<View>(R.id.getstart_txt).performClick()
        // Get started records 2 under VERSION_CODE. Later tests write 99 there before they start
        // MainActivity.
        assertEquals(2, AppHost.context.getSharedPreferences(u.NewScreenPreference, 0).getInt(u.VERSION_CODE, 0))
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
    }

    @Test
    fun dashboardShowsTheMonthComputedByTheServer() {
        // Every trip's StartTime is set to now, so all trips fall in the current month. The
        // expected totals below are computed from those trips.
        for (t in AppHost.server.store.rows("trips")) t.put("StartTime", Store.now())
        val main = AppHost.dashboard().get() as MainActivity
        assertTrue(dashboardLoaded(main))
        val values = main.highlights.associate { it["Name"] to it["Value"] }
        assertEquals("35.6 Kms", values["Total Distance"])
        assertEquals("72 Kmph", values["Top Speed"])
        assertEquals("03 Hrs 19 Mins", values["Total Drive Time"])
        assertEquals("3", values["Hard Brake"])
        // The adapter count is LOOPS times the number of highlight pages, which is 7 here.
        assertEquals(7, main.view_pager.adapter!!.count / main.LOOPS)
        // The dial keeps its maximum of 100 even though the top speed is 72.
        assertEquals("100", main.findViewById<TextView>(R.id.txt_speed_maxValue).text.toString())
        assertEquals(100f, main.findViewById<Speedometer>(R.id.Speedometer).maxSpeed)
        assertEquals(72f, main.maxSpeed)
        // The needle reaches 72 only after the main looper has been advanced by 4 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(72f, main.findViewById<Speedometer>(R.id.Speedometer).currentSpeed)
        assertEquals("72", main.speed_Value.text.lines()[0])
        assertEquals("Ravi Kumar", main.findViewById<TextView>(R.id.txt_drivername).text.toString())
        // The label is today's month and year in the "MMM yyyy" pattern of the default locale.
        assertEquals(java.text.SimpleDateFormat("MMM yyyy").format(java.util.Date()), main.findViewById<TextView>(R.id.month_yearTxt).text.toString())
    }

    @Test
    fun pushTokenIsRegisteredWhenTheDashboardStarts() {
        val next = AppHost.logIn()
        prefs.edit().putString(u.PushToken, "token-42").commit()
        AppHost.context.getSharedPreferences(u.NewScreenPreference, 0).edit().putInt(u.VERSION_CODE, 99).commit()
        // MainActivity is started with the extras of the post-login intent. The test then waits
        // until the driver's row on the server holds the token.
        AppHost.launch(Intent(next).setClass(AppHost.context, MainActivity::class.java))
        assertTrue(AppHost.idleUntil { AppHost.server.store.find("drivers", "DriverId", "D1").getString("PushToken") == "token-42" })
    }

    private fun unAuthDialog(main: MainActivity): Dialog {
        // Waits until the latest dialog holds the password field, then returns that dialog.
        AppHost.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.unathuPswdEdt) != null }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun emptyKeyAsksForThePasswordAndANewKeyReloadsTheSummary() {
        AppHost.logIn()
        prefs.edit().putString(u.MessageIdauth, "").commit()
        AppHost.context.getSharedPreferences(u.NewScreenPreference, 0).edit().putInt(u.VERSION_CODE, 99).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = unAuthDialog(main)
        // The button is clicked first with the field empty, then again with the password.
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        dialog.findViewById<EditText>(R.id.unathuPswdEdt).setText("truck123")
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        assertTrue(dashboardLoaded(main))
        // Entering the password stores a new key, and the server maps that key to D1.
        assertEquals("D1", AppHost.server.store.driverOf(prefs.getString(u.MessageIdauth, "")))
    }

    @Test
    fun forcedLogoutWithAWrongPasswordLogsOut() {
        AppHost.logIn()
        AppHost.context.getSharedPreferences(u.NewScreenPreference, 0).edit().putInt(u.VERSION_CODE, 99).commit()
        // With D1's keys revoked, MainActivity asks for the password in the same dialog as for an
        // empty key.
        AppHost.server.store.revokeKeys("D1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = unAuthDialog(main)
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        dialog.findViewById<EditText>(R.id.unathuPswdEdt).setText("nope")
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        assertTrue(AppHost.idleUntil { AppHost.nextStarted()?.component?.className == LoginActivity::class.java.name })
        // Either a blank or a removed driver id passes here. The drawer logout test below requires
        // the key to be removed.
        assertEquals("", prefs.getString(u.DRIVERID, ""))
    }

    @Test
    fun logOutFromTheDrawer() {
        val main = AppHost.dashboard().get() as MainActivity
        dashboardLoaded(main)
        main.findViewById<NavigationView>(R.id.nav_view_footer).menu.performIdentifierAction(R.id.nav_logout, 0)
        assertTrue(AppHost.idleUntil { AppHost.nextStarted()?.component?.className == LoginActivity::class.java.name })
        assertFalse(prefs.contains(u.DRIVERID))
        // After logout the store returns no driver for the key "any".
        assertNull(AppHost.server.store.driverOf("any"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun tilesOpenTheirScreensAndTheDrawerSwitchesFragments() {
        val main = AppHost.dashboard().get() as MainActivity
        dashboardLoaded(main)
        dismissHelp()
        val tiles = mapOf(R.id.linear_fuel to "CarList_Activity", R.id.linear_proof to "ProofOfDeliveryList_Activity",
            R.id.linear_report to "Incidence_Activity", R.id.linear_sos to "Activity_Emergency", R.id.linear_trip to "TripReport_Activity",
            R.id.linear_hos to "RODS_Summary_Activity", R.id.myvehicle_linear to "MyVehicle_Activity")
        for ((tile, screen) in tiles) {
            main.findViewById<View>(tile).performClick()
            val intent = AppHost.nextStarted()!!
            // Only the last segment of the class name is compared, so the package path does not
            // matter.
            assertEquals(screen, intent.component!!.shortClassName.substringAfterLast('.'))
            val opened = AppHost.launch(intent).get()
            // Each screen that opens must have set a content view with at least one child.
            assertTrue(opened.window.decorView.findViewById<View>(android.R.id.content).let { it is android.view.ViewGroup && it.childCount > 0 })
        }
        main.findViewById<View>(R.id.live_video_linear).performClick()
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast())
        val nav = main.findViewById<NavigationView>(R.id.nav_view).menu
        for ((item, fragment) in listOf(R.id.nav_schedule to Schedule_Fragment::class.java, R.id.nav_timesheet to TimeSheet_Frrgment::class.java,
                R.id.nav_hos to Alert_Fragment::class.java)) {
            nav.performIdentifierAction(item, 0)
            // Each drawer item replaces the fragment in R.id.container, and the test waits for
            // that to happen before asserting it.
            AppHost.idleUntil { main.supportFragmentManager.findFragmentById(R.id.container)?.javaClass == fragment }
            assertEquals(fragment, main.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
        }
        // A single Back leaves the back stack empty and sets the title back to Dashboard.
        main.onBackPressed()
        AppHost.idleUntil { main.supportFragmentManager.backStackEntryCount == 0 }
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        assertEquals("Dashboard", main.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }

    @Test
    fun forcedUpdateOffersTheStoreLink() {
        val main = AppHost.dashboard().get() as MainActivity
        dismissHelp()
        val config = FirebaseRemoteConfig.getInstance()
        val url = "https://play.google.com/store/apps/details?id=com.torvenex.driver"
        // Defaults are readable through the Remote Config getters without a fetch. The current
        // version 9.0 is expected to differ from the installed versionName, so an update is
        // required.
        val set = config.setDefaultsAsync(mapOf<String, Any>("force_update_required" to true, "force_update_current_version" to "9.0", "force_update_store_url" to url))
        AppHost.idleUntil { set.isComplete }
        // MainActivity is passed as the listener. Its dialog's update view then starts ACTION_VIEW
        // on the store URL.
        ForceUpdateChecker.with(main).onUpdateNeeded(main).check()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.update).performClick()
        val store = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(url, store.dataString)
    }

    @Test
    fun helpOverlayShowsOnceAndATapDismissesIt() {
        val first = AppHost.dashboard().get()
        // Exactly one shown dialog may hold img_banner; single fails on none or on more than one.
        val help = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.img_banner) != null }
        assertTrue(help.isShowing)
        help.findViewById<View>(R.id.img_banner).performClick()
        assertFalse(help.isShowing)
        first.finish()
        // The shown-dialog list is cleared so that only the second MainActivity's dialogs are
        // checked. None of them may be the help overlay.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.img_banner) != null })
    }
}
