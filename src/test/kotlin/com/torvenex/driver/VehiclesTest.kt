/*
 * Covers the My vehicles list, the tracking map, location sharing, and the live-track screen with
 * its location service, against the host's server store. Geocoder answers come from
 * GeocoderAnswers. myVehicles logs in and opens the list; trackFirstVehicle opens the tracking map
 * for row 0; startSharing goes from that map through the hours picker to the share screen. Tests
 * edit vehicle rows in the store and advance the main looper's clock to bring on the screens'
 * polls. clear restores the default time zone and the geocoder answers before stopping the host.
 */
package com.torvenex.driver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.LatLng
import com.torvenex.driver.dashboard.LiveTrackActivity
import com.torvenex.driver.dashboard.MyVehicle_Activity
import com.torvenex.driver.service.CurrentLocationService
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.LatLngInterpolator
import com.torvenex.driver.utils.SelectTimeActivity
import com.torvenex.driver.utils.ShareUpdateActivity
import com.torvenex.stub.Store
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderAnswers::class])
class VehiclesTest {

    private val u = AmberUtils()
    /**
     * Captured when the class is built, before any test changes the default, so clear can put it
     * back.
     */
    private val zone = TimeZone.getDefault()
    private val prefs get() = AppHost.context.getSharedPreferences(u.PreferenceName, 0)
    private val store get() = AppHost.server.store

    @Before fun host() = AppHost.start()
    @After fun clear() {
        TimeZone.setDefault(zone)
        GeocoderAnswers.reset()
        AppHost.stop()
    }

    /** Logs in, waits for the dashboard's summary, taps "My vehicles" and waits for its list. */
    private fun myVehicles(login: String = "ravi", password: String = "truck123"): MyVehicle_Activity {
        // Written before logging in: the same version code that StartTest saves along with the
        // login flag to reach the dashboard.
        AppHost.context.getSharedPreferences("NewScreenPreference", 0).edit().putInt("VersionCode", 99).commit()
        val main = AppHost.launch(AppHost.logIn(login = login, password = password)).get() as MainActivity
        // The pager's adapter being set is taken as the dashboard's summary having loaded.
        AppHost.idleUntil { main.view_pager.adapter != null }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        main.findViewById<View>(R.id.myvehicle_linear).performClick()
        val screen = AppHost.launch(AppHost.nextStarted()!!).get() as MyVehicle_Activity
        // Dialogs shown on opening are dismissed, then the list's adapter is awaited.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        AppHost.idleUntil { list(screen).adapter != null }
        return screen
    }

    private fun list(screen: Activity) = screen.findViewById<ListView>(R.id.lst_trips)

    private fun row(screen: Activity, position: Int): View {
        val list = list(screen)
        AppHost.idleUntil { list.childCount > 0 }
        // Converts an adapter position to a child index. With first visible position 12, position
        // 17 is child 5. A position off screen gives null.
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Drags the list up, as a finger would, until its last row shows. */
    private fun dragToEnd(list: ListView) {
        // At most 30 gestures; each stops early once the adapter's last row is visible.
        repeat(30) {
            if (list.lastVisiblePosition == list.adapter.count - 1) return
            val t = SystemClock.uptimeMillis()
            val x = list.width / 2f
            val y = list.height - 10f
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            // Ten moves of 30 px, 10 ms apart, drag the finger 300 px up before it lifts.
            for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30f, 0))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 300f, 0))
            // 500 ms of looper time after each gesture lets the fling settle and any page load
            // start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
    }

    /** From My vehicles, taps the first (live-tracked) row and opens the tracking screen it starts. */
    private fun trackFirstVehicle(screen: MyVehicle_Activity): ActivityController<Activity> {
        row(screen, 0).findViewById<View>(R.id.layout_mileage).performClick()
        val track = AppHost.launch(AppHost.nextStarted()!!)
        val map = track.get() as TrackMap_Activity
        // Ready once the address text is filled and the share header is visible.
        AppHost.idleUntil { text(map.window.decorView, R.id.txt_dashboard_address).isNotEmpty() && map.findViewById<View>(R.id.txt_header_share).visibility == View.VISIBLE }
        return track
    }

    private fun googleMap(screen: Activity): GoogleMap {
        var map: GoogleMap? = null
        (screen.fragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync { map = it }
        AppHost.idleUntil { map != null }
        return map!!
    }

    /**
     * Tests edit the returned row in place to change what later fetches return.
     */
    private fun vehicle(vin: String): JSONObject = store.find("vehicles", "Vin", vin)

    @Test
    fun myVehiclesListsTheAssignmentsAndLoadsMore() {
        // A fixed zone, so the created date shown and the one computed at the end use the same
        // offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val screen = myVehicles()
        val list = list(screen)
        // The first page holds 15 assignments. Only row 0 has the live-track view; row 1's is
        // gone.
        assertEquals(15, list.adapter.count)
        val first = row(screen, 0)
        assertEquals("Tata Ace KA01 7781", text(first, R.id.txt_alerts_title))
        assertEquals("In progress", text(first, R.id.txt_alerts_endtime))
        assertEquals("Anita Rao (Fleet admin)", text(first, R.id.txt_alerts_car))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.live_track_linear).visibility)
        assertEquals(View.GONE, row(screen, 1).findViewById<View>(R.id.live_track_linear).visibility)
        // Loading the list stored the first vehicle's token, its VIN and the user token.
        assertEquals("AT-7781", prefs.getString(u.AMBERAUTHTOKEN, ""))
        assertEquals("VIN-7781", prefs.getString(u.VINNUMBER, ""))
        assertEquals("UT-FL100", prefs.getString(u.USERTOKEN, ""))
        // A failed page (the server errs on it) adds nothing, and the next scroll asks for it again.
        val by = store.find("schedules", "Id", "S18").remove("Scheduledby")
        dragToEnd(list)
        // idleUntil(3000) returning false means the count stayed 15 for three seconds.
        assertFalse(AppHost.idleUntil(3000) { list.adapter.count > 15 })
        store.find("schedules", "Id", "S18").put("Scheduledby", by)
        // Back to the top and down again, so the retried page is requested once more; it adds 3
        // rows, making 18.
        list.setSelection(0)
        AppHost.idleUntil { true }
        dragToEnd(list)
        assertTrue(AppHost.idleUntil { list.adapter.count == 18 })
        dragToEnd(list)
        val last = row(screen, 17)
        assertEquals("Tata Ace KA01 7781", text(last, R.id.txt_alerts_title))
        val created = store.find("schedules", "Id", "S18").getString("CreatedDate")
        // The last row shows S18's created date, formatted with the app's own date helpers from
        // the store's zone.
        assertEquals(u.convertion_date_MMM(u.getDate(Store.TZ, created)), text(last, R.id.txt_createtime))
    }

    @Test
    fun trackingShowsTheVehicleAndPollsEveryTenSeconds() {
        val track = trackFirstVehicle(myVehicles())
        val screen = track.get()
        val root = screen.window.decorView
        val map = googleMap(screen)
        assertEquals("PARKED AT", text(root, R.id.txt_dashboard_value))
        assertEquals("MG Road, Bengaluru", text(root, R.id.txt_dashboard_address))
        assertEquals("Tata Ace KA01 7781", text(root, R.id.txt_fullmap_carname))
        assertEquals("Share", text(root, R.id.txt_header_share))
        // While parked, the one marker sits at the stored position with the parking icon.
        assertEquals(LatLng(12.9716, 77.5946), map.markers.single().position)
        assertEquals(R.drawable.newdashboard_parking1, map.markers.single().icon.resourceId)

        vehicle("VIN-7781").put("ParkingFlag", "N").put("Speed", "38").put("Latitude", "12.9780").put("Longitude", "77.6010")
            .put("Address", "Indiranagar, Bengaluru").put("DateTime", Store.now())
        // Ten seconds of looper time brings the next poll, which reads the edited row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(AppHost.idleUntil { text(root, R.id.txt_dashboard_value) == "DRIVING NEAR" })
        assertEquals("Indiranagar, Bengaluru", text(root, R.id.txt_dashboard_address))
        assertEquals("Live Speed :38Kmph", text(root, R.id.txt_dashboard_speed))
        // The icon changes with the poll; the position moves towards the new fix and is there
        // after three more seconds.
        val marker = map.markers.single()
        assertEquals(R.drawable.newdashboard_driving1, marker.icon.resourceId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(12.9780, marker.position.latitude, 1e-6)
        assertEquals(77.6010, marker.position.longitude, 1e-6)

        vehicle("VIN-7781").put("Speed", "52")
        // The refresh button fetches at once, without waiting for the next 10-second poll.
        screen.findViewById<View>(R.id.imgvw_refresh_fullmap).performClick()
        assertTrue(AppHost.idleUntil { text(root, R.id.txt_dashboard_speed) == "Live Speed :52Kmph" })

        screen.findViewById<View>(R.id.llt_satellite).performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        screen.findViewById<View>(R.id.llt_map).performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
    }

    @Test
    fun trackingOutlivesAnEarlyTapAFailedFetchAndAPause() {
        row(myVehicles(), 0).findViewById<View>(R.id.layout_mileage).performClick()
        // Built by hand so the map-type tap lands after create but before start and resume.
        val track = Robolectric.buildActivity(TrackMap_Activity::class.java, AppHost.nextStarted()).create()
        val screen = track.get()
        val address = screen.findViewById<TextView>(R.id.txt_dashboard_address)
        val refresh = screen.findViewById<View>(R.id.imgvw_refresh_fullmap)
        // A map-type tap before the map has come is let go.
        screen.findViewById<View>(R.id.llt_satellite).performClick()
        track.start().resume().visible()
        assertTrue(AppHost.idleUntil { address.text.toString() == "MG Road, Bengaluru" })
        // The early tap changed nothing: the map is still normal.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap(screen).mapType)
        // A vehicle with no fix yet fails the fetch; the next poll still comes.
        vehicle("VIN-7781").put("Latitude", "")
        refresh.performClick()
        // The refresh animation is cleared once the failed fetch ends.
        assertTrue(AppHost.idleUntil { refresh.animation == null })
        vehicle("VIN-7781").put("Latitude", "12.9780").put("Address", "Indiranagar, Bengaluru")
        // The next 10-second poll still comes after the failure and shows the restored address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(AppHost.idleUntil { address.text.toString() == "Indiranagar, Bengaluru" })
        // Left while a fetch is under way: no poll while away, polls again once back.
        refresh.performClick()
        // Paused while the refresh fetch is under way.
        track.pause()
        assertTrue(AppHost.idleUntil { refresh.animation == null })
        vehicle("VIN-7781").put("Address", "Whitefield, Bengaluru")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // For three seconds after those 10 seconds, the new address does not show while the screen
        // is paused.
        assertFalse(AppHost.idleUntil(3000) { address.text.toString() == "Whitefield, Bengaluru" })
        track.resume()
        // After resume, the next 10-second poll picks up the address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(AppHost.idleUntil { address.text.toString() == "Whitefield, Bengaluru" })
    }

    @Test
    fun anEmptyServerAddressIsLookedUpWithTheGeocoder() {
        // An empty stored address sends the screen to the geocoder.
        vehicle("VIN-7781").put("Address", "")
        GeocoderAnswers.byLocation = listOf(Address(Locale.ENGLISH).apply { thoroughfare = "Brigade Road"; locality = "Bengaluru" })
        val screen = trackFirstVehicle(myVehicles()).get()
        val address = screen.findViewById<TextView>(R.id.txt_dashboard_address)
        // Thoroughfare and locality are joined by a comma with no space.
        assertEquals("Brigade Road,Bengaluru", address.text.toString())

        vehicle("VIN-7781").put("Latitude", "13.2500").put("Longitude", "77.7100")
        // This answer has only address lines.
        GeocoderAnswers.byLocation = listOf(Address(Locale.ENGLISH).apply { setAddressLine(0, "NH 44, Devanahalli"); setAddressLine(1, "Karnataka 562110, India") })
        screen.findViewById<View>(R.id.imgvw_refresh_fullmap).performClick()
        assertTrue(AppHost.idleUntil { address.text.toString() != "Brigade Road,Bengaluru" })
        // Each address line is followed by a comma, the last included: two lines give
        // "line0,line1,".
        assertEquals("NH 44, Devanahalli,Karnataka 562110, India,", address.text.toString())
    }

    @Test
    fun aVehicleWithALapsedSubscriptionGivesTheExpiryToast() {
        val screen = myVehicles(login = "meera", password = "van456")
        assertEquals("Eicher Pro KA05 5520", text(row(screen, 0), R.id.txt_alerts_title))
        row(screen, 0).findViewById<View>(R.id.layout_mileage).performClick()
        // A lapsed subscription gives only the toast; nothing is started.
        assertEquals("Sorry! This vehicle's subscription expired.\nPlease contact your fleet admin to renew it and get access.",
            ShadowToast.getTextOfLatestToast())
        assertNull(AppHost.nextStarted())
    }

    /** From the tracking screen: Share → pick hours → the share screen. */
    private fun startSharing(track: ActivityController<Activity>, hours: Int): ShareUpdateActivity {
        track.get().findViewById<View>(R.id.txt_header_share).performClick()
        val pick = AppHost.launch(AppHost.nextStarted()!!).get() as SelectTimeActivity
        val list = pick.findViewById<ListView>(R.id.lst_hour)
        // The trailing space in the prefix keeps 1 from matching entries such as "12 ...".
        val index = SelectTimeActivity.hourslist.indexOfFirst { it.startsWith("$hours ") }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        val hud = ShadowDialog.getLatestDialog()
        // The progress dialog ignores back, so it is still showing afterwards.
        hud.onBackPressed()
        assertTrue(hud.isShowing)
        var next: Intent? = null
        // The share screen's intent comes once the share has been made, and the picker finishes.
        AppHost.idleUntil { next = AppHost.nextStarted(); next != null }
        assertTrue(pick.isFinishing)
        return AppHost.launch(next!!).get() as ShareUpdateActivity
    }

    @Test
    fun sharingForEightHoursOpensTheShareScreen() {
        val track = trackFirstVehicle(myVehicles())
        val share = startSharing(track, 8)
        // One share row for the vehicle. The screen shows the eight hours and that row's URL.
        val row = store.rows("shares").single()
        assertEquals("VIN-7781", row.getString("Vin"))
        assertEquals("8 hrs 0 min", text(share.window.decorView, R.id.tv_hrs_mins))
        assertEquals(row.getString("Url"), text(share.window.decorView, R.id.tv_link))
    }

    @Test
    fun theLinkIsSharedCopiedAndStopped() {
        val track = trackFirstVehicle(myVehicles())
        // The share screen is finished. The tracking screen is taken through pause, stop, restart
        // and resume so it shows the share state on its return.
        startSharing(track, 1).finish()
        val url = store.rows("shares").single().getString("Url")
        track.pause().stop().restart().resume()
        val root = track.get().window.decorView
        assertTrue(AppHost.idleUntil { text(root, R.id.txt_header_share) == "Shared" })
        // Either expiry text is accepted, since a minute may pass while the test runs.
        assertTrue(text(root, R.id.txt_fullmap_exptime).matches(Regex("Location sharing expires in (1 hr 0 min|0 hr 59 mins)")))

        track.get().findViewById<View>(R.id.txt_header_share).performClick()
        val share = AppHost.launch(AppHost.nextStarted()!!).get() as ShareUpdateActivity
        // The share button sends the link text through a chooser.
        share.findViewById<View>(R.id.btn_share_location).performClick()
        val chooser = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("You can track the location of my car live through this link $url", send.getStringExtra(Intent.EXTRA_TEXT))

        // The copy button puts the URL on the clipboard, toasts, and relabels itself.
        share.findViewById<View>(R.id.tv_clipboard).performClick()
        val clipboard = share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
        assertEquals("Link copied", text(share.window.decorView, R.id.tv_clipboard))

        share.findViewById<View>(R.id.btn_stop_sharing).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.idleUntil { share.isFinishing })
        // Stopping sets the row's expiry to now or earlier. This is a string comparison with
        // Store.now(), so both must share one format.
        assertTrue(store.rows("shares").single().getString("ExpiryDate") <= Store.now())
        // After another cycle, the header is back to Share and the expiry row is gone.
        track.pause().stop().restart().resume()
        assertTrue(AppHost.idleUntil { text(root, R.id.txt_header_share) == "Share" })
        assertEquals(View.GONE, root.findViewById<View>(R.id.llyt_fullmap_exptime).visibility)
    }

    @Test
    fun theServiceBroadcastsEachPositionAndLiveTrackMovesItsMarker() {
        // Run for the login and the saved values it leaves, then finished.
        myVehicles().finish()
        val screen = Robolectric.buildActivity(LiveTrackActivity::class.java, Intent(AppHost.context, LiveTrackActivity::class.java)).setup().get()
        // The live-track screen starts CurrentLocationService. The service is built below from
        // that same started intent.
        val started = shadowOf(screen).nextStartedService
        assertEquals(CurrentLocationService::class.java.name, started.component!!.className)
        val fixes = mutableListOf<LatLng>()
        // Collects each position the service broadcasts.
        LocalBroadcastManager.getInstance(AppHost.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                fixes.add(LatLng(intent.getDoubleExtra("_LAT", 0.0), intent.getDoubleExtra("_LONG", 0.0)))
            }
        }, IntentFilter(CurrentLocationService.STATUS_INTENT))
        // The polls started so far answer, and their results reach the main thread.
        val polled = { CountDownLatch(1).apply { AsyncTask.SERIAL_EXECUTOR.execute(this::countDown) }.await(); shadowOf(Looper.getMainLooper()).idle() }
        val latitude = vehicle("VIN-7781").getString("Latitude")
        // The service's first poll meets an empty latitude and broadcasts nothing.
        vehicle("VIN-7781").put("Latitude", "")
        val service = Robolectric.buildService(CurrentLocationService::class.java, started).create()
        polled()
        vehicle("VIN-7781").put("Latitude", latitude)
        // Eighteen seconds later the next poll broadcasts the restored fix. After this first fix
        // the map still has no marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18))
        val map = googleMap(screen)
        assertTrue(AppHost.idleUntil { fixes.size == 1 })
        assertEquals(LatLng(12.9716, 77.5946), fixes[0])
        assertTrue(map.markers.isEmpty())

        // The second fix brings a marker, which animates from the first fix to the new one.
        vehicle("VIN-7781").put("Latitude", "12.9900").put("Longitude", "77.6200")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18))
        assertTrue(AppHost.idleUntil { fixes.size == 2 && map.markers.isNotEmpty() })
        val marker = map.markers.single()
        val from = LatLng(12.9716, 77.5946)
        val to = LatLng(12.9900, 77.6200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten seconds in, the marker is near the spherical midpoint, within 2e-4. Eleven seconds
        // more puts it on the target at zoom 18.
        val half = LatLngInterpolator.Spherical().interpolate(0.5f, from, to)
        assertEquals(half.latitude, marker.position.latitude, 2e-4)
        assertEquals(half.longitude, marker.position.longitude, 2e-4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(to.latitude, marker.position.latitude, 1e-6)
        assertEquals(to.longitude, marker.position.longitude, 1e-6)
        assertEquals(18f, map.cameraPosition.zoom)

        polled()
        val seen = fixes.size
        // Once destroyed, the service broadcasts nothing more, even over 40 seconds of looper
        // time.
        service.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        polled()
        assertEquals(seen, fixes.size)
    }

    /** Fixes before the map is ready are only recorded; a new fix's animation replaces the one still running. */
    @Test
    fun liveTrackWaitsForTheMapAndAnimatesOnlyTowardsTheLatestFix() {
        // Fixes are sent synchronously straight to the screen, with no service running.
        val screen = Robolectric.buildActivity(LiveTrackActivity::class.java, Intent(AppHost.context, LiveTrackActivity::class.java)).create().start().resume().get()
        val fix = { lat: Double -> LocalBroadcastManager.getInstance(AppHost.context)
            .sendBroadcastSync(Intent(CurrentLocationService.STATUS_INTENT).putExtra("_LAT", lat).putExtra("_LONG", 77.6)) }
        fix(12.90)
        fix(12.92)
        val map = googleMap(screen)
        // The two fixes sent before the map was ready placed no marker.
        assertTrue(map.markers.isEmpty())
        fix(12.94)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        fix(12.96)
        val marker = map.markers.single()
        // The 12.96 fix arrives while the move to 12.94 may still run. Sampled every 20 ms for two
        // seconds, the latitude never drops below 12.94, so no earlier animation resumes.
        val seen = (1..100).map { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); marker.position.latitude }
        assertTrue("$seen", seen.all { it >= 12.94 - 1e-9 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // After 20 seconds the marker rests on the latest fix.
        assertEquals(12.96, marker.position.latitude, 1e-6)
    }
}
