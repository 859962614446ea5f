/*
 * Robolectric tests that drive the fuel screens through their real views and check them against
 * rows in the store of AppHost's server. The flow goes from the dashboard's fuel tile to the
 * scheduled-trips list, then to a trip's fuel log grouped by month, and on to deleting a log, the
 * limited-fleet permission dialog, adding an expense with a camera or gallery receipt passed
 * through CropImage, and viewing a saved expense. Each test first edits store rows, then opens
 * screens with the helper chain carList → fuelLog → expand → row, or addScreen → crop. Expected
 * values come from the same rows, formatted as the app formats them. AppHost is started before
 * each test and stopped after it, and the default time zone is restored because one test changes
 * it.
 */
package com.torvenex.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.torvenex.driver.carinfo.Activity_AddExpense
import com.torvenex.driver.carinfo.Activity_ViewExpense
import com.torvenex.driver.carinfo.CropImage
import com.torvenex.driver.carinfo.FullImageActivity
import com.torvenex.driver.dashboard.CarList_Activity
import com.torvenex.driver.dashboard.FuelLog_Activity
import com.torvenex.stub.Store
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)

class FuelTest {

    /**
     * A getter rather than a stored value, so every use reads the store of whatever server
     * AppHost.start set up for the running test.
     */
    private val store get() = AppHost.server.store

    /**
     * Captured when the instance is built, before any test body runs, so clear can put back the
     * zone that the gallery test replaces; otherwise shown and month would format in that zone for
     * later tests.
     */
    private val zone = TimeZone.getDefault()

    @Before fun host() = AppHost.start()
    /**
     * The zone is restored before AppHost stops, so teardown does not depend on whether stop
     * succeeds.
     */
    @After fun clear() {
        TimeZone.setDefault(zone)
        AppHost.stop()
    }

    /** The scheduled-trips screen as the dashboard's fuel tile opens it, once its first page is shown. */
    private fun carList(): Pair<CarList_Activity, ListView> {
        AppHost.dashboard().get().findViewById<View>(R.id.linear_fuel).performClick()
        // The tile's click only records a start intent, so the activity is built from it here; !!
        // fails the test at once if the click started nothing.
        val cars = AppHost.launch(AppHost.nextStarted()!!).get() as CarList_Activity
        val list = cars.findViewById<ListView>(R.id.lst_trips)
        // assertTrue turns an idleUntil that gives up into a test failure, so no later step runs
        // against an empty list.
        assertTrue(AppHost.idleUntil { (list.adapter?.count ?: 0) > 0 })
        return cars to list
    }

    /** Waits as the device would: the clock moves on, so Picasso's batched results and animations arrive. */
    private fun waitFor(done: () -> Boolean) = AppHost.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /** Taps the trip row of a schedule and opens the fuel log it starts, once its months are shown. */
    private fun fuelLog(schedule: String = "S1"): Pair<FuelLog_Activity, ExpandableListView> {
        val (_, list) = carList()
        // Both values are read from the store, so a test that edits S1 or S2 first still finds the
        // matching row.
        val token = store.find("fuelschedules", "Id", schedule).getString("AmberAuthToken")
        val start = store.find("fuelschedules", "Id", schedule).getString("StartTime")
        val position = (0 until list.adapter.count).first {
            @Suppress("UNCHECKED_CAST") val row = list.adapter.getItem(it) as Map<String, String>
            // Only the date part before the comma is compared. For example, StartTime "2020-01-01
            // 06:00:00" in UTC+8 is shown as "Jan 1 2020, 02:00 PM", so the row must start with
            // "Jan 1 2020"; first throws if no row matches.
            row["AmberAuthToken"] == token && row["StartTime"]!!.startsWith(shown(start).substringBefore(","))
        }
        // The ListView keeps views only for visible rows, so the row is scrolled in and laid out
        // before getChildAt, and its adapter position is offset by firstVisiblePosition.
        list.setSelection(position)
        AppHost.idleUntil { true }
        list.getChildAt(position - list.firstVisiblePosition).findViewById<View>(R.id.layout_mileage).performClick()
        val log = AppHost.launch(AppHost.nextStarted()!!).get() as FuelLog_Activity
        val months = log.findViewById<ExpandableListView>(R.id.explist)
        // A log with no months shows noTxt instead, so either outcome ends the wait and fuelLog
        // also works for an empty log.
        AppHost.idleUntil { (months.expandableListAdapter?.groupCount ?: 0) > 0 || log.findViewById<View>(R.id.noTxt).visibility == View.VISIBLE }
        return log to months
    }

    /** A store date as the app shows it ("MMM d yyyy, hh:mm aa" in the device zone). */
    private fun shown(date: String): String {
        // Store dates are UTC; formatting with the default zone reproduces what the device shows.
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)
        return SimpleDateFormat("MMM d yyyy, hh:mm aa").format(utc)
    }

    /**
     * Gives the MonthName key of the group a log falls in. The month comes from the device zone,
     * so "2020-01-31 20:00:00" UTC reads "February 2020" at UTC+8.
     */
    private fun month(date: String): String {
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)
        return SimpleDateFormat("MMMM yyyy").format(utc)
    }

    /** A finger drag up the list until its last row shows, as a user scrolls to its end. */
    private fun dragUp(list: AbsListView) {
        val x = list.width / 2f
        val t = SystemClock.uptimeMillis()
        // Starts 5 px above the bottom edge so the ACTION_DOWN lands inside the list.
        var y = list.height - 5f
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        var i = 0
        // Each move goes 30 px up and 16 ms later in event time, so the list sees a real drag. The
        // 400-move cap ends the loop when the list cannot scroll any further.
        while (list.lastVisiblePosition < list.adapter.count - 1 && i < 400) {
            y -= 30f
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + ++i * 16L, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        // The ACTION_UP is timed 20 ms after the last move, ending the gesture at the last
        // position.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L + 20, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Taps a month header, returns its group position. */
    private fun expand(months: ExpandableListView, name: String): Int {
        val adapter = months.expandableListAdapter
        @Suppress("UNCHECKED_CAST")
        val group = (0 until adapter.groupCount).first { (adapter.getGroup(it) as Map<String, String>)["MonthName"] == name }
        // Group indexes count headers only, while flat positions also count the children of
        // expanded groups, so the group index is converted before scrolling.
        val flat = months.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
        months.setSelection(flat)
        AppHost.idleUntil { true }
        // performItemClick on a header goes through the list's group-click handling, just as a
        // finger tap does.
        months.performItemClick(months.getChildAt(flat - months.firstVisiblePosition), flat, adapter.getGroupId(group))
        AppHost.idleUntil { true }
        return group
    }

    /** The row of a log in an expanded month. */
    private fun row(months: ExpandableListView, group: Int, logId: String): Pair<View, Int> {
        val adapter = months.expandableListAdapter
        @Suppress("UNCHECKED_CAST")
        val child = (0 until adapter.getChildrenCount(group)).first { (adapter.getChild(group, it) as Map<String, String>)["Id"] == logId }
        // A packed child position names both the group and the child; the flat result is what the
        // visible-child arithmetic below needs.
        val flat = months.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        months.setSelection(flat)
        AppHost.idleUntil { true }
        // The flat position is returned as well, because the delete test passes it to
        // performItemClick.
        return months.getChildAt(flat - months.firstVisiblePosition) to flat
    }

    @Test
    fun scheduledTripsLoadMoreAndARowOpensItsFuelLog() {
        // Seventeen copies of S2 are added. Each one goes through toString into a new JSONObject,
        // so S2 itself is not changed; they get Ids X1..X17 and one day each, Jan 11 to Jan 27
        // 2020.
        for (i in 1..17) {
            store.insert("fuelschedules", JSONObject(store.find("fuelschedules", "Id", "S2").toString()).put("Id", "X$i")
                .put("StartTime", "2020-01-${10 + i} 08:00:00").put("EndTime", "2020-01-${10 + i} 18:00:00"))
        }
        // D1's schedules, newest first, is the order and size the list should reach once every
        // page is loaded.
        val mine = store.rows("fuelschedules").filter { it.getString("DriverId") == "D1" }.sortedByDescending { it.getString("StartTime") }
        val (cars, list) = carList()
        // With more schedules than that, the first page holds 15 rows.
        assertEquals(15, list.adapter.count)
        val first = list.getChildAt(0)
        assertEquals("Tata Ace KA01 7781", first.findViewById<TextView>(R.id.txt_alerts_title).text.toString())
        assertEquals("Anita Rao", first.findViewById<TextView>(R.id.txt_alerts_car).text.toString())
        assertEquals("In progress", first.findViewById<TextView>(R.id.txt_alerts_endtime).text.toString())
        assertEquals(shown(mine[0].getString("StartTime")).replace(",", "\n"), first.findViewById<TextView>(R.id.txt_alerts_time).text.toString())
        // A failed page (the server errs on it) adds nothing, and the next scroll asks for it again.
        val by = store.find("fuelschedules", "Id", "X1").remove("Scheduledby")
        dragUp(list)
        // The three-second limit makes idleUntil return false when nothing arrives; assertFalse
        // checks that the count stayed at 15.
        assertFalse(AppHost.idleUntil(3000) { list.adapter.count > 15 })
        store.find("fuelschedules", "Id", "X1").put("Scheduledby", by)
        // Scrolling back to the top lets the next drag reach the end again, which is what asks for
        // the failed page once more.
        list.setSelection(0)
        AppHost.idleUntil { true }
        dragUp(list)
        assertTrue(AppHost.idleUntil { list.adapter.count == mine.size })
        list.setSelection(0)
        AppHost.idleUntil { true }
        // After setSelection(0) the first child is the newest schedule, so its token and "In
        // progress" end are what the started intent must carry.
        list.getChildAt(0).findViewById<View>(R.id.layout_mileage).performClick()
        val open = AppHost.nextStarted()!!
        assertEquals(FuelLog_Activity::class.java.name, open.component!!.className)
        assertEquals("AT-7781", open.getStringExtra("Token"))
        assertEquals("In progress", open.getStringExtra("EndDate"))
        assertTrue(cars.findViewById<View>(R.id.noTxt).visibility != View.VISIBLE)
    }

    @Test
    fun fuelLogByMonthLoadsMoreExpandsAndPreviewsAReceipt() {
        // The start is moved early enough that every inserted month is later than it.
        store.find("fuelschedules", "Id", "S1").put("StartTime", "2020-01-01 06:00:00")
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        for (k in 2..19) {
            // Day 15 at 12:00 UTC stays on the 15th in any zone, since offsets stay within ±14
            // hours, so each log's month name does not depend on the zone. The eighteen logs cover
            // 2 to 19 months back.
            val at = (c.clone() as Calendar).apply { add(Calendar.MONTH, -k); set(Calendar.DAY_OF_MONTH, 15) }
            store.insert("fuellogs", JSONObject().put("Id", "M$k").put("DriverId", "D1").put("Vin", "VIN-7781")
                .put("Date", Store.format(at).substring(0, 10) + " 12:00:00").put("Amount", "100").put("Quantity", "1")
                .put("OdometerMileage", "1000").put("Image", ""))
        }
        val logs = store.rows("fuellogs").filter { it.getString("DriverId") == "D1" && it.getString("Vin") == "VIN-7781" }
        // Distinct month names of the driver's logs for this vehicle, newest first: the group
        // count expected after all pages arrive.
        val names = logs.sortedByDescending { it.getString("Date") }.map { month(it.getString("Date")) }.distinct()
        val (log, months) = fuelLog()
        // The first page shows 15 months, fewer than names holds, so dragUp must trigger the next
        // page.
        assertEquals(15, months.expandableListAdapter.groupCount)
        dragUp(months)
        assertTrue(AppHost.idleUntil { months.expandableListAdapter.groupCount == names.size })
        // Scrolling to the top lets expand position its header from a known start.
        months.setSelection(0)
        val fl2 = store.find("fuellogs", "Id", "FL2")
        val group = expand(months, month(fl2.getString("Date")))
        assertTrue(months.isGroupExpanded(group))
        val monthLogs = logs.filter { month(it.getString("Date")) == month(fl2.getString("Date")) }
        // The expanded month must hold every store log dated in that month, not just the first
        // one.
        assertEquals(monthLogs.size, months.expandableListAdapter.getChildrenCount(group))
        val (view, _) = row(months, group, "FL2")
        assertEquals(shown(fl2.getString("Date")), view.findViewById<TextView>(R.id.lblListItem).text.toString())
        // The list shows the amount with a thousands separator.
        assertEquals("₹ 2,200", view.findViewById<TextView>(R.id.lblListItemAmount).text.toString())
        view.findViewById<View>(R.id.img_crop).performClick()
        // The preview dialog's content view is a single ImageView, taken as the first child of
        // android.R.id.content.
        val preview = ShadowDialog.getLatestDialog().window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        // waitFor is used because the image loads asynchronously and needs the clock to move.
        assertTrue(waitFor { preview.drawable != null })
        assertTrue(fl2.getString("Image").startsWith(AppHost.server.base + "images/"))
        assertTrue(log.findViewById<View>(R.id.noTxt).visibility != View.VISIBLE)

        // The receipt's row, recycled for a log without a receipt, shows no picture and a tap on it previews nothing.
        val picture = view.findViewById<ImageView>(R.id.img_crop)
        assertTrue(waitFor { picture.drawable != null })
        val a = months.expandableListAdapter
        // Finds the first log with an empty Image; all the inserted logs have one, so one is
        // always found.
        val (g, child) = (0 until a.groupCount).flatMap { g -> (0 until a.getChildrenCount(g)).map { g to it } }.first { (g, k) -> (a.getChild(g, k) as Map<*, *>)["Image"] == "" }
        // Passing FL2's view as convertView makes the adapter reuse it, as a list does while
        // scrolling.
        a.getChildView(g, child, false, view, months)
        assertNull(picture.drawable)
        picture.performClick()
        // The latest dialog still holds the same preview, so the tap opened no new dialog.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) === preview)
    }

    @Test
    fun deleteALogRemovesItsRowAndTheServerForgetsIt() {
        val (log, months) = fuelLog()
        val fl1 = store.find("fuellogs", "Id", "FL1")
        val name = month(fl1.getString("Date"))
        val group = expand(months, name)
        // These two taps come before the row tap; with them a row tap asks to delete rather than
        // opening the expense, which the view test shows.
        log.findViewById<View>(R.id.right_linear).performClick()
        log.findViewById<View>(R.id.txt_edit_fuellog).performClick()
        val (view, flat) = row(months, group, "FL1")
        months.performItemClick(view, flat, 0)
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("Are you sure you want to delete?", ask.findViewById<TextView>(R.id.ed_content).text.toString())
        ask.findViewById<Button>(R.id.btn_submit).performClick()
        // The first wait checks the server store; the second waits for the list to redraw without
        // FL1.
        assertTrue(AppHost.idleUntil { store.find("fuellogs", "Id", "FL1") == null })
        assertTrue(waitFor {
            val a = months.expandableListAdapter
            months.visibility == View.VISIBLE && (0 until a.groupCount).none { g ->
                (0 until a.getChildrenCount(g)).any { (a.getChild(g, it) as Map<*, *>)["Id"] == "FL1" } }
        })
        val left = store.rows("fuellogs").filter { it.getString("DriverId") == "D1" && it.getString("Vin") == "VIN-7781" && month(it.getString("Date")) == name }
        val a = months.expandableListAdapter
        val header = (0 until a.groupCount).map { a.getGroup(it) as Map<*, *> }.firstOrNull { it["MonthName"] == name }
        // If the month still has logs, its header Total must equal the sum of their Amounts within
        // 0.001; if none are left, the header must be gone.
        if (left.isEmpty()) assertNull(header) else assertEquals(left.sumOf { it.getString("Amount").toDouble() }, header!!["Total"].toString().toDouble(), 0.001)
    }

    @Test
    fun aLimitedFleetGetsThePermissionDialogInsteadOfDeleting() {
        // Sets fleet FL100 to LIMITED with a custom message, which the alert must show word for
        // word.
        store.find("fleets", "FleetId", "FL100").put("FleetPermissionType", "LIMITED").put("FleetAuthMessage", "Ask your fleet admin to delete logs")
        val (log, months) = fuelLog()
        val group = expand(months, month(store.find("fuellogs", "Id", "FL1").getString("Date")))
        log.findViewById<View>(R.id.right_linear).performClick()
        log.findViewById<View>(R.id.txt_edit_fuellog).performClick()
        row(months, group, "FL1").first.findViewById<View>(R.id.lblListItem).performClick()
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Permission Alert", alert.title.toString())
        assertEquals("Ask your fleet admin to delete logs", alert.message.toString())
        // The store still has FL1, so nothing was sent to the server.
        assertNotNull(store.find("fuellogs", "Id", "FL1"))
    }

    /** Opens the add screen from the fuel log's "Add Expense". */
    private fun addScreen(log: FuelLog_Activity): Pair<Activity_AddExpense, Intent> {
        log.findViewById<View>(R.id.txt_add_fuellog).performClick()
        // The log starts the add screen for a result, so it is read from
        // nextStartedActivityForResult, not AppHost.nextStarted.
        val add = shadowOf(log).nextStartedActivityForResult
        assertEquals(Activity_AddExpense::class.java.name, add.intent.component!!.className)
        // The intent is returned as well, so the test can later hand the add screen's result back
        // to the log under that same request.
        return Robolectric.buildActivity(Activity_AddExpense::class.java, add.intent).setup().get() to add.intent
    }

    /** Plays CropImage for the crop the add screen asked for, and hands its result back. */
    private fun crop(add: Activity_AddExpense) {
        val ask = shadowOf(add).nextStartedActivityForResult
        assertEquals(CropImage::class.java.name, ask.intent.component!!.className)
        val cropper = Robolectric.buildActivity(CropImage::class.java, ask.intent).setup().get()
        // The crop screen's content root holds the button row as its second child, and that row's
        // second button confirms the crop and finishes the screen.
        val buttons = (cropper.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        (buttons.getChildAt(1) as Button).performClick()
        assertTrue(cropper.isFinishing)
        // Hands CropImage's result code and data back to the add screen as the answer to its own
        // request.
        shadowOf(add).receiveResult(ask.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    /**
     * A bitmap filled with one flat colour, so it encodes and decodes to a picture of known size.
     */
    private fun photo(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }

    @Test
    fun addAnExpenseWithACameraReceiptUploadsSavesAndReloadsTheLog() {
        // With CAMERA granted, the receipt chooser's camera entry starts the capture intent.
        shadowOf(AppHost.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val (log, months) = fuelLog()
        val (add, addIntent) = addScreen(log)
        add.findViewById<View>(R.id.txt_expense_date).performClick()
        AppHost.idleUntil { add.supportFragmentManager.findFragmentByTag("Datepickerdialog") != null }
        val picker = add.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // Yesterday in the device zone; the saved Date must start with this day.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.requireDialog().findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        add.findViewById<EditText>(R.id.edt_expense_cost).setText("2750")
        add.findViewById<EditText>(R.id.edt_mileage_cost).setText("42999")
        add.findViewById<EditText>(R.id.edt_mileage_cost1).setText("27.5")
        add.findViewById<View>(R.id.img_crop).performClick()
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        // Item 0 of the chooser is the camera, as the assert on the next intent's action shows.
        shadowOf(chooser).clickOnItem(0)
        val camera = shadowOf(add).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The result carries a 160×160 bitmap in the "data" extra, the way a capture result hands
        // back its picture.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo(160, 160)))
        crop(add)
        assertNotNull((add.findViewById<ImageView>(R.id.img_crop)).drawable)
        add.findViewById<View>(R.id.txt_expense_save).performClick()
        assertTrue(AppHost.idleUntil { add.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // single fails if no row, or more than one row, has Amount "2750".
        val saved = store.rows("fuellogs").single { it.getString("Amount") == "2750" }
        assertEquals("42999", saved.getString("OdometerMileage"))
        assertEquals("27.5", saved.getString("Quantity"))
        assertEquals("VIN-7781", saved.getString("Vin"))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(day.time), saved.getString("Date").substring(0, 10))
        val receipt = URL(saved.getString("Image")).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The uploaded receipt is 512×384 even though the camera gave 160×160, so the upload has
        // its own fixed size.
        assertEquals(512, receipt.width)
        assertEquals(384, receipt.height)
        // RESULT_OK for the add request makes the log fetch again; the wait then finds the new Id
        // in some month.
        shadowOf(log).receiveResult(addIntent, Activity.RESULT_OK, Intent())
        assertTrue(AppHost.idleUntil {
            val a = months.expandableListAdapter
            (0 until a.groupCount).any { g -> (0 until a.getChildrenCount(g)).any { (a.getChild(g, it) as Map<*, *>)["Id"] == saved.getString("Id") } }
        })
    }

    @Test
    fun anEmptyCostToastsAndAGalleryReceiptIsCroppedAndSavedAtTheTripsEnd() {
        // A zone whose offset today differs from its offset in 1970, as one in summer time does.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"))
        shadowOf(AppHost.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val (log, _) = fuelLog("S2")
        val (add, _) = addScreen(log)
        val end = store.find("fuelschedules", "Id", "S2").getString("EndTime")
        // The end time is formatted in Singapore time, so the default date shown must be the
        // trip's end day in the device zone.
        val endDay = SimpleDateFormat("EEEE, MMM dd, yyyy").format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(end))
        // The date text starts with a space.
        assertEquals(" $endDay", add.findViewById<TextView>(R.id.txt_expense_date).text.toString())
        add.findViewById<View>(R.id.txt_expense_save).performClick()
        // Saving with no cost shows this toast and does not finish the screen.
        assertEquals(add.getString(R.string.tst_Please_add_your_expense), ShadowToast.getTextOfLatestToast())
        val picture = Uri.parse("content://media/external/images/media/7")
        val bytes = ByteArrayOutputStream().also { photo(200, 200).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Registering bytes for the content URI lets the app's ContentResolver open the picked
        // picture.
        shadowOf(add.contentResolver).registerInputStream(picture, bytes.inputStream())
        add.findViewById<View>(R.id.img_crop).performClick()
        // Item 1 of the chooser is the gallery, as the ACTION_PICK check shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val gallery = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picture))
        crop(add)
        val shown = (add.findViewById<ImageView>(R.id.img_crop).drawable as BitmapDrawable).bitmap
        // Width × 3 = height × 4 means a 4:3 crop; for example 512×384 gives 1536 = 1536, while
        // the 200×200 source would fail.
        assertEquals(shown.width * 3, shown.height * 4)
        add.findViewById<EditText>(R.id.edt_expense_cost).setText("640")
        add.findViewById<View>(R.id.txt_expense_save).performClick()
        assertTrue(AppHost.idleUntil { add.isFinishing })
        val saved = store.rows("fuellogs").single { it.getString("Amount") == "640" }
        // S2's vehicle, not S1's, shows that the log saved under the schedule that opened it.
        assertEquals("VIN-5520", saved.getString("Vin"))
        // Compares the date to the minute: the saved Date equals the trip's EndTime, since no date
        // was picked.
        assertEquals(end.substring(0, 16), saved.getString("Date").substring(0, 16))
        assertTrue(saved.getString("Image").startsWith(AppHost.server.base + "images/"))
    }

    @Test
    fun viewASavedExpenseAndItsReceiptFullScreen() {
        val (_, months) = fuelLog()
        val fl2 = store.find("fuellogs", "Id", "FL2")
        val group = expand(months, month(fl2.getString("Date")))
        val (view, _) = row(months, group, "FL2")
        view.findViewById<View>(R.id.lblListItem).performClick()
        val open = AppHost.nextStarted()!!
        assertEquals(Activity_ViewExpense::class.java.name, open.component!!.className)
        val expense = AppHost.launch(open).get()
        // The view screen shows the date with a leading space, in the same format as the list.
        assertEquals(" " + shown(fl2.getString("Date")), expense.findViewById<TextView>(R.id.txt_expense_date).text.toString())
        // Unlike the list's "₹ 2,200", this screen shows the amount with no thousands separator.
        assertEquals("₹ 2200", expense.findViewById<EditText>(R.id.edt_expense_cost).text.toString())
        assertEquals(" 41890", expense.findViewById<EditText>(R.id.edt_mileage_cost).text.toString())
        assertEquals(" 22", expense.findViewById<EditText>(R.id.edt_mileage_cost1).text.toString())
        val receipt = expense.findViewById<ImageView>(R.id.img_crop)
        assertEquals(View.VISIBLE, receipt.visibility)
        assertTrue(waitFor { receipt.drawable != null })
        receipt.performClick()
        val full = AppHost.nextStarted()!!
        assertEquals(FullImageActivity::class.java.name, full.component!!.className)
        // The full-screen viewer gets the stored receipt URL in the "Url" extra.
        assertEquals(fl2.getString("Image"), full.getStringExtra("Url"))
        val poster = AppHost.launch(full).get().findViewById<ImageView>(R.id.img_poster)
        assertTrue(waitFor { poster.drawable != null })
        // The amount text opens the same expense screen as the date text.
        view.findViewById<View>(R.id.lblListItemAmount).performClick()
        assertEquals(Activity_ViewExpense::class.java.name, AppHost.nextStarted()!!.component!!.className)
    }
}
