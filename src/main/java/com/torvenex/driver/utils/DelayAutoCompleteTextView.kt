package com.torvenex.driver.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

/**
 * AutoCompleteTextView that filters only once typing has paused for FILTER_DELAY_MS: each key
 * press cancels the filter still waiting, so a burst of typing runs one lookup, for the last text.
 */
class DelayAutoCompleteTextView : AutoCompleteTextView {

    private val delayHandler = Handler(Looper.getMainLooper()) { msg: Message ->
        filterNow(msg.obj as CharSequence, msg.arg1)
        true
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun performFiltering(text: CharSequence, keyCode: Int) {
        delayHandler.removeMessages(MESSAGE_TEXT_CHANGED)
        // The text is copied, as the editable behind it keeps changing while the message waits.
        delayHandler.sendMessageDelayed(
            delayHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text.toString()), FILTER_DELAY_MS)
    }

    private fun filterNow(text: CharSequence, keyCode: Int) {
        super.performFiltering(text, keyCode)
    }

    companion object {
        private const val MESSAGE_TEXT_CHANGED = 100
        private const val FILTER_DELAY_MS = 750L
    }
}
