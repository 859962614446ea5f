/*
 * Robolectric tests for the driver report, the HOS summary, a day's duty logs and the duty-status
 * chart, checked against the store of AppHost's server. Screens open from dashboard tiles, or are
 * built after AppHost.logIn. Helpers then answer the date filter screen, the time pickers and the
 * add/edit dialog, and wait until no ProgressHUD is showing. Expected figures come from seeded
 * logs plus rows each test inserts, with dates built relative to today by day(). Each test starts
 * with RODS_Summary_Activity.NEED_TO_REFRESH false and with real spinner selection on; the
 * property is cleared and AppHost stopped afterwards.
 */
package com.torvenex.driver

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.torvenex.driver.dashboard.Activity_Chart
import com.torvenex.driver.dashboard.Incidence_Activity
import com.torvenex.driver.dashboard.RODS_Activity
import com.torvenex.driver.dashboard.RODS_Summary_Activity
import com.torvenex.driver.utils.ProgressHUD
import com.torvenex.driver.utils.Speedometer
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The driver report, the HOS summary, a day's duty logs, adding and editing rows, the duty-status chart. */
@RunWith(RobolectricTestRunner::class)
class HosTest {

    @Before fun host() {
        AppHost.start()
        // The flag is reset before each test, so the refused-edit test can check that it stays
        // false.
        RODS_Summary_Activity.NEED_TO_REFRESH = false
        // A spinner selection reports its selected view, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After fun clear() {
        // Clearing the property keeps the spinner setting from reaching other test classes in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection")
        AppHost.stop()
    }

    /** The date `days` from today, as the duty-log screens write it. */
    private fun day(days: Int, format: String = "dd-MM-yyyy") = SimpleDateFormat(format).format(Date(System.currentTimeMillis() + days * 86400000L))

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The dashboard tile's screen, as the dashboard starts it. */
    private fun fromTile(tile: Int): Activity {
        val main = AppHost.dashboard().get()
        main.findViewById<View>(tile).performClick()
        // The tile click only records an intent; AppHost.launch builds the screen from it.
        return AppHost.launch(AppHost.nextStarted()!!).get()
    }

    /** Picks an entry of the date filter screen that [screen] opens from its header. */
    private fun filter(screen: Activity, entry: Int) {
        screen.findViewById<View>(R.id.img_logout).performClick()
        // The filter screen is started for a result, so it is read from the request list rather
        // than nextStarted.
        val request = shadowOf(screen).nextStartedActivityForResult
        val filter = AppHost.launch(request.intent).get()
        // The entry click must set the result before receiveResult reads it, so this order
        // matters.
        filter.findViewById<View>(entry).performClick()
        // Delivers the filter's result to the screen as the answer to that same request, which
        // makes the screen reload.
        shadowOf(screen).receiveResult(request.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
    }

    /** Runs the main looper until no loading spinner shows (the screen's requests are answered). */
    private fun loaded() = AppHost.idleUntil { ShadowDialog.getShownDialogs().none { it is ProgressHUD && it.isShowing } }

    /** The HOS summary as the dashboard tile opens it, once loaded. */
    private fun summary(): RODS_Summary_Activity {
        AppHost.logIn()
        // Built directly rather than from the tile, so a test can set up the store and log in
        // first.
        val screen = Robolectric.buildActivity(RODS_Summary_Activity::class.java).setup().get()
        loaded()
        return screen
    }

    /**
     * Builds a fresh view for every adapter position, including off-screen ones. The rows reflect
     * the adapter's data, and clicks on them run the listeners that getView sets.
     */
    private fun rows(screen: Activity, list: Int) = screen.findViewById<ListView>(list).let { l -> (0 until l.adapter.count).map { l.adapter.getView(it, null, l) } }

    /** The day that the summary row of [date] opens (or today's, from the add button), once loaded. */
    private fun dayLogs(date: String? = null, summary: RODS_Summary_Activity = summary()): RODS_Activity {
        if (date == null) summary.findViewById<View>(R.id.fab).performClick()
        else rows(summary, R.id.lst_rodslist).first { text(it, R.id.tv_header_date) == date }.findViewById<View>(R.id.parent_view).performClick()
        val screen = AppHost.launch(AppHost.nextStarted()!!).get() as RODS_Activity
        loaded()
        return screen
    }

    /** Pie values of the day screen: ON DUTY, DRIVING, SLEEP, OFF DUTY. */
    private fun pie(screen: RODS_Activity): List<Float> {
        // Row 0 of the day list holds the pie chart, which is why other reads drop(1) before the
        // log rows.
        val set = rows(screen, R.id.lst_rods)[0].findViewById<PieChart>(R.id.chart1).data.getDataSetByIndex(0)
        // Values are hours to one decimal: 1 Hr 55 Mins gives 1.9 and 2 Hrs 20 Mins gives 2.3.
        return (0 until set.entryCount).map { set.getEntryForIndex(it).value }
    }

    /** Answers the time picker that is open with [hour]:[minute] and OK; returns the time it opened at. */
    private fun pickTime(screen: AppCompatActivity, hour: Int, minute: Int): Timepoint {
        val fm = screen.supportFragmentManager
        // The picker is shown as a fragment, which may attach only after the looper runs.
        AppHost.idleUntil { fm.findFragmentByTag("Timepickerdialog") != null }
        val picker = fm.findFragmentByTag("Timepickerdialog") as TimePickerDialog
        val dial = picker.dialog!!.findViewById<RadialPickerLayout>(R.id.mdtp_time_picker)
        // The time the dial opened at is read before it is changed, so tests can check the
        // suggested start.
        val opened = dial.time
        dial.setTime(Timepoint(hour, minute))
        picker.dialog!!.findViewById<View>(R.id.mdtp_ok).performClick()
        // Waiting for the dismissal lets the dialog's time callback and any toast it shows run
        // before the caller asserts.
        AppHost.idleUntil { fm.findFragmentByTag("Timepickerdialog") == null }
        return opened
    }

    /** Fills the add/edit dialog: type, start and end through the pickers, reason; then OK. */
    private fun logRow(screen: RODS_Activity, type: Int?, start: Pair<Int, Int>?, end: Pair<Int, Int>?, reason: String? = null) {
        val dialog = screen.dialog_rodslog
        // Each null argument leaves that field as it stands, so an edit can change only the end
        // time or reason.
        if (type != null) {
            dialog.findViewById<Spinner>(R.id.spn_type).setSelection(type)
            // Idling lets the selection callback run before the times are picked, so the dialog
            // checks the times against the chosen type.
            AppHost.idleUntil { true }
        }
        if (start != null) {
            dialog.findViewById<View>(R.id.tv_starttime).performClick()
            pickTime(screen, start.first, start.second)
        }
        if (end != null) {
            dialog.findViewById<View>(R.id.tv_endtime).performClick()
            pickTime(screen, end.first, end.second)
        }
        if (reason != null) dialog.findViewById<EditText>(R.id.ed_reason).setText(reason)
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        AppHost.idleUntil { true }
    }

    private fun addRow(screen: RODS_Activity, type: Int, start: Pair<Int, Int>, end: Pair<Int, Int>, reason: String? = null) {
        // The fab opens an empty dialog; spinner indexes in these tests are 0 OFF DUTY, 1 SLEEP, 2
        // DRIVING, 3 ON DUTY.
        screen.findViewById<View>(R.id.fab).performClick()
        logRow(screen, type, start, end, reason)
    }

    private fun dialogTitled(title: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.title)?.text?.toString() == title }

    @Test
    fun driverReportShowsTheTripFiguresStepsTheNeedleFiltersAndSwitchesTabs() {
        val report = fromTile(R.id.linear_report)
        // Waiting on the top speed text ensures the report request has been answered before the
        // other figures are read.
        assertTrue(AppHost.idleUntil { text(report, R.id.txt_topspeed) == "72 Kmph" })
        assertEquals("35.6 Kms", text(report, R.id.txt_distance))
        assertEquals("03 Hrs 19 Mins", text(report, R.id.txt_total_time))
        assertEquals("45 Mins", text(report, R.id.txt_ideltime))
        assertEquals(listOf("3", "4", "2"), listOf(R.id.txt_hardbrake, R.id.txt_overspeed, R.id.txt_suddenaccel).map { text(report, it) })
        val needle = report.findViewById<Speedometer>(R.id.Speedometer)
        // Four seconds of looper time let the needle step up to the top speed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(72f, needle.currentSpeed)
        // For a top speed of 72 the dial tops out at 100.
        assertEquals(100f, needle.maxSpeed)

        filter(report, R.id.tv_today)
        assertTrue(AppHost.idleUntil { text(report, R.id.txt_topspeed) == "58 Kmph" })
        assertEquals("9.2 Kms", text(report, R.id.txt_distance))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(58f, needle.currentSpeed)

        val tabs = listOf(R.id.txt_overall to R.id.line_overall, R.id.txt_weekly to R.id.line_weekly, R.id.txt_daily to R.id.line_daily)
        // Taps daily, then weekly, then overall; each time only the tapped tab's underline is
        // visible and the other two are GONE.
        for ((tab, line) in tabs.reversed()) {
            report.findViewById<View>(tab).performClick()
            assertEquals(tabs.map { if (it.second == line) View.VISIBLE else View.GONE }, tabs.map { report.findViewById<View>(it.second).visibility })
        }
    }

    @Test
    fun driverReportWithoutTripsShowsTheNoReportsDialog() {
        // delete removes one matching row per call and returns false when none is left, so the
        // loop clears all of D1's trips.
        while (AppHost.server.store.delete("trips", "DriverId", "D1")) Unit
        AppHost.logIn()
        val report = Robolectric.buildActivity(Incidence_Activity::class.java).setup().get()
        assertTrue(AppHost.idleUntil { dialogTitled("Reports Alert") != null })
        val dialog = dialogTitled("Reports Alert")!!
        assertEquals("There is no reports for you", dialog.findViewById<TextView>(R.id.ed_content).text.toString())
        assertEquals("0 Kmph", text(report, R.id.txt_topspeed))
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        // The dialog's cancel button closes the report screen as well.
        assertTrue(report.isFinishing)
    }

    @Test
    fun aTopSpeedOf200UsesThe200Dial() {
        AppHost.server.store.find("trips", "Id", "T2").put("TopSpeed", "200")
        AppHost.logIn()
        val report = Robolectric.buildActivity(Incidence_Activity::class.java).setup().get()
        assertTrue(AppHost.idleUntil { text(report, R.id.txt_topspeed) == "200 Kmph" })
        // Ten seconds give the needle time to climb all the way to 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("200", text(report, R.id.txt_speed_maxValue))
        assertEquals(200f, report.findViewById<Speedometer>(R.id.Speedometer).maxSpeed)
        assertEquals(200f, report.findViewById<Speedometer>(R.id.Speedometer).currentSpeed)
    }

    @Test
    fun withoutAStoredPhotoTheReportShowsTheServersAndStepsTheNeedle() {
        AppHost.logIn()
        // With no stored photo the report uses the server's, which the last wait expects to load.
        AppHost.context.getSharedPreferences("AmberDriverPreferences", 0).edit().putString("Img_Driver", "").commit()
        val report = Robolectric.buildActivity(Incidence_Activity::class.java).setup().get()
        assertTrue(AppHost.idleUntil { text(report, R.id.txt_topspeed) == "72 Kmph" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(72f, report.findViewById<Speedometer>(R.id.Speedometer).currentSpeed)
        // Each poll moves the clock 50 ms so the asynchronous image load can finish.
        assertTrue(AppHost.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); report.findViewById<ImageView>(R.id.img_driver).drawable != null })
    }

    @Test
    fun hosSummaryChartsTheDaysFiltersOpensADayAndAddsToday() {
        // Today's only log: DRIVING 00:00–02:15, that is 2.25 hours.
        AppHost.server.store.insert("rodslogs", JSONObject().put("RodsLogId", "R9").put("DriverId", "D1").put("Type", "DRIVING")
            .put("StartTime", day(0, "yyyy-MM-dd") + " 00:00:00").put("EndTime", day(0, "yyyy-MM-dd") + " 02:15:00")
            .put("AmberAuthToken", "AT-7781").put("DriverMappingId", "M100").put("Remarks", ""))
        val summary = fromTile(R.id.linear_hos)
        assertTrue(AppHost.idleUntil { summary.findViewById<View>(R.id.lst_rodslist).visibility == View.VISIBLE })
        var rows = rows(summary, R.id.lst_rodslist)
        // The first row has an empty date because it holds the chart; days without logs get no
        // row.
        assertEquals(listOf("", day(0), day(-1), day(-3)), rows.map { text(it, R.id.tv_header_date) })
        val yesterday = rows[2]
        // Yesterday's totals; the pie test shows the same figures in hours: 1.9, 1.5, 6, 2.3.
        assertEquals(listOf("1 Hr 55 Mins", "2 Hrs 20 Mins", "6 Hrs", "1 Hr 30 Mins"),
            listOf(R.id.tv_onduty, R.id.tv_offduty, R.id.tv_sleeper, R.id.tv_driving).map { text(yesterday, it) })
        val chart = rows[0].findViewById<BarChart>(R.id.bar_chart1).data
        val driving = chart.getDataSetByIndex(3)
        // Dataset 3 is driving hours per day, newest first: 2.25 today, 1.5 yesterday, 1.25 three
        // days back.
        assertEquals(listOf(2.25f, 1.5f, 1.25f), (0 until driving.entryCount).map { driving.getEntryForIndex(it).y })
        assertEquals(listOf(day(0), day(-1), day(-3)), RODS_Summary_Activity.mDateLabels)

        yesterday.findViewById<View>(R.id.parent_view).performClick()
        val open = AppHost.nextStarted()!!
        assertEquals(RODS_Activity::class.java.name, open.component!!.className)
        assertEquals(day(-1), open.getStringExtra("DATE"))

        filter(summary, R.id.tv_today)
        // With the today filter, only the chart row and today's row remain.
        assertTrue(AppHost.idleUntil { summary.findViewById<ListView>(R.id.lst_rodslist).adapter.count == 2 })
        rows = rows(summary, R.id.lst_rodslist)
        assertEquals(day(0), text(rows[1], R.id.tv_header_date))
        assertEquals("2 Hrs 15 Mins", text(rows[1], R.id.tv_driving))
        assertEquals(listOf(day(0)), RODS_Summary_Activity.mDateLabels)

        summary.findViewById<View>(R.id.fab).performClick()
        // The fab opens the day screen for today.
        assertEquals(day(0), AppHost.nextStarted()!!.getStringExtra("DATE"))
    }

    @Test
    fun theSummaryPagesOnAndJoinsADaySplitAcrossTwoPages() {
        // Days -4 to -17 with the four statuses each: 63 summary records with the seed's, so the 50-record first page
        // ends inside day -14 and the second page brings its ON DUTY and the days after it.
        for (d in 4..17) for ((i, log) in listOf("OFF DUTY" to "00:00-06:00", "SLEEP" to "06:00-08:00", "DRIVING" to "08:00-10:15", "ON DUTY" to "10:30-12:00").withIndex())
            // Each day gets OFF DUTY 6 h, SLEEP 2 h, DRIVING 2.25 h and ON DUTY 1.5 h.
            // substring(0, 5) and substring(6) split "00:00-06:00" into "00:00" and "06:00".
            AppHost.server.store.insert("rodslogs", JSONObject().put("RodsLogId", "P$d-$i").put("DriverId", "D1").put("Type", log.first)
                .put("StartTime", day(-d, "yyyy-MM-dd") + " " + log.second.substring(0, 5) + ":00").put("EndTime", day(-d, "yyyy-MM-dd") + " " + log.second.substring(6) + ":00")
                .put("AmberAuthToken", "").put("DriverMappingId", "").put("Remarks", ""))
        val summary = summary()
        val list = summary.findViewById<ListView>(R.id.lst_rodslist)
        // The chart row plus the days on the first page.
        assertEquals(14, list.adapter.count)
        for (i in 0 until 5) {
            // Each pass scrolls to the end, gives the scroll two seconds of clock, and waits for
            // any page request it triggered.
            list.smoothScrollToPosition(list.adapter.count - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            loaded()
        }
        val rows = rows(summary, R.id.lst_rodslist)
        // Row 13 is day -14, the day split across pages.
        assertEquals(listOf("", day(-1), day(-3)) + (4..17).map { day(-it) }, rows.map { text(it, R.id.tv_header_date) })
        assertEquals(listOf("1 Hr 30 Mins", "6 Hrs", "2 Hrs", "2 Hrs 15 Mins"),
            listOf(R.id.tv_onduty, R.id.tv_offduty, R.id.tv_sleeper, R.id.tv_driving).map { text(rows[13], it) })
        // The chart labels hold only the first ten dates, -1, -3 and -4 to -11, even after the
        // later pages arrive.
        assertEquals(listOf(day(-1), day(-3)) + (4..11).map { day(-it) }, RODS_Summary_Activity.mDateLabels)
    }

    @Test
    fun dayLogsShowThePieAndRowsAndAnotherDayCanBePicked() {
        val screen = dayLogs(day(-1))
        val rows = rows(screen, R.id.lst_rods).drop(1)
        // Yesterday's rows, after the pie row, in the order the screen lists them.
        assertEquals(listOf("SLEEP", "ON DUTY", "DRIVING", "OFF DUTY"), rows.map { text(it, R.id.tv_type) })
        // The ON DUTY row runs 06:05 to 08:00, which is 1 Hr 55 Mins.
        assertEquals(listOf("06:05:00", "08:00:00", "1 Hr 55 Mins", day(-1)),
            listOf(R.id.tv_starttime, R.id.tv_endtime, R.id.tv_totaltime, R.id.tv_date).map { text(rows[1], it) })
        assertEquals("Loading at the depot", text(rows[1], R.id.tv_resn))
        assertEquals(listOf(1.9f, 1.5f, 6f, 2.3f), pie(screen))

        // On the day screen the header icon opens a date picker rather than the filter screen.
        screen.findViewById<View>(R.id.img_logout).performClick()
        AppHost.idleUntil { screen.supportFragmentManager.findFragmentByTag("Datepickerdialog") != null }
        val picker = screen.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        val other = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -3) }
        picker.onDayOfMonthSelected(other.get(Calendar.YEAR), other.get(Calendar.MONTH), other.get(Calendar.DAY_OF_MONTH))
        picker.dialog!!.findViewById<View>(R.id.mdtp_ok).performClick()
        loaded()
        assertTrue(AppHost.idleUntil { rows(screen, R.id.lst_rods).drop(1).map { text(it, R.id.tv_type) } == listOf("OFF DUTY", "DRIVING", "ON DUTY") })
        // Three days back: ON DUTY 0.65 h, DRIVING 1.25 h, no SLEEP, OFF DUTY 10.5 h.
        assertEquals(listOf(0.65f, 1.25f, 0f, 10.5f), pie(screen))

        // A day that fails to load (the key was revoked) still shows the rows added to it.
        AppHost.context.getSharedPreferences("AmberDriverPreferences", 0).edit().putString("Id_of_atkn", "revoked").commit()
        // onDateSet is called directly to reload the same day under the changed key.
        screen.onDateSet(picker, other.get(Calendar.YEAR), other.get(Calendar.MONTH), other.get(Calendar.DAY_OF_MONTH))
        loaded()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.noTxt).visibility)
        addRow(screen, 3, 6 to 0, 7 to 0)
        // The new row is listed even though the day's load failed.
        assertEquals(listOf("ON DUTY"), rows(screen, R.id.lst_rods).drop(1).map { text(it, R.id.tv_type) })
    }

    @Test
    fun rowsAddedToAnEmptyDayIncludingADrivingRowWithItsVehicleAreSaved() {
        val screen = dayLogs()
        // An empty day lists only the pie row.
        assertEquals(1, screen.findViewById<ListView>(R.id.lst_rods).adapter.count)
        addRow(screen, 0, 6 to 0, 8 to 15, "Rest")
        screen.findViewById<View>(R.id.fab).performClick()
        screen.dialog_rodslog.findViewById<Spinner>(R.id.spn_type).setSelection(2)
        AppHost.idleUntil { true }
        screen.dialog_rodslog.findViewById<View>(R.id.tv_starttime).performClick()
        // After a row ending 8:15, the start picker opens at 8:20.
        assertEquals(Timepoint(8, 20), pickTime(screen, 8, 30))
        logRow(screen, null, null, 10 to 0, "")
        // Finishing a DRIVING row opens a vehicle list dialog before the row is added.
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_alert) != null })
        val cars = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_alert)
        AppHost.idleUntil { cars.adapter.count > 0 }
        assertEquals("Tata Ace KA01 7781", text(cars.adapter.getView(0, null, cars), R.id.carnameTxt))
        cars.performItemClick(cars.adapter.getView(0, null, cars), 0, 0)
        val rows = rows(screen, R.id.lst_rods).drop(1)
        assertEquals(listOf("OFF DUTY", "DRIVING"), rows.map { text(it, R.id.tv_type) })
        assertEquals("1 Hr 30 Mins", text(rows[1], R.id.tv_totaltime))
        // ON DUTY 0, DRIVING 1.5 h, SLEEP 0, OFF DUTY 2.25 h, from the two added rows.
        assertEquals(listOf(0f, 1.5f, 0f, 2.25f), pie(screen))

        // btn_add sends the unsaved rows and finishes the screen with RESULT_OK.
        screen.findViewById<View>(R.id.btn_add).performClick()
        assertTrue(AppHost.idleUntil { screen.isFinishing })
        assertEquals("Your Logs Added Successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val today = day(0, "yyyy-MM-dd")
        val saved = AppHost.server.store.rows("rodslogs").filter { it.getString("StartTime").startsWith(today) }
        assertEquals(listOf("OFF DUTY|$today 06:00:00|$today 08:15:00||Rest", "DRIVING|$today 08:30:00|$today 10:00:00|AT-7781 M100|"),
            saved.map { "${it["Type"]}|${it["StartTime"]}|${it["EndTime"]}|${(it["AmberAuthToken"].toString() + " " + it["DriverMappingId"]).trim()}|${it["Remarks"]}" })
    }

    @Test
    fun overlappingOrReversedTimesAreRefused() {
        val screen = dayLogs()
        addRow(screen, 3, 10 to 0, 11 to 0)
        screen.findViewById<View>(R.id.fab).performClick()
        val start = screen.dialog_rodslog.findViewById<TextView>(R.id.tv_starttime)
        start.performClick()
        // 10:30 falls inside 10:00–11:00, so picking it is refused at once.
        pickTime(screen, 10, 30)
        assertEquals("Time already exist in  previous log records", ShadowToast.getTextOfLatestToast())
        // The start keeps its previous value instead of taking 10:30.
        assertEquals("10:00:00", start.text.toString())

        // SLEEP with the end before the start is refused when OK is pressed.
        logRow(screen, 1, 13 to 0, 12 to 30)
        assertEquals("Start Time should be before the End time", ShadowToast.getTextOfLatestToast())
        logRow(screen, 1, 9 to 0, 12 to 0)
        assertEquals("09:00:00", start.text.toString())
        // 09:00–12:00 contains 10:00–11:00, so OK is refused. This toast has a single space,
        // unlike the one from the start picker.
        assertEquals("Time already exist in previous log records", ShadowToast.getTextOfLatestToast())
        // rodslist counts the pie row too: 1 when the day is empty, 2 with the one 10:00–11:00
        // row.
        assertEquals(2, screen.rodslist.size)
        // The dialog stays open after a refusal, so the entry can be corrected.
        assertTrue(screen.dialog_rodslog.isShowing)
    }

    @Test
    fun aDrivingRowWithoutAnAssignedVehicleIsRefused() {
        // This account has no vehicle assigned at 9:00, so a DRIVING row cannot be completed.
        AppHost.logIn(login = "meera", password = "van456")
        val summary = Robolectric.buildActivity(RODS_Summary_Activity::class.java).setup().get()
        summary.findViewById<View>(R.id.fab).performClick()
        val screen = AppHost.launch(AppHost.nextStarted()!!).get() as RODS_Activity
        loaded()
        addRow(screen, 2, 9 to 0, 10 to 0)
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "There is no vehicle assigned that time" })
        assertEquals(1, screen.rodslist.size)
    }

    private fun back(screen: Activity) {
        // Sends a key down and then a key up, as a device delivers the back key.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun leavingWithUnsavedRowsWarnsFirst() {
        val summary = summary()
        var screen = dayLogs(summary = summary)
        addRow(screen, 3, 6 to 0, 7 to 0)
        back(screen)
        // btn_submit closes the warning and keeps the screen open.
        dialogTitled("Time Sheet Alert")!!.findViewById<View>(R.id.btn_submit).performClick()
        assertFalse(screen.isFinishing)
        back(screen)
        val warning = dialogTitled("Time Sheet Alert")!!
        // On the warning, the cancel button is labelled EXIT and leaves without saving.
        assertEquals("EXIT", warning.findViewById<TextView>(R.id.btn_cancel).text.toString())
        warning.findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(screen.isFinishing)
        // Nothing for today reached the store, so the unsaved row was dropped.
        assertTrue(AppHost.server.store.rows("rodslogs").none { it.getString("StartTime").startsWith(day(0, "yyyy-MM-dd")) })

        screen = dayLogs(day(-1), summary)
        addRow(screen, 3, 13 to 0, 14 to 0)
        back(screen)
        dialogTitled("Time Sheet Alert")!!.findViewById<View>(R.id.btn_submit).performClick()
        // Row 5 is the added row: the pie row and yesterday's four saved rows come first.
        rows(screen, R.id.lst_rods)[5].findViewById<View>(R.id.img_del).performClick()
        back(screen)
        // With no unsaved rows left, back leaves without a warning.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aSavedRowIsEditedAndAnUnsavedRowDeleted() {
        val screen = dayLogs(day(-1))
        // Row 4 is the saved OFF DUTY row R4, 09:40–12:00 "Lunch".
        rows(screen, R.id.lst_rods)[4].findViewById<View>(R.id.img_edit).performClick()
        AppHost.idleUntil { true }
        val dialog = screen.dialog_rodslog
        assertEquals(listOf("09:40:00", "12:00:00", "Lunch", "OFF DUTY"),
            listOf(R.id.tv_starttime, R.id.tv_endtime, R.id.ed_reason, R.id.select_txt).map { dialog.findViewById<TextView>(it).text.toString() })
        logRow(screen, null, null, 11 to 0, "Short lunch")
        // An edit to a saved row goes to the server at once.
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Your Log Updated Successfully" })
        val r4 = AppHost.server.store.find("rodslogs", "RodsLogId", "R4")
        assertEquals(day(-1, "yyyy-MM-dd") + " 11:00:00", r4.getString("EndTime"))
        assertEquals("Short lunch", r4.getString("Remarks"))
        // OFF DUTY drops from 2.3 to 1.3 hours after the edit.
        assertEquals(listOf(1.9f, 1.5f, 6f, 1.3f), pie(screen))

        addRow(screen, 1, 13 to 0, 14 to 0)
        // The added 13:00–14:00 SLEEP row raises SLEEP from 6 to 7 hours.
        assertEquals(listOf(1.9f, 1.5f, 7f, 1.3f), pie(screen))
        val added = rows(screen, R.id.lst_rods)[5]
        // An unsaved row has its edit controls hidden but still takes up their space.
        assertEquals(View.INVISIBLE, added.findViewById<View>(R.id.linear_edit).visibility)
        added.findViewById<View>(R.id.img_del).performClick()
        assertEquals(5, screen.findViewById<ListView>(R.id.lst_rods).adapter.count)
        assertEquals(listOf(1.9f, 1.5f, 6f, 1.3f), pie(screen))
        // The store still holds 8 rows, so the deleted unsaved row never reached the server.
        assertEquals(8, AppHost.server.store.rows("rodslogs").size)
    }

    @Test
    fun anEditTheServerRefusesIsNotReportedAsSaved() {
        val screen = dayLogs(day(-1))
        // Meanwhile a log of 12:30 to 13:00 is saved from elsewhere, so the server refuses R4 ending at 13:00.
        AppHost.server.store.insert("rodslogs", JSONObject().put("RodsLogId", "R9").put("DriverId", "D1").put("Type", "ON DUTY")
            .put("StartTime", day(-1, "yyyy-MM-dd") + " 12:30:00").put("EndTime", day(-1, "yyyy-MM-dd") + " 13:00:00")
            .put("AmberAuthToken", "").put("DriverMappingId", "").put("Remarks", ""))
        rows(screen, R.id.lst_rods)[4].findViewById<View>(R.id.img_edit).performClick()
        AppHost.idleUntil { true }
        logRow(screen, null, null, 13 to 0)
        loaded()
        assertTrue(ShadowToast.getTextOfLatestToast() != "Your Log Updated Successfully")
        // A refused edit does not set the summary's refresh flag.
        assertFalse(RODS_Summary_Activity.NEED_TO_REFRESH)
        // R4 keeps its 12:00 end on the server.
        assertEquals(day(-1, "yyyy-MM-dd") + " 12:00:00", AppHost.server.store.find("rodslogs", "RodsLogId", "R4").getString("EndTime"))
    }

    @Test
    fun theChartPlotsTheDaysRowsByDutyStatus() {
        val screen = dayLogs(day(-1))
        addRow(screen, 3, 14 to 0, 15 to 30)
        // The added row is deleted again, so the chart must show yesterday's saved rows only.
        rows(screen, R.id.lst_rods)[5].findViewById<View>(R.id.img_del).performClick()
        screen.findViewById<View>(R.id.img_notification).performClick()
        val intent = AppHost.nextStarted()!!
        assertEquals(Activity_Chart::class.java.name, intent.component!!.className)
        val chart = AppHost.launch(intent).get().findViewById<LineChart>(R.id.lineChart)
        val set = chart.data.getDataSetByIndex(0)
        // Each row adds a point at its start hour and one at its end hour, with y the status
        // level. For example, SLEEP 0–6 gives (0, 2) and (6, 2); the deleted 14:00–15:30 row adds
        // none.
        assertEquals(listOf(0f to 2f, 6f to 2f, 6.1f to 4f, 8f to 4f, 8.1f to 3f, 9.6f to 3f, 9.65f to 1f, 12f to 1f),
            (0 until set.entryCount).map { set.getEntryForIndex(it).let { e -> e.x to e.y } })
        // Axis levels 1 to 4 are labelled Off Duty, Sleep, Driving, On Duty.
        assertEquals(listOf("Off Duty", "Sleep", "Driving", "On Duty"), (1..4).map { chart.axisLeft.valueFormatter.getFormattedValue(it.toFloat()) })
    }
}
