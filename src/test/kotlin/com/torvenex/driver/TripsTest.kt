/*
 * Exercises the trip timeline, trip detail and trip sharing screens against the host's server
 * store under Robolectric. Because the timeline keeps asking for frames, timeline pauses the
 * Choreographer, and waitFor steps device time while polling a condition for up to 15 seconds of
 * real time. clear unpauses it after each test. Tests reach the timeline either from the dashboard
 * tile or through trips(), and open rows as detail screens through the intents they start. The
 * map's drawn routes and markers are read by reflection from GoogleMap's fields.
 */
package com.torvenex.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.torvenex.driver.dashboard.TripReport_Activity
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.stub.TripsApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TripsTest {

    private val u = AmberUtils()
    private val prefs get() = AppHost.context.getSharedPreferences(u.PreferenceName, 0)

    @Before fun host() {
        AppHost.start()
        // The trip detail keeps one AmberUtils, and the URLs it built, in its companion for as long as the test JVM
        // runs: point them at this test's stand-in.
        Activity_TripsDetail.utils.TRIPS_DETAIL = AmberUtils().TRIPS_DETAIL
        Activity_TripsDetail.utils.TRIPS_DETAIL_OLD = AmberUtils().TRIPS_DETAIL_OLD
    }
    @After fun clear() {
        // The paused state is static Robolectric state, so it is reset here or it would carry into
        // the next test.
        ShadowChoreographer.setPaused(false)
        AppHost.stop()
    }

    /** Runs the main looper over [ms] of device time: frames, animations and posted work. */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Steps device time a frame at a time, for view animations (paused frames come one per clock step). */
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { run(16) }

    /**
     * The timeline's scroll listener restyles rows on every layout, and (once a row was expanded) that asks for the
     * next frame, so the looper never falls idle: frames are paused and device time stepped instead.
     */
    private fun waitFor(done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, not device time, since device time only moves when
        // frames are stepped.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            // Each turn steps 48 ms of device time, three 16 ms frames, before checking.
            frames(48)
            if (done()) return true
            // Real time passes too, so work off the main thread can progress between checks.
            Thread.sleep(5)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the timeline an intent names and waits for its first page (or its empty text). */
    private fun timeline(intent: Intent): ListView {
        // Paused before launch, so even the first layouts run under stepped frames.
        ShadowChoreographer.setPaused(true)
        val screen = AppHost.launch(intent).get()
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        val list = screen.findViewById<ListView>(R.id.lst_trips)
        // Either the adapter is set, meaning the first page came, or the empty text is shown;
        // after 15 seconds the assert fails.
        assertTrue(waitFor { list.adapter != null || screen.findViewById<View>(R.id.txt_empty_alert).isShown })
        // A further 500 ms lets the rows lay out before getChildAt is read.
        run(500)
        return list
    }

    /** Row [position] of the list (0 is the header) as its adapter draws it. */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    private fun detail(intent: Intent): Activity {
        val screen = AppHost.launch(intent).get()
        // The detail panel turning visible is the sign that the trip's data has been shown.
        assertTrue(waitFor { screen.findViewById<View>(R.id.llt_tripsdetail).visibility == View.VISIBLE })
        return screen
    }

    /**
     * The cast is unchecked: a wrong element type only fails when an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> kept(map: GoogleMap, field: String) =
        GoogleMap::class.java.getDeclaredField(field).apply { isAccessible = true }.get(map) as List<T>

    /**
     * Opens the timeline directly, without going through the dashboard.
     */
    private fun trips() = Intent(AppHost.context, TripReport_Activity::class.java)

    @Test
    fun timelineFromTheTileShowsTheParkedHeaderExpandsARowAndFiltersByDate() {
        val main = AppHost.dashboard().get() as MainActivity
        // The dashboard's pager adapter is awaited before the tile is tapped, and its dialogs are
        // dismissed.
        AppHost.idleUntil { main.view_pager.adapter != null }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        main.findViewById<View>(R.id.linear_trip).performClick()
        val list = timeline(AppHost.nextStarted()!!)
        val screen = list.context as TripReport_Activity
        // Four rows: the header plus three trips.
        assertEquals(4, list.adapter.count)
        val header = list.getChildAt(0)
        assertTrue(header.findViewById<View>(R.id.txt_headertrips_title).isShown)
        assertEquals("Currently Parked", header.text(R.id.txt_headertrips_title))
        // The parked duration is whole hours, singular or plural, so the test does not depend on
        // the clock.
        assertTrue(header.text(R.id.txt_headertrips_date).matches(Regex("for \\d+ hrs?")))
        val first = list.getChildAt(1)
        assertEquals("Indiranagar, Bengaluru", first.text(R.id.txt_trips_endtitle))
        assertEquals("BUSINESS", first.text(R.id.txt_trips_type))
        // Alert counts carry a leading space and agree in number: " 1 Alert", " 7 Alerts".
        assertEquals(" 1 Alert", first.text(R.id.txt_trips_warnings))
        assertEquals("Vehicle Name: Tata Ace KA01 7781", first.text(R.id.txt_trips_driver_name))
        val second = row(list, 2)
        assertEquals(" 7 Alerts", second.text(R.id.txt_trips_warnings))
        assertEquals("Koramangala, Bengaluru", second.text(R.id.txt_trips_starttitle))

        val stats = first.findViewById<View>(R.id.llt_statics1)
        // The statistics start collapsed. The highlights tap expands them through an animation,
        // stepped here for 1500 ms.
        assertFalse(stats.isShown)
        first.findViewById<View>(R.id.txt_trips_highlights).performClick()
        frames(1500)
        assertTrue(stats.isShown)
        assertEquals("9.2 Kms", first.text(R.id.txt_trips_distance))
        assertEquals("35 Mins", first.text(R.id.txt_trips_time))

        // The filter screen's result is handed back by hand with receiveResult. The timeline then
        // finishes and starts a new one for the chosen range.
        screen.findViewById<View>(R.id.right_linear).performClick()
        val choose = AppHost.nextStarted()!!
        val filter = AppHost.launch(choose).get()
        filter.findViewById<View>(R.id.tv_today).performClick()
        shadowOf(screen).receiveResult(choose, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        assertTrue(screen.isFinishing)
        val today = timeline(AppHost.nextStarted()!!)
        // Today's range holds the header and one trip.
        assertEquals(2, today.adapter.count)
        assertEquals("Indiranagar, Bengaluru", row(today, 1).text(R.id.txt_trips_endtitle))
    }

    @Test
    fun timelinePagesOnFromItsLastRowUntilAShortPage() {
        // This driver is driving, so the header shows the driving title and quote instead of a
        // parked duration.
        AppHost.logIn(login = "meera", password = "van456")
        val list = timeline(trips())
        val header = list.getChildAt(0)
        assertEquals("Currently Driving", header.text(R.id.txt_headertrips_title))
        assertEquals(TripsApi.DRIVING_QUOTE, header.text(R.id.txt_headertrips_date1))
        // The first page is the header plus five trips. Selecting row 5, the last, loads the next
        // page: 9 = header plus eight trips.
        assertEquals(6, list.adapter.count)
        list.setSelection(5)
        assertTrue(waitFor { list.adapter.count == 9 })
        // The expected order is built from the store. Descending string order on StartTime matches
        // time order only while every value has the same fixed-width format.
        val newestFirst = AppHost.server.store.rows("trips").filter { it.getString("DriverId") == "D2" }
            .sortedByDescending { it.getString("StartTime") }.map { it.getString("TripEndPoint") }
        assertEquals(newestFirst, (1..8).map { row(list, it).text(R.id.txt_trips_endtitle) })
        assertEquals("Jayanagar, Bengaluru", row(list, 8).text(R.id.txt_trips_starttitle))
        // The three-trip second page is shorter than the first, so reaching its end asks for
        // nothing more and the count stays 9.
        list.setSelection(8)
        run(1000)
        assertEquals(9, list.adapter.count)
    }

    @Test
    fun tripDetailDrawsTheRouteAndAlertsTogglesTheMapAndReplays() {
        AppHost.logIn()
        val list = timeline(trips())
        // Position 2 is the second trip, since 0 is the header.
        list.performItemClick(null, 2, 2)
        val screen = detail(AppHost.nextStarted()!!)
        assertEquals("Koramangala, Bengaluru", screen.text(R.id.txt_tripsdetail_starttitle))
        assertEquals("MG Road, Bengaluru", screen.text(R.id.txt_tripsdetail_endtitle))
        assertEquals("14.6 Kms", screen.text(R.id.txt_tripsdetails_distance))
        assertEquals("01 Hr 30 Mins", screen.text(R.id.txt_tripsdetails_time))
        assertEquals("72 Kmph", screen.text(R.id.txt_tripsdetails_avgspeed))
        assertEquals("15 Mins", screen.text(R.id.txt_tripsdetails_idle))
        assertEquals(" 3 Over Speed", screen.text(R.id.txt_trips_speedings))
        assertEquals(" 1 Harsh Corner", screen.text(R.id.txt_trips_harshcorner))
        // The fuel row is hidden for this trip.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llt_fuel).visibility)

        val map = Activity_TripsDetail.map
        val route = listOf(LatLng(12.9352, 77.6245), LatLng(12.942, 77.618), LatLng(12.951, 77.605), LatLng(12.9716, 77.5946))
        // The one polyline carries all four route points in order.
        assertEquals(route, kept<Polyline>(map, "polylines").single().points)
        // Markers are added as the two middle points, then start, then end. The replay marker
        // below is therefore the fifth, at index 4.
        assertEquals(listOf(route[1], route[2], route[0], route[3]), kept<Marker>(map, "markers").map { it.position })
        // 12.9534 is midway between the start's 12.9352 and the end's 12.9716: (12.9352 + 12.9716)
        // / 2.
        assertEquals(12.9534, map.cameraPosition.target.latitude, 1e-4)

        screen.findViewById<View>(R.id.llt_satellite).performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        screen.findViewById<View>(R.id.llt_map).performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        // The same tap on rlt_trips hides the detail panel and shows it again.
        screen.findViewById<View>(R.id.rlt_trips).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llt_tripsdetail).visibility)
        screen.findViewById<View>(R.id.rlt_trips).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llt_tripsdetail).visibility)

        // Replay: after 100 ms a fifth marker shows at the start. It reaches route[2] 15 s later
        // and the end after 16 s more, where it is hidden again.
        screen.findViewById<View>(R.id.llt_play).performClick()
        run(100)
        val replay = kept<Marker>(map, "markers")[4]
        assertTrue(replay.isVisible)
        assertEquals(route[0], replay.position)
        run(15000)
        assertEquals(route[2], replay.position)
        run(16000)
        assertEquals(route[3], replay.position)
        assertFalse(replay.isVisible)
    }

    @Test
    fun tripsOlderThanSixMonthsComeFromTheArchiveHost() {
        AppHost.logIn(login = "meera", password = "van456")
        val list = timeline(trips())
        val screen = list.context as TripReport_Activity
        screen.findViewById<View>(R.id.right_linear).performClick()
        val choose = AppHost.nextStarted()!!
        // What the filter's "older than 6 months" calendar keeps for a picked range.
        val day = SimpleDateFormat("yyyy-MM-dd")
        val from = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -230) }
        val to = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -200) }
        prefs.edit().putString(u.FILTER, "custom").putString(u.FILTER_STARTDATE, day.format(from.time))
            .putString(u.FILTER_ENDDATE, day.format(to.time)).putBoolean(u.OLDERTHAN_6MONTHS, true).commit()
        // An empty OK result is enough; the timeline reads the range from prefs.
        shadowOf(screen).receiveResult(choose, Activity.RESULT_OK, Intent())
        val old = timeline(AppHost.nextStarted()!!)
        // The archive range holds the header and one trip.
        assertEquals(2, old.adapter.count)
        old.performItemClick(null, 1, 1)
        val open = AppHost.nextStarted()!!
        val archived = detail(open)
        assertEquals("Jayanagar, Bengaluru", archived.text(R.id.txt_tripsdetail_starttitle))
        assertEquals(" 2 Hard Brake", archived.text(R.id.txt_trips_hardbrakes))

        // The same detail intent, with the flag cleared, asks the live host instead. The panel
        // stays INVISIBLE and no route is drawn.
        prefs.edit().putBoolean(u.OLDERTHAN_6MONTHS, false).commit()
        val live = AppHost.launch(open).get()
        // A missing dialog gives null, which is not false, so the wait goes on until a dialog
        // exists and is no longer showing.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == false })
        assertEquals(View.INVISIBLE, live.findViewById<View>(R.id.llt_tripsdetail).visibility)
        assertTrue(kept<Polyline>(Activity_TripsDetail.map, "polylines").isEmpty())
    }

    @Test
    fun sharingATripAsksForStorageThenMailsThePicture() {
        AppHost.logIn()
        val list = timeline(trips())
        list.performItemClick(null, 1, 1)
        val screen = detail(AppHost.nextStarted()!!)
        val share = screen.findViewById<View>(R.id.txt_tripsdetails_share)
        // Without storage permission the tap only requests it. The request shows up as a started
        // intent with the platform's REQUEST_PERMISSIONS action, and nothing else follows.
        share.performClick()
        run(100)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(screen).lastRequestedPermission.requestedPermissions)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppHost.nextStarted()!!.action)
        assertNull(AppHost.nextStarted())

        shadowOf(screen.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The Pictures folder is created, since the picture is written into it.
        File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs()
        share.performClick()
        run(100)
        // The share is a chooser around an ACTION_SEND of a PNG. Its stream URI goes through the
        // app's file provider to Pictures/screenshot.png.
        val chooser = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val picture = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.torvenex.driver.provider", picture.authority)
        val file = File(Environment.getExternalStorageDirectory(), "Pictures/screenshot.png")
        assertTrue(picture.path!!.endsWith("/Pictures/screenshot.png"))
        // The saved picture has frame1's exact size, and the bottom bar is visible again after the
        // capture.
        val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val frame = screen.findViewById<View>(R.id.frame1)
        assertEquals(frame.width, png.width)
        assertEquals(frame.height, png.height)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llt_bottom).visibility)
    }
}
