package com.torvenex.driver.carinfo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import java.io.FileOutputStream
import java.io.IOException

/**
 * Crops the JPEG at IMAGE_PATH to the ASPECT_X:ASPECT_Y ratio, keeping the largest centred
 * region. The screen previews that region; "Crop" writes it back over the same file and returns
 * RESULT_OK with IMAGE_PATH, "Cancel" (or Back) returns RESULT_CANCELED and leaves the file as it
 * was. SCALE true shows the preview scaled to the screen, false at its own size. A missing aspect
 * keeps the whole image.
 */
class CropImage : Activity() {

    private var imagePath: String? = null
    private var cropped: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imagePath = intent.getStringExtra(IMAGE_PATH)
        val source = imagePath?.let { BitmapFactory.decodeFile(it) }
        if (source == null) {
            Toast.makeText(this, "Image not found", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        cropped = centreCrop(source, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0))

        val image = ImageView(this)
        image.scaleType = if (intent.getBooleanExtra(SCALE, true)) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER
        image.setImageBitmap(cropped)

        val cancel = Button(this)
        cancel.text = "Cancel"
        cancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        val crop = Button(this)
        crop.text = "Crop"
        crop.setOnClickListener { saveAndReturn() }

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.CENTER
        buttons.addView(cancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(crop, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
    }

    private fun saveAndReturn() {
        val path = imagePath ?: return
        try {
            FileOutputStream(path).use { out ->
                cropped!!.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Could not save the image", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val result = Intent()
        result.putExtra(IMAGE_PATH, path)
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * The largest region of the aspectX:aspectY ratio centred in the source, e.g. 40:30 of a
     * 1000x1000 image is the 1000x750 band in the middle.
     */
    private fun centreCrop(source: Bitmap, aspectX: Int, aspectY: Int): Bitmap {
        if (aspectX <= 0 || aspectY <= 0) {
            return source
        }
        var w = source.width
        var h = (w.toLong() * aspectY / aspectX).toInt()
        if (h > source.height) {
            h = source.height
            w = (h.toLong() * aspectX / aspectY).toInt()
        }
        w = Math.max(w, 1)
        h = Math.max(h, 1)
        return Bitmap.createBitmap(source, (source.width - w) / 2, (source.height - h) / 2, w, h)
    }

    companion object {
        const val IMAGE_PATH = "image-path"
        const val SCALE = "scale"
        const val ASPECT_X = "aspectX"
        const val ASPECT_Y = "aspectY"
    }
}
