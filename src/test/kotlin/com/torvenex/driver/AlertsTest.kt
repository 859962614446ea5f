/*
 * Drives the app's alert screens under Robolectric against the API server that AppHost starts for
 * each test, and checks paging, tab switching, date filters and push notifications. A screen is
 * reached through the dashboard's bell menu item (bell) or a navigation drawer item (drawer), and
 * both wait for background loads through loaded. toEnd scrolls a list to its last row until the
 * row count stops growing, which is how load-more paging is exercised. filter and calendar run the
 * filter popup and the calendar picker as separate activities and hand each result code back to
 * the caller by hand, so the caller reacts as it would on a device.
 */
package com.torvenex.driver

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import com.applandeo.materialcalendarview.CalendarView
import com.google.firebase.messaging.RemoteMessage
import com.google.android.material.navigation.NavigationView
import com.squareup.timessquare.CalendarPickerView
import com.torvenex.driver.carinfo.Activity_AlertsFilter
import com.torvenex.driver.carinfo.SampleTimesSquareActivity
import com.torvenex.driver.dashboard.Alert_Activity
import com.torvenex.driver.service.MyFirebaseMessagingService
import com.torvenex.driver.sub.AmberUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.ThreadPoolExecutor

/** Alerts (bell and drawer), the trip grid, schedule, time sheet, the date filters and push notifications. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {

    /**
     * Supplies the preference file name and keys, and the date conversions used to build expected
     * texts.
     */
    private val u = AmberUtils()
    /**
     * Set by main(); drawer with fresh = false, menuFilter and the pause/resume steps reuse this
     * controller, so a test must call main() (directly or through bell or drawer) first.
     */
    private lateinit var dashboard: ActivityController<Activity>

    @Before fun host() = AppHost.start()
    @After fun clear() = AppHost.stop()

    /**
     * Moves the paused main looper's clock forward by ms and runs whatever was posted for that
     * span; delayed callbacks fire only this way.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun main(): MainActivity {
        dashboard = AppHost.dashboard()
        val main = dashboard.get() as MainActivity
        // The wait lasts until the pager has an adapter, which marks the dashboard as set up;
        // dialogs shown at start-up are then closed so they neither block clicks nor keep loaded()
        // waiting.
        AppHost.idleUntil { main.view_pager.adapter != null }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        return main
    }

    /** The dashboard's bell opens the alert screen. */
    private fun bell(): Alert_Activity {
        val main = main()
        // The click only records a started intent, which is then built and set up here as its own
        // activity.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val screen = AppHost.launch(AppHost.nextStarted()!!).get() as Alert_Activity
        loaded()
        return screen
    }

    /** A drawer item's fragment view. */
    private fun drawer(item: Int, fresh: Boolean = true): View {
        val main = if (fresh) main() else dashboard.get() as MainActivity
        // performIdentifierAction selects the item as a drawer tap would, and the fragment it puts
        // in the container is awaited next.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        AppHost.idleUntil { main.supportFragmentManager.findFragmentById(R.id.container)?.view != null }
        // Only dialogs holding img_banner are closed; any other dialog, such as a loading HUD, is
        // left to close by itself, which loaded() waits for.
        ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.img_banner) != null }.forEach { it.dismiss() }
        loaded()
        return main.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
    }

    private fun list(v: Any): AbsListView = find(v, R.id.lst_alerts)
    private fun grid(v: Any): AbsListView = find(v, R.id.gridview)
    /**
     * Accepts an Activity or a View so the same lookups serve the bell screen and the drawer
     * fragments; any other argument fails the cast.
     */
    private fun <T : View> find(v: Any, id: Int): T = if (v is Activity) v.findViewById(id) else (v as View).findViewById(id)

    /** Lets time pass until the loads under way (background tasks, most with a "Loading..." HUD) have finished. */
    private fun loaded() {
        // The shared pool that AsyncTask work runs on; its results are posted back to the main
        // looper.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        // Stops after 15 s of wall-clock time without failing, so a load that never ends shows up
        // in the test's next assertion.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end &&
            !(pool.activeCount == 0 && pool.queue.isEmpty() && ShadowDialog.getShownDialogs().none { it.isShowing })) {
            // Each round advances the looper clock by 100 ms and sleeps 10 ms so worker threads
            // can make progress between checks.
            later(100)
            Thread.sleep(10)
        }
        // Runs anything posted for the current moment, such as results delivered after the last
        // check.
        later(0)
    }

    /** Scrolls to the end as a fling does, then lets the delayed load-more and its request finish. */
    /** Scrolls to the end until no more rows load; returns the row count. */
    private fun toEnd(list: AbsListView): Int {
        // Each round scrolls to the last row and then waits 2000 ms and twice 3600 ms, with
        // loaded() after each long wait, so a delayed load-more and its request both finish; it
        // then waits up to 3 s for new rows. For example, 15 rows grow to 18 in the first round,
        // the second round adds none, and 18 is returned.
        var before: Int
        do {
            before = list.count
            list.smoothScrollToPosition(list.count - 1)
            later(2000)
            later(3600)
            loaded()
            later(3600)
            loaded()
            AppHost.idleUntil(3000) { later(50); list.count > before }
        } while (list.count > before)
        return list.count
    }

    /**
     * Each row is built fresh with getView(position, null, list), so rows off screen are read too;
     * id must exist in every row's layout.
     */
    private fun shown(list: AbsListView, id: Int) = (0 until list.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(id).text.toString()
    }

    /** The filter popup from [caller]'s filter button; [choose] taps in it; its result goes back to the caller. */
    private fun filter(caller: Activity, choose: (Activity_AlertsFilter) -> Unit) {
        // The caller's filter button must already have been clicked, since the popup is built from
        // the intent it started for a result.
        val started = shadowOf(caller).nextStartedActivityForResult
        val fromDashboard = caller is MainActivity
        // A dashboard caller goes through pause, save and stop while the popup is up, and restart
        // then resume afterwards, as when another activity covers it; the bell screen is left
        // running.
        if (fromDashboard) dashboard.pause().saveInstanceState(Bundle()).stop()
        val popup = Robolectric.buildActivity(Activity_AlertsFilter::class.java, started.intent).setup().get()
        choose(popup)
        if (fromDashboard) dashboard.restart()
        // The result arrives after restart and before resume, the order in which Android delivers
        // results; its data Intent is empty, so only the result code carries meaning.
        shadowOf(caller).receiveResult(started.intent, shadowOf(popup).resultCode, Intent())
        if (fromDashboard) dashboard.resume()
        loaded()
    }

    private fun menuFilter(view: View, choose: (Activity_AlertsFilter) -> Unit) {
        val main = dashboard.get()
        // With a drawer screen shown, this menu item is expected to start the filter popup for a
        // result rather than the bell screen.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        filter(main, choose)
    }

    /** Taps [option] in the popup, picks [days] in the calendar screen it opens and applies them. */
    private fun calendar(popup: Activity_AlertsFilter, option: Int, days: List<Calendar>): SampleTimesSquareActivity {
        popup.findViewById<View>(option).performClick()
        val started = shadowOf(popup).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SampleTimesSquareActivity::class.java, started.intent).setup().get()
        // The customize option uses a CalendarPickerView with one selectDate per day and
        // tv_custom_apply; every other option uses the CalendarView's selectedDates and the
        // getDate button.
        if (option == R.id.tv_customize) {
            days.forEach { picker.findViewById<CalendarPickerView>(R.id.calendar_view).selectDate(it.time) }
            picker.findViewById<View>(R.id.tv_custom_apply).performClick()
        } else {
            picker.findViewById<CalendarView>(R.id.calendarView).selectedDates = days
            picker.findViewById<View>(R.id.getDate).performClick()
        }
        // A refused selection leaves the picker open, so nothing is passed back and the popup
        // stays on its options.
        if (picker.isFinishing) shadowOf(popup).receiveResult(started.intent, shadowOf(picker).resultCode, Intent())
        return picker
    }

    /**
     * Today shifted by offset days at the current time of day; a negative offset goes back,
     * rolling over month and year ends.
     */
    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }

    @Test
    fun bellGeneralAlertsLoadMore() {
        // A 40 by 40 PNG stored as alert G1's image, so the first row has a photo to show.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppHost.server.store.find("alerts", "AlertId", "G1").put("Image", AppHost.server.store.putImage("g1.png", photo.toByteArray()))
        val screen = bell()
        val lst = list(screen)
        assertEquals(15, lst.count)
        // The first row shows its alert's photo; recycled for an alert without one, it shows none.
        val row = lst.getChildAt(0)
        assertTrue(AppHost.idleUntil { later(50); row.findViewById<ImageView>(R.id.img_alert).drawable != null })
        // Binds position 1 into the first row's view, as recycling does, to check the old photo is
        // cleared.
        lst.adapter.getView(1, row, lst)
        later(1000)
        assertNull(row.findViewById<ImageView>(R.id.img_alert).drawable)
        assertTrue(shown(lst, R.id.tv_message)[0].startsWith("Loading at Whitefield warehouse from "))
        assertEquals(listOf("New Schedule", "Licence Renewal", "Weekly Score", "MESSAGE"), shown(lst, R.id.tv_highlight).take(4))
        // 15 rows on the first page plus 3 loaded more.
        assertEquals(18, toEnd(lst))
        assertEquals("MESSAGE", shown(lst, R.id.tv_highlight)[15])
    }

    @Test
    fun drawerAlertTabsAndLoadMore() {
        val v = drawer(R.id.nav_hos)
        val lst = list(v)
        AppHost.idleUntil { lst.count > 0 }
        assertEquals(15, lst.count)
        find<View>(v, R.id.txt_vehicle).performClick()
        assertEquals(View.VISIBLE, grid(v).visibility)
        assertEquals(15, grid(v).count)
        assertEquals(View.GONE, lst.visibility)
        // Taps the trip at position 1; its alert list then replaces the grid.
        grid(v).performItemClick(grid(v), 1, 1)
        AppHost.idleUntil { lst.visibility == View.VISIBLE }
        assertEquals(15, lst.count)
        assertEquals(18, toEnd(lst))
        find<View>(v, R.id.txt_general).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(lst.visibility, grid(v).visibility))
        // The general list pages on from where it was, whatever the trip's list did.
        assertEquals(18, toEnd(lst))
        assertEquals("MESSAGE", shown(lst, R.id.tv_highlight)[15])
        // Back on the screen with the vehicle tab chosen: the grid stays, and the general list,
        // reloaded meanwhile, pages from its first page.
        find<View>(v, R.id.txt_vehicle).performClick()
        // Leaving and returning to the screen; the fragment reloads meanwhile.
        dashboard.pause().resume()
        loaded()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(lst.visibility, grid(v).visibility))
        find<View>(v, R.id.txt_general).performClick()
        assertEquals(15, lst.count)
        assertEquals(18, toEnd(lst))
    }

    @Test
    fun tripGridToItsAlertsAndBack() {
        val screen = bell()
        screen.findViewById<View>(R.id.txt_vehicle).performClick()
        val grid = grid(screen)
        assertEquals(15, grid.count)
        // The first trip has not ended; in this grid its end text carries a trailing newline,
        // unlike the time sheet's.
        assertEquals("In progress\n", shown(grid, R.id.txt_alerts_endtime)[0])
        assertEquals(18, toEnd(grid))
        grid.performItemClick(grid, 1, 1)
        val lst = list(screen)
        AppHost.idleUntil { lst.visibility == View.VISIBLE && lst.count > 0 }
        assertEquals(15, lst.count)
        assertEquals(listOf("Overspeed", "Harsh Braking", "Sudden Acceleration"), shown(lst, R.id.tv_highlight).take(3))
        assertEquals(17, toEnd(lst))
        // The left arrow returns from a trip's alerts to the grid without finishing the screen.
        screen.findViewById<View>(R.id.left_linear).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(lst.visibility, grid.visibility))
        assertEquals(false, screen.isFinishing)
        // A trip of the grid's second page shows its alerts too.
        grid.performItemClick(grid, 16, 16)
        assertTrue(AppHost.idleUntil { lst.visibility == View.VISIBLE && lst.count == 1 })
    }

    @Test
    fun olderThanSixMonthsReadsTheArchive() {
        val screen = bell()
        screen.findViewById<View>(R.id.txt_vehicle).performClick()
        screen.findViewById<View>(R.id.right_linear).performClick()
        // Four days running from 222 to 219 days ago lie more than six months back, so the popup's
        // tv_old option sets the OLDERTHAN_6MONTHS preference checked next.
        filter(screen) { calendar(it, R.id.tv_old, (0..3).map { d -> day(-222 + d) }) }
        assertTrue(AppHost.context.getSharedPreferences(u.PreferenceName, 0).getBoolean(u.OLDERTHAN_6MONTHS, false))
        val grid = grid(screen)
        assertEquals(1, grid.count)
        grid.performItemClick(grid, 0, 0)
        val lst = list(screen)
        AppHost.idleUntil { lst.visibility == View.VISIBLE && lst.count > 0 }
        assertEquals(listOf("Sudden acceleration from 10 to 45 km/h", "Speed 88 km/h over the 60 km/h limit", "Harsh braking at 42 km/h"),
            shown(lst, R.id.tv_message))
    }

    @Test
    fun pagingCountersAndLoadMoreAreKeptPerList() {
        val screen = bell()
        val lst = list(screen)
        assertEquals(15, lst.count)
        screen.findViewById<View>(R.id.txt_vehicle).performClick()
        // The grid's paging runs on its own counters, so paging it first leaves the general list's
        // first page at 15.
        assertEquals(18, toEnd(grid(screen)))
        grid(screen).performItemClick(grid(screen), 1, 1)
        AppHost.idleUntil { lst.visibility == View.VISIBLE && lst.count == 15 }
        assertEquals(17, toEnd(lst))
        screen.findViewById<View>(R.id.txt_general).performClick()
        assertEquals(18, toEnd(lst))
        screen.findViewById<View>(R.id.txt_vehicle).performClick()
        // The archived trip is empty on the live host.
        grid(screen).performItemClick(grid(screen), 17, 17)
        assertTrue(AppHost.idleUntil { find<View>(screen, R.id.noTxt).visibility == View.VISIBLE })
    }

    @Test
    fun eachTabPagesWithItsOwnFilterDatesAndAgainAfterAReload() {
        val screen = bell()
        val lst = list(screen)
        val grid = grid(screen)
        // Clicks the filter button before filter(), which reads the intent that click started;
        // -16..0 covers 17 days.
        fun lastDays(days: IntRange) {
            screen.findViewById<View>(R.id.right_linear).performClick()
            filter(screen) { calendar(it, R.id.tv_last, days.map { d -> day(d) }) }
        }
        assertEquals(18, toEnd(lst))
        lastDays(-16..0)
        assertEquals(15, lst.count)
        screen.findViewById<View>(R.id.txt_vehicle).performClick()
        assertEquals(18, toEnd(grid))
        // Filtering while the vehicle tab is shown reloads the grid to its first page.
        lastDays(-20..0)
        assertEquals(15, grid.count)
        assertEquals(17, toEnd(grid))
        screen.findViewById<View>(R.id.txt_general).performClick()
        // The general list pages with the dates it was filtered with earlier, reaching 17 rows
        // instead of 18.
        assertEquals(17, toEnd(lst))
    }

    @Test
    fun scheduleIsPaged() {
        val v = drawer(R.id.nav_schedule)
        val grid = grid(v)
        AppHost.idleUntil { grid.count > 0 }
        // Header texts of the seed driver who logs in.
        assertEquals("Ravi Kumar", find<TextView>(v, R.id.txt_name).text.toString())
        assertEquals("KA-DL-0420", find<TextView>(v, R.id.txt_license).text.toString())
        assertEquals(15, grid.count)
        assertEquals(17, toEnd(grid))
        val ends = shown(grid, R.id.txt_alerts_endtime)
        // The last row, index 16, must match schedule S116's stored EndTime passed through
        // AmberUtils' getDate and convertion_date_MMM.
        assertEquals(u.convertion_date_MMM(u.getDate("UTC", AppHost.server.store.find("driverschedules", "DriverMappingId", "S116").getString("EndTime"))), ends[16])
        // Back on the screen, page 1 is shown again and paging starts over.
        dashboard.pause().resume()
        loaded()
        assertEquals(15, grid.count)
        assertEquals(17, toEnd(grid))
    }

    @Test
    fun timeSheetIsPaged() {
        val v = drawer(R.id.nav_timesheet)
        val grid = grid(v)
        AppHost.idleUntil { grid.count > 0 }
        assertEquals(15, grid.count)
        assertEquals("In progress", shown(grid, R.id.txt_alerts_endtime)[0])
        assertEquals(18, toEnd(grid))
        // Index 17 is the last row, which paging loaded.
        assertTrue(shown(grid, R.id.txt_alerts_car)[17].startsWith("Eicher Pro"))
        // Back on the screen, page 1 is shown again and paging starts over.
        dashboard.pause().resume()
        loaded()
        assertEquals(15, grid.count)
        assertEquals(18, toEnd(grid))
    }

    @Test
    fun todayWeekAndRemoveFilterReloadTheTimeSheet() {
        val v = drawer(R.id.nav_timesheet)
        val grid = grid(v)
        AppHost.idleUntil { grid.count > 0 }
        menuFilter(v) {
            // Before any filter is applied, the remove-filter option is hidden.
            assertEquals(View.GONE, it.findViewById<View>(R.id.tv_removefilter).visibility)
            it.findViewById<View>(R.id.tv_today).performClick()
        }
        assertEquals(1, grid.count)
        menuFilter(v) { it.findViewById<View>(R.id.tv_week).performClick() }
        // This week's Sunday at the current time of day, with weeks starting on Sunday.
        val sunday = Calendar.getInstance().apply { firstDayOfWeek = Calendar.SUNDAY; set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY) }
        // Whole days since that Sunday plus one; on a Wednesday, 3 days and a few ms give 3, so 4
        // rows, and on Sunday 1.
        val daysSoFar = ((System.currentTimeMillis() - sunday.timeInMillis) / 86400000).toInt() + 1
        assertEquals(daysSoFar, grid.count)
        menuFilter(v) {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.tv_removefilter).visibility)
            it.findViewById<View>(R.id.tv_removefilter).performClick()
        }
        // Removing the filter brings back the unfiltered first page.
        assertEquals(15, grid.count)
    }

    @Test
    fun calendarRangesReloadTheCallerAndOneDayIsRefused() {
        val v = drawer(R.id.nav_schedule)
        val grid = grid(v)
        AppHost.idleUntil { grid.count > 0 }
        // Two days of this month (the range picker shows one month).
        val first = if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 2) -2 else 1
        menuFilter(v) {
            // A single day makes the picker show a toast and stay open; the same popup then gets
            // two days.
            val picker = calendar(it, R.id.tv_customize, listOf(day(first)))
            assertEquals(picker.getString(R.string.str_validate_select_last_date), ShadowToast.getTextOfLatestToast())
            assertEquals(false, picker.isFinishing)
            calendar(it, R.id.tv_customize, listOf(day(first), day(first + 1)))
        }
        assertEquals(2, grid.count)
        menuFilter(v) {
            // The last-days option also refuses one day; three days then give one row each.
            val picker = calendar(it, R.id.tv_last, listOf(day(-3)))
            assertEquals(picker.getString(R.string.str_validate_select_last_date), ShadowToast.getTextOfLatestToast())
            calendar(it, R.id.tv_last, (-5..-3).map { d -> day(d) })
        }
        assertEquals(3, grid.count)
        // fresh = false switches the drawer on the same dashboard, so menuFilter's controller
        // still matches.
        val drawerAlerts = drawer(R.id.nav_hos, fresh = false)
        AppHost.idleUntil { list(drawerAlerts).count > 0 }
        menuFilter(drawerAlerts) { it.findViewById<View>(R.id.tv_today).performClick() }
        assertEquals(1, list(drawerAlerts).count)
    }

    @Test
    fun pushMessageNotifiesAndItsTapOpensTheAlerts() {
        // Logs in and opens the dashboard, then finishes it before any push arrives.
        AppHost.dashboard().get().finish()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("driver@fcm.googleapis.com").addData("title", "Harsh braking")
            .addData("message", "Tata Ace KA01 7781 braked hard").addData("Key", "ALERT").build())
        // single() requires exactly one notification to have been posted.
        val notification = shadowOf(AppHost.context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Harsh braking", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Tata Ace KA01 7781 braked hard", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("ALERT", tap.getStringExtra("KEY"))
        service.onMessageReceived(RemoteMessage.Builder("driver@fcm.googleapis.com").addData("title", "New schedule")
            .addData("message", "Loading at Whitefield warehouse").addData("Key", "SCHEDULE").build())
        // The second push adds a notification of its own rather than replacing the first, so it is
        // picked out by identity.
        val second = shadowOf(AppHost.context.getSystemService(NotificationManager::class.java)).allNotifications.single { it !== notification }
        assertEquals("SCHEDULE", shadowOf(second.contentIntent).savedIntent.getStringExtra("KEY"))
        // Joins the splash screen's thread t so the screen it starts has been recorded before it
        // is launched.
        Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get().t.join()
        AppHost.launch(AppHost.nextStarted()!!)
        var alerts: Intent? = null
        // Polls the started intents, dropping any that do not name Alert_Activity, until the one
        // the ALERT tap leads to appears.
        AppHost.idleUntil { alerts = AppHost.nextStarted(); alerts?.component?.className == Alert_Activity::class.java.name }
        val screen = AppHost.launch(alerts!!).get()
        assertTrue(AppHost.idleUntil { list(screen).count == 15 })
    }
}
