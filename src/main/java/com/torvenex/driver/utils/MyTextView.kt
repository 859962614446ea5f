package com.torvenex.driver.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * TextView drawn in the app's Roboto fonts from assets/fonts: Roboto-Bold when the layout asks for
 * a bold textStyle, Roboto-Medium otherwise. A font that cannot be loaded leaves the platform
 * typeface in place. Callers may still set their own typeface afterwards.
 */
open class MyTextView : TextView {

    constructor(context: Context) : super(context) {
        applyFont()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyFont()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyFont()
    }

    private fun applyFont() {
        if (isInEditMode) {
            return
        }
        val style = typeface?.style ?: Typeface.NORMAL
        val font = if (style and Typeface.BOLD != 0) "fonts/Roboto-Bold.ttf" else "fonts/Roboto-Medium.ttf"
        val tf = loadFont(context, font)
        if (tf != null) {
            typeface = tf
        }
    }

    companion object {
        // Typefaces are cached by asset path, so each font file is read once per process.
        private val fonts = HashMap<String, Typeface>()

        private fun loadFont(context: Context, path: String): Typeface? {
            synchronized(fonts) {
                fonts[path]?.let { return it }
                return try {
                    val tf = Typeface.createFromAsset(context.assets, path)
                    fonts[path] = tf
                    tf
                } catch (e: RuntimeException) {
                    null
                }
            }
        }
    }
}
