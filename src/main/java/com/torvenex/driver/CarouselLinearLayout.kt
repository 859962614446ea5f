package com.torvenex.driver

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.LinearLayout

class CarouselLinearLayout : LinearLayout {

    private var main = MainActivity()
    private var mScale = main.BIG_SCALE

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {}

    init {
        // A layout with no background or dividers is otherwise skipped when drawing, and onDraw
        // would not scale it.
        setWillNotDraw(false)
    }

    fun setScaleBoth(scale: Float) {
        mScale = scale
        invalidate()
    }

    /**
     * Scales the content about the view's centre, so it grows or shrinks in place. setScaleBoth
     * stores the factor and invalidates to redraw.
     */
    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        canvas.scale(mScale, mScale, (w / 2).toFloat(), (h / 2).toFloat())
        super.onDraw(canvas)
    }
}
