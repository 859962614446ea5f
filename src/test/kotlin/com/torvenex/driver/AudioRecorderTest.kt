/*
 * Runs the recording screen under Robolectric; opening it requests RECORD_AUDIO, and each test
 * answers through onRequestPermissionsResult directly. Once permission is granted, the first two
 * buttons of the content's root layout toggle recording and playback, and the screen's private
 * recorder and player fields, read by reflection, expose the shadow states checked.
 * DeviceMediaRecorder is installed only in the test that names it, making prepare() open the
 * output file and start() require a prepared recorder, so a file that cannot be opened stops
 * recording. A denied permission must finish the screen.
 */
package com.torvenex.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.widget.Button
import android.widget.LinearLayout
import com.torvenex.driver.dashboard.AudioRecordTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.RandomAccessFile

/** The device's recorder: prepare() opens the output file, and start() needs a prepared recorder. */
@Implements(MediaRecorder::class)
class DeviceMediaRecorder : ShadowMediaRecorder() {
    @Implementation override fun prepare() {
        // Opening in rw mode creates the file, or throws when the path cannot be opened; the
        // exception leaves prepare() before super marks the recorder prepared.
        RandomAccessFile(outputPath, "rw").close()
        super.prepare()
    }

    @Implementation override fun start() {
        // Throws IllegalStateException unless prepare() succeeded, so a start after a failed
        // prepare does not record.
        check(state == ShadowMediaRecorder.STATE_PREPARED) { "start called in an invalid state" }
        super.start()
    }
}

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {

    private fun open(): AudioRecordTest {
        val screen = AppHost.launch(Intent(AppHost.context, AudioRecordTest::class.java)).get() as AudioRecordTest
        val asked = shadowOf(screen).lastRequestedPermission
        // Exactly one permission, RECORD_AUDIO, must have been requested; it is left unanswered
        // here.
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
        return screen
    }

    /**
     * Reads a private field by name through reflection; a null field gives null, and a wrong name
     * throws NoSuchFieldException.
     */
    private inline fun <reified T> AudioRecordTest.part(name: String): T? =
        AudioRecordTest::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T?

    @Test
    fun recordStopPlayStop() {
        val screen = open()
        // Granting it in the shadow application as well makes the screen's own permission checks
        // agree with the result passed next.
        shadowOf(AppHost.context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(!screen.isFinishing)
        // The buttons are taken by position: record first, then play.
        val buttons = screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val record = buttons.getChildAt(0) as Button
        val play = buttons.getChildAt(1) as Button

        record.performClick()
        assertEquals("Stop recording", record.text.toString())
        val recorder = screen.part<MediaRecorder>("recorder")!!
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
        val file = shadowOf(recorder).outputPath
        assertEquals("${screen.externalCacheDir!!.absolutePath}/audiorecordtest.3gp", file)
        record.performClick()
        assertEquals("Start recording", record.text.toString())
        // Stopping a recording releases the recorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)

        // Registers a 3000 ms clip with a 0 ms preparation delay for the recorded file, so the
        // shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), ShadowMediaPlayer.MediaInfo(3000, 0))
        play.performClick()
        assertEquals("Stop playing", play.text.toString())
        val player = screen.part<MediaPlayer>("player")!!
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        play.performClick()
        assertEquals("Start playing", play.text.toString())
        // Stopping playback releases the player (END state) and clears the field.
        assertNull(screen.part<MediaPlayer>("player"))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    @Config(shadows = [DeviceMediaRecorder::class])
    fun aRecordingWhoseFileCannotBeOpenedDoesNotStart() {
        // The external cache is not a folder, so the recording's file can't be opened.
        AppHost.context.externalCacheDir!!.run { deleteRecursively(); writeText("") }
        val screen = open()
        screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val record = (screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(0) as Button
        record.performClick()
        // The failed prepare leaves no recorder in the field.
        assertNull(screen.part<MediaRecorder>("recorder"))
        record.performClick()
        // The second click finds no recording under way, and the button still offers to start one.
        assertEquals("Start recording", record.text.toString())
    }

    @Test
    fun refusingTheMicrophoneClosesTheRecorder() {
        val screen = open()
        screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied microphone makes the screen finish.
        assertTrue(screen.isFinishing)
    }
}
