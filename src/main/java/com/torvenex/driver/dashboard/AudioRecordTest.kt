/*
 * Records microphone audio to a 3GP file in the external cache directory and plays it back, using
 * two buttons built in code instead of a layout file. onCreate sets the file path, asks for
 * RECORD_AUDIO and adds both buttons to a LinearLayout. Each button flips its own flag on every
 * click and calls onRecord or onPlay, which create or release the MediaRecorder or MediaPlayer
 * held in the activity's fields. A denied permission ends the activity, and onStop releases
 * whatever recorder or player is still live.
 */
package com.torvenex.driver.dashboard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import java.io.IOException

private const val LOG_TAG = "AudioRecordTest"
private const val REQUEST_RECORD_AUDIO_PERMISSION = 200

public class AudioRecordTest : AppCompatActivity() {

    private var fileName: String = ""

    private var recordButton: RecordButton? = null
    private var recorder: MediaRecorder? = null

    private var playButton: PlayButton? = null
    private var player: MediaPlayer? = null

    private var permissionToRecordAccepted = false
    private var permissions: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The flag is true only for this activity's own request code with the first result
        // granted; an empty results array, as from a cancelled request, counts as denied.
        permissionToRecordAccepted = if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        // Without the microphone permission the screen cannot work, so the activity closes itself.
        if (!permissionToRecordAccepted) finish()

    }

    fun onRecord(start: Boolean) = if(start) startRecording() else stopRecording()

    private fun onPlay(start: Boolean) = if (start) startPlaying() else stopPlaying()

    /**
     * Playback reads the same file that startRecording writes to.
     */
    private fun startPlaying() {
        player = MediaPlayer().apply {
            try {
                setDataSource(fileName)
                prepare()
                start()
            } catch (e: IOException) {
                Log.e(LOG_TAG, "prepare() failed")
            }
        }
    }

    private fun stopPlaying() {
        player?.release()
        player = null
    }

    private fun startRecording() {
        // MediaRecorder requires this order: audio source before output format, and format and
        // file before the encoder, then prepare before start.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setOutputFile(fileName)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

            try {
                prepare()
            } catch (e: IOException) {
                // Without a prepared recorder there is nothing to start or stop.
                Log.e(LOG_TAG, "prepare() failed")
                release()
                // This return leaves startRecording itself, not just the apply block, so the new
                // recorder is never stored in the field.
                return
            }

            start()
        }
    }

    private fun stopRecording() {
        recorder?.apply {
            // The recorder is stopped before it is released; release alone would discard the
            // recording state.
            stop()
            release()
        }
        recorder = null
    }

    inner class RecordButton(ctx: Context) : Button(ctx) {
        /**
         * True means the next click starts recording.
         */
        var mStartRecording = true

        var clicker: OnClickListener = object : OnClickListener {
            override fun onClick(v: View?) {
                onRecord(mStartRecording)
                // The label is picked from the flag before it flips, so after a starting click the
                // button reads "Stop recording".
                text = if (mStartRecording) "Stop recording" else "Start recording"
                mStartRecording = !mStartRecording
            }
        }

        init {
            text = "Start recording"
            setOnClickListener(clicker)
        }
    }

    inner class PlayButton(ctx: Context) : Button(ctx) {
        /**
         * True means the next click starts playback, mirroring RecordButton.
         */
        var mStartPlaying = true

        var clicker: OnClickListener = object : OnClickListener {
            override fun onClick(v: View?) {
                onPlay(mStartPlaying)
                text = if (mStartPlaying) "Stop playing" else "Start playing"
                mStartPlaying = !mStartPlaying
            }
        }

        init {
            text = "Start playing"
            setOnClickListener(clicker)
        }
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Record to the external cache directory
        fileName = "${externalCacheDir?.absolutePath}/audiorecordtest.3gp"

        // The request is asynchronous; the answer arrives later in onRequestPermissionsResult,
        // while the buttons are already on screen.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION)

        recordButton = RecordButton(this)
        playButton = PlayButton(this)
        val ll = LinearLayout(this).apply {
            // Zero weight keeps each button at its wrapped size.
            addView(recordButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f))
            addView(playButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f))
        }
        setContentView(ll)
    }

    override fun onStop() {
        super.onStop()
        // Both objects are released when the activity leaves the screen, so the microphone and
        // player are not held in the background.
        recorder?.release()
        recorder = null
        player?.release()
        player = null
    }
}
