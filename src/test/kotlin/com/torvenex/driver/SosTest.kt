/*
 * Drives the SOS screen end to end under Robolectric, with the host's server store as the backend.
 * Each test sets the device's last GPS and network fixes, reaches the SOS screen through the
 * dashboard tile and taps items in its two tiles' lists. It then checks the intents started, the
 * toasts, the preferences written and the rows recorded in the store. The helpers are used in a
 * set order: fixes before the screen opens, because the link it produces follows the fixes in
 * force when it opened. Then open, choose, and confirm where the item asks for confirmation.
 */
package com.torvenex.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.torvenex.driver.sub.AmberUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SosTest {

    /**
     * Supplies the preference file and key names under which the screen's saved values are read
     * back.
     */
    private val u = AmberUtils()
    private val prefs get() = AppHost.context.getSharedPreferences(u.PreferenceName, 0)
    private val store get() = AppHost.server.store

    /**
     * Every test runs between AppHost.start and AppHost.stop, and the prefs and store getters are
     * read only in between.
     */
    @Before fun host() = AppHost.start()
    @After fun clear() = AppHost.stop()

    /** The device's last fixes, with the location permission the dashboard asks for granted. */
    private fun fixes(gps: Location?, network: Location?) {
        // Granted on the application, so the screen finds the permission already held and asks
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(AppHost.context.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // A null fix leaves that provider with no last known location, which the last test uses
        // for the only-one case.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network)
    }

    /**
     * Accuracy is a radius in metres, so the smaller value is the better fix; the time is set to
     * now.
     */
    private fun fix(provider: String, lat: Double, lng: Double, accuracy: Float) =
        Location(provider).apply { latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis() }

    /** The SOS tile's intent, from the dashboard. */
    private fun sosIntent(): Intent {
        val main = AppHost.dashboard().get()
        // Dialogs the dashboard shows on opening are dismissed first so the tile click is not
        // covered; !! fails the test if the tap starts nothing.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        main.findViewById<View>(R.id.linear_sos).performClick()
        return AppHost.nextStarted()!!
    }

    /** Opens the SOS screen, waits for its vehicle list and closes the help overlay. */
    private fun open(intent: Intent): Activity {
        val sos = AppHost.launch(intent).get()
        // The wait ends once no showing dialog has a message view, taken here as the vehicle list
        // having loaded. Only then is what is left, the help overlay, dismissed.
        AppHost.idleUntil { ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.message) != null } }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        return sos
    }

    private fun choose(tile: Int, sos: Activity, item: Int) {
        sos.findViewById<View>(tile).performClick()
        // The tile shows its choices in a dialog holding R.id.list_alert. The item is clicked with
        // the adapter's own view for it, with position and id both equal to item.
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_alert)
        list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The condition holds at once, so nothing is awaited here; results are waited for
        // separately with toastSoon.
        AppHost.idleUntil { true }
    }

    /**
     * Returns idleUntil's result, which the tests assert is true.
     */
    private fun toastSoon(text: String) = AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * The expected map link: the coordinates appear twice, once as the place and once as the
     * camera centre at zoom 17.
     */
    private fun link(lat: String, lng: String) = "http://www.google.com/maps/place/$lat,$lng/@$lat,$lng,17z"

    @Test
    fun sosScreenFromTheDashboardTile() {
        // GPS at 8 m against network at 400 m: the GPS coordinates are the ones expected in every
        // link below.
        fixes(fix(LocationManager.GPS_PROVIDER, 12.9001, 77.6001, 8f), fix(LocationManager.NETWORK_PROVIDER, 12.9802, 77.6402, 400f))
        val intent = sosIntent()
        var sos = open(intent)
        // Opening the screen alone stored the live-tracked vehicle's token and VIN; the second
        // test shows both stay empty when no vehicle is live tracked.
        assertEquals("AT-7781", prefs.getString(u.AMBERAUTHTOKEN, ""))
        assertEquals("VIN-7781", prefs.getString(u.VINNUMBER, ""))

        choose(R.id.llt_sos, sos, 0)
        // The SMS intent lists the two numbers, each followed by a semicolon, and its body ends
        // with the GPS link.
        val sms = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, sms.action)
        assertEquals("sms:+15550111;+15550112;", sms.dataString)
        assertEquals("SOS from Ravi Kumar, please help: " + link("12.9001", "77.6001"), sms.getStringExtra("sms_body"))
        // After the SMS item, the other tile's title reads the recovery text and its image is
        // loaded too.
        assertEquals("Recover a stolen vehicle", sos.findViewById<TextView>(R.id.tv_king).text.toString())
        // Picasso hands its result on after a batching delay: time passes until the image shows.
        assertTrue(AppHost.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); sos.findViewById<ImageView>(R.id.img_king).drawable != null })

        // The second SOS item asks for confirmation. Confirming finishes the screen and records
        // one SOS row carrying the VIN stored above, and the toast names the vehicle.
        choose(R.id.llt_sos, sos, 1)
        confirm()
        assertTrue(sos.isFinishing)
        assertTrue(toastSoon("The security provider has been alerted about Tata Ace KA01 7781"))
        assertEquals(listOf("SOS" to "VIN-7781"), store.rows("sosalerts").map { it.getString("Type") to it.getString("Vin") })

        // The screen finished, so it is opened again from the same dashboard intent.
        sos = open(intent)
        choose(R.id.llt_king, sos, 0)
        // Without CALL_PHONE, the call item requests exactly that one permission and the denial
        // toast shows. Once it is granted, the same item starts a direct call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(sos).lastRequestedPermission.requestedPermissions.single())
        assertEquals("Call Permission Denied", ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        choose(R.id.llt_king, sos, 0)
        val call = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+15550100", call.dataString)

        choose(R.id.llt_king, sos, 1)
        // The copy item puts the same link the SMS body carried on the clipboard.
        val clip = sos.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(link("12.9001", "77.6001"), clip)
        assertEquals(sos.getString(R.string.tst_Copied), ShadowToast.getTextOfLatestToast())

        choose(R.id.llt_king, sos, 2)
        confirm()
        assertTrue(toastSoon("The recovery provider has been asked to recover Tata Ace KA01 7781"))
        // The recovery row is the second one, at index 1, after the SOS row from earlier in this
        // test.
        assertEquals("RECOVERY", store.rows("sosalerts")[1].getString("Type"))

        sos = open(intent)
        // The emergency alert view is found by position, as the last child of R.id.whole.
        val alert = (sos.findViewById<View>(R.id.whole) as android.view.ViewGroup).let { it.getChildAt(it.childCount - 1) }
        alert.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Submitting with empty content is refused with a toast. After text is entered, one
        // sosmessages row holds it.
        dialog.findViewById<Button>(R.id.btn_submit).performClick()
        assertEquals("Please enter emergency alert", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.ed_content).setText("Engine fire near Hosur toll")
        dialog.findViewById<Button>(R.id.btn_submit).performClick()
        assertTrue(toastSoon("Your emergency alert message sending successfully to admin"))
        assertEquals("Engine fire near Hosur toll", store.rows("sosmessages").single().getString("Content"))
    }

    @Test
    fun withoutALiveTrackedVehicleBothTilesSayThereIsNoSchedule() {
        // Changed in the store before the screen opens, so no vehicle counts as live tracked.
        for (v in store.rows("vehicles")) v.put("LiveTrackFlag", "N")
        val sos = open(sosIntent())
        // Each tile then shows the no-schedule alert instead of its list, so no token is saved and
        // no alert row is written.
        for (tile in listOf(R.id.llt_sos, R.id.llt_king)) {
            sos.findViewById<View>(tile).performClick()
            assertEquals("There is no schedule assigned for you", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
        assertEquals("", prefs.getString(u.AMBERAUTHTOKEN, ""))
        assertTrue(store.rows("sosalerts").isEmpty())
    }

    @Test
    fun theLinkCarriesTheMoreAccurateFixOrTheOnlyOne() {
        // GPS at 300 m, network at 20 m: the network coordinates win, so the choice follows
        // accuracy, not provider.
        fixes(fix(LocationManager.GPS_PROVIDER, 12.9001, 77.6001, 300f), fix(LocationManager.NETWORK_PROVIDER, 12.9802, 77.6402, 20f))
        val intent = sosIntent()
        var sos = open(intent)
        choose(R.id.llt_king, sos, 1)
        assertEquals(link("12.9802", "77.6402"), sos.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        // With no network fix, the GPS fix is used whatever its accuracy.
        fixes(fix(LocationManager.GPS_PROVIDER, 12.9001, 77.6001, 8f), null)
        sos = open(intent)
        choose(R.id.llt_king, sos, 1)
        assertEquals(link("12.9001", "77.6001"), sos.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }
}
