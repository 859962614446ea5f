/*
 * Robolectric tests drive the driver app's proof-of-delivery flow from the dashboard tile through
 * the paged list, the full-screen receipt and the add form, and check what reaches the server's
 * store. Each test starts AppHost and clears the geocoder answers before it runs, and stops
 * AppHost afterwards. The helpers chain in a fixed order: proofList opens the list, addScreen
 * opens the form from it, and the form helpers then fill, sign or feed results into that form.
 * runAddressLookup needs a gpsFix first, because it runs the service intent that the fix caused
 * the form to start. The tests share AppHost's store and GeocoderAnswers' lists, and each test can
 * rewrite them.
 */
package com.torvenex.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torvenex.driver.carinfo.FullImageActivity
import com.torvenex.driver.dashboard.ProofOfDeliveryList_Activity
import com.torvenex.driver.dashboard.Proof_Activity
import com.torvenex.driver.service.GetAddressIntentService
import com.torvenex.driver.utils.DelayAutoCompleteTextView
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
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.time.Duration

/**
 * GeocoderAnswers is installed as a Robolectric shadow, and tests set its byName and byLocation
 * lists to choose what the geocoder returns.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderAnswers::class])
class ProofTest {

    /**
     * These are getters, so every access reads the server and context of the AppHost started for
     * the current test, not values captured before start().
     */
    private val store get() = AppHost.server.store
    private val app get() = AppHost.context as Application

    @Before
    fun host() {
        AppHost.start()
        // Answers are reset before each test so that lists set by one test do not carry into the
        // next; anAddressNotFoundIsToldOnce relies on the empty default.
        GeocoderAnswers.reset()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After fun clear() = AppHost.stop()

    /**
     * Runs the main-looper tasks that are due now; it does not advance the clock, so delayed work
     * needs idleFor or AppHost.idleUntil.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The proof list as the dashboard tile opens it, first page loaded, help overlay closed. */
    private fun proofList(): ActivityController<Activity> {
        // The click only queues a start intent; the list is launched from that intent on the next
        // line.
        AppHost.dashboard().get().findViewById<View>(R.id.linear_proof).performClick()
        val list = AppHost.launch(AppHost.nextStarted()!!)
        // noTxt going GONE is the sign that the first page has arrived and been bound.
        AppHost.idleUntil { list.get().findViewById<View>(R.id.noTxt).visibility == View.GONE }
        // Any dialog still shown, such as the help overlay, is dismissed so later clicks reach the
        // list itself.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        idle()
        return list
    }

    /** The add screen as the list's button opens it (the list goes to the background). */
    private fun addScreen(list: ActivityController<Activity>): ActivityController<Activity> {
        list.get().findViewById<View>(R.id.fab).performClick()
        // The list is paused and stopped as it would be under the form, so a later
        // restart().resume() goes through its return path.
        list.pause().stop()
        return AppHost.launch(AppHost.nextStarted()!!)
    }

    /**
     * getChildAt counts only laid-out rows, so the adapter position is offset by
     * firstVisiblePosition; for example, with position 11 and first visible 2, the row is child 9.
     */
    private fun rowName(rows: ListView, i: Int) = (rows.getChildAt(i - rows.firstVisiblePosition).findViewById<TextView>(R.id.tv_name)).text.toString()

    /** Focus on the date opens the date picker, its OK opens the time picker; both keep the day and time offered. */
    private fun pickDateAndTime(screen: ActivityController<Activity>) {
        val form = screen.get() as AppCompatActivity
        form.findViewById<View>(R.id.ed_date).requestFocus()
        idle()
        // The order matters: the time picker's fragment exists only after the date picker's OK is
        // clicked and the looper has idled.
        for (tag in listOf("Datepickerdialog", "Timepickerdialog")) {
            val picker = form.supportFragmentManager.findFragmentByTag(tag) as androidx.fragment.app.DialogFragment
            picker.dialog!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
            idle()
        }
        // Gives the form window focus again once the picker dialogs are gone.
        screen.windowFocusChanged(true)
    }

    private fun sign(form: Activity) {
        val pad = form.findViewById<LinearLayout>(R.id.linear_signature)
        val t = SystemClock.uptimeMillis()
        // A single stroke shares down-time t, with events 20 ms apart, moving from (40,50) through
        // (140,70) to (240,90).
        listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 140f, MotionEvent.ACTION_UP to 240f).forEachIndexed { i, (action, x) ->
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, 50f + 20 * i, 0))
        }
    }

    private fun gpsFix(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            // A fresh time and elapsedRealtimeNanos give the fix a current timestamp, and accuracy
            // is 5 m.
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(AppHost.context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
    }

    /** Runs the address lookup the screen started, as Android would run the IntentService. */
    private fun runAddressLookup() {
        // Taking the next started service consumes it, so a following peek sees only services
        // started after it.
        val started = shadowOf(app).nextStartedService!!
        assertEquals(GetAddressIntentService::class.java.name, started.component!!.className)
        // The service runs its handler synchronously here, and the idle delivers whatever it posts
        // back to the form.
        Robolectric.buildIntentService(GetAddressIntentService::class.java, started).create().handleIntent()
        idle()
    }

    private fun chooseReceipt(form: Activity, item: Int): Intent {
        form.findViewById<View>(R.id.img_chellan).performClick()
        // Item 0 of the chooser leads to the camera and item 1 to the gallery, as the tests below
        // assert.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        return shadowOf(form).nextStartedActivityForResult.intent
    }

    @Test
    fun listPagesOnScrollAndOpensAReceiptFullScreen() {
        val list = proofList().get() as ProofOfDeliveryList_Activity
        val rows = list.findViewById<ListView>(R.id.lst_rodslist)
        // The first page holds ten rows.
        assertEquals(10, rows.adapter.count)
        assertEquals("Anil Rao", rowName(rows, 0))
        assertEquals("Koramangala 5th Block, Bengaluru", rows.getChildAt(0).findViewById<TextView>(R.id.tv_location).text.toString())

        // A failed page (the server errs on it) leaves the rows shown, and the next scroll asks for it again.
        val chellan = store.find("proofs", "ProofId", "P12").remove("Chellan")
        // Selecting the last row of the page asks for the next page; idleFor passes any paging
        // delay, and the idleUntil only waits up to 3000 ms for the rows to hide.
        rows.setSelection(9)
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        AppHost.idleUntil(3000) { rows.visibility != View.VISIBLE }
        assertEquals(listOf(View.VISIBLE, 10), listOf(rows.visibility, rows.adapter.count))
        // The receipt removed above is put back, so the retried page now loads.
        store.find("proofs", "ProofId", "P12").put("Chellan", chellan)
        rows.setSelection(9)
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        // The second page adds two rows to the ten.
        assertTrue(AppHost.idleUntil { rows.adapter.count == 12 })
        rows.setSelection(11)
        idle()
        assertEquals("Meena Das", rowName(rows, 11))

        rows.setSelection(0)
        idle()
        // Row 1 has no receipt, so its image is hidden; row 0 has one and can be clicked.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById<View>(R.id.challan_img).visibility)
        rows.getChildAt(0).findViewById<View>(R.id.challan_img).performClick()
        val open = AppHost.nextStarted()!!
        assertEquals(FullImageActivity::class.java.name, open.component!!.className)
        // The full-screen view is given the stored receipt URL unchanged.
        assertEquals(store.find("proofs", "ProofId", "P1").getString("Chellan"), open.getStringExtra("Url"))
        val poster = AppHost.launch(open).get().findViewById<ImageView>(R.id.img_poster)
        // Waits until the poster has downloaded and decoded into a BitmapDrawable.
        assertTrue(AppHost.idleUntil { poster.drawable is BitmapDrawable })
    }

    @Test
    fun addProofUploadsBothImagesThenTheListShowsIt() {
        // Typing a name gets these two candidates; the GPS fix lookup gets the byLocation answer.
        GeocoderAnswers.byName = listOf(GeocoderAnswers.address("MG Road, Bengaluru 560001", 12.9756, 77.6066),
            GeocoderAnswers.address("MG Road Metro, Bengaluru", 12.9755, 77.6067))
        GeocoderAnswers.byLocation = listOf(GeocoderAnswers.address("Brigade Road, Bengaluru", 12.97, 77.60))
        val list = proofList()
        val screen = addScreen(list)
        val form = screen.get() as Proof_Activity
        form.findViewById<EditText>(R.id.ed_firstname).setText("Sunil")
        form.findViewById<EditText>(R.id.ed_lastname).setText("Verma")
        pickDateAndTime(screen)
        val date = form.findViewById<EditText>(R.id.ed_date).text.toString()
        // The picker fixes the seconds to 00, giving a form such as "2024-05-01 14:30:00".
        assertTrue(date, date.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:00")))

        val place = form.findViewById<DelayAutoCompleteTextView>(R.id.ed_location)
        // The window manager shows the window: Robolectric's legacy graphics leave it hidden, so no drop-down could
        // show; and they never end a scroll-bar fade, which would then redraw the form forever.
        form.findViewById<View>(R.id.parent_scroll).isVerticalScrollBarEnabled = false
        form.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        place.setText("mg road")
        // Advances the clock so that the delayed filtering of the typed text can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(AppHost.idleUntil { place.isPopupShowing })
        assertEquals(2, place.adapter.count)
        // Picking the first candidate puts its address line in the field and, as the stored row
        // shows, its coordinates too.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0)
        idle()
        assertEquals("MG Road, Bengaluru 560001", place.text.toString())

        // The device position: one lookup per fix, and its answer starts no other.
        gpsFix(12.971, 77.594)
        // One fix starts exactly one lookup, and the answer to it starts none.
        runAddressLookup()
        assertNull(shadowOf(app).peekNextStartedService())

        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an activity that resolves the capture intent, the camera choice would have
        // nothing to start.
        shadowOf(form.packageManager).addResolveInfoForIntent(camera, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "Camera"; applicationInfo = ApplicationInfo() }
        })
        val photo = chooseReceipt(form, 0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.action)
        // The camera's result is a 900×1000 thumbnail in the "data" extra.
        shadowOf(form).receiveResult(photo, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(900, 1000, Bitmap.Config.ARGB_8888)))
        assertTrue(AppHost.idleUntil { form.findViewById<View>(R.id.imgTxt).visibility == View.GONE })
        val shown = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(Proof_Activity.chellan_file.absolutePath, shown)
        // The saved receipt keeps the capture's shape: 612 and 680 are both 0.68 of 900 and 1000.
        assertEquals(listOf(612, 680), listOf(shown.outWidth, shown.outHeight))

        sign(form)
        form.findViewById<View>(R.id.btn_submit).performClick()
        assertTrue(AppHost.idleUntil { form.isFinishing })
        val proof = store.rows("proofs").last()
        // Location, Latitude and Longitude come from the picked place, while DeviceLatitude and
        // DeviceLongitude come from the GPS fix.
        assertEquals(listOf("D1", "Sunil", "Verma", date, "MG Road, Bengaluru 560001", "12.9756", "77.6066", "12.971", "77.594"),
            listOf("DriverId", "FirstName", "LastName", "ManualDeliveryDate", "Location", "Latitude", "Longitude", "DeviceLatitude", "DeviceLongitude")
                .map { proof.getString(it) })
        // Both images were uploaded before the proof row was written, since the row holds their
        // server URLs, each named for driver D1.
        assertTrue(proof.getString("Chellan"), proof.getString("Chellan").startsWith(AppHost.server.base + "images/") && "Challan_D1_" in proof.getString("Chellan"))
        assertTrue(proof.getString("Signature"), proof.getString("Signature").startsWith(AppHost.server.base + "images/") && "Signature_D1_" in proof.getString("Signature"))

        // Returning to the list reloads it, so the new proof appears as the first row and the
        // total becomes 13.
        list.restart().resume()
        val rows = list.get().findViewById<ListView>(R.id.lst_rodslist)
        assertTrue(AppHost.idleUntil { rows.childCount > 0 && rowName(rows, 0) == "Sunil Verma" })
        assertEquals(13, (list.get() as ProofOfDeliveryList_Activity).TotalCount)
        assertEquals("MG Road, Bengaluru 560001", rows.getChildAt(0).findViewById<TextView>(R.id.tv_location).text.toString())
    }

    @Test
    fun eachMissingFieldGivesItsToastAndNothingIsSent() {
        val screen = addScreen(proofList())
        val form = screen.get()
        val submit = form.findViewById<View>(R.id.btn_submit)
        // Each click reports one missing field, in the order the toasts below show.
        submit.performClick()
        assertEquals("Please enter the first name", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.ed_lastname).setText("Verma")
        submit.performClick()
        assertEquals("Please enter the date", ShadowToast.getTextOfLatestToast())
        pickDateAndTime(screen)
        // Picking twice still leaves one well-formed date, so the second pick replaces the first.
        pickDateAndTime(screen)
        val date = form.findViewById<EditText>(R.id.ed_date).text.toString()
        assertTrue("picked twice: $date", date.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:00")))
        submit.performClick()
        assertEquals("Please enter the location", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.ed_location).setText("Depot 4")
        submit.performClick()
        assertEquals("Please put your signature", ShadowToast.getTextOfLatestToast())
        sign(form)
        // A cleared pad counts as unsigned, and the toast is reset so the next assertion cannot
        // match the earlier one.
        form.findViewById<View>(R.id.tv_clear_sign).performClick()
        ShadowToast.reset()
        submit.performClick()
        assertEquals("Please put your signature", ShadowToast.getTextOfLatestToast())
        // The condition is never true, so this lets up to 500 ms pass for any send before checking
        // that the form stayed open and the store still holds 13 proofs.
        AppHost.idleUntil(500) { false }
        assertFalse(form.isFinishing)
        assertEquals(13, store.rows("proofs").size)
    }

    @Test
    fun galleryReceiptIsSavedAndShownAndTheDevicePositionStillComes() {
        val screen = addScreen(proofList())
        val form = screen.get()
        val pick = chooseReceipt(form, 1)
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        val picked = Uri.parse("content://media/external/images/media/42")
        // An empty stream is registered so that opening the picked URI succeeds.
        shadowOf(form.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(0)))
        // The form is stopped while the gallery is in front, gets the result, and is then
        // restarted, as in a real round trip.
        screen.pause().stop()
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        screen.restart().resume()
        assertEquals("Image Saved!", ShadowToast.getTextOfLatestToast())
        assertTrue(AppHost.idleUntil { form.findViewById<View>(R.id.imgTxt).visibility == View.GONE })
        assertTrue(Proof_Activity.chellan_file.length() > 0)
        // The first fix comes after the pick: it is the device position (its address lookup carries it).
        gpsFix(12.971, 77.594)
        // The lookup intent carries the fix itself under "add_location", so its latitude matches
        // exactly.
        assertEquals(12.971, shadowOf(app).nextStartedService!!.getParcelableExtra<Location>("add_location")!!.latitude, 0.0)
    }

    @Test
    fun anAddressNotFoundIsToldOnce() {
        addScreen(proofList())
        gpsFix(12.971, 77.594)
        // With no byLocation answers, the lookup finds no address, shows a single toast and starts
        // no further lookup.
        runAddressLookup()
        assertEquals("Address not found, ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
