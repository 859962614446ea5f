package com.torvenex.driver.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A dial drawn as a 270 degree arc opening downwards, with a needle that points at the last speed
 * given to onSpeedChanged. The arc spans 0 to the maximum set by setMMaxSpeed (100 until then);
 * speeds outside that range pin the needle to the nearer end.
 */
class Speedometer : View, SpeedChangeListener {

    var currentSpeed = 0f
        private set
    var maxSpeed = 100f
        private set

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.LTGRAY
    }
    private val speedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.rgb(0x4C, 0xAF, 0x50)
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.rgb(0xE5, 0x39, 0x35)
    }
    private val oval = RectF()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Sets the speed at the end of the dial. A value that is not positive is ignored.
     */
    fun setMMaxSpeed(maxSpeed: Float) {
        if (maxSpeed > 0f) {
            this.maxSpeed = maxSpeed
            invalidate()
        }
    }

    override fun onSpeedChanged(newSpeedValue: Float) {
        currentSpeed = newSpeedValue
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val size = Math.min(w, h)
        if (size <= 0f) {
            return
        }
        val stroke = size / 16f
        val radius = size / 2f - stroke
        val cx = paddingLeft + w / 2f
        val cy = paddingTop + h / 2f
        arcPaint.strokeWidth = stroke
        speedPaint.strokeWidth = stroke
        needlePaint.strokeWidth = stroke / 3f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)

        val fraction = (currentSpeed / maxSpeed).coerceIn(0f, 1f)
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint)
        if (fraction > 0f) {
            canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * fraction, false, speedPaint)
        }

        val angle = Math.toRadians((START_ANGLE + SWEEP_ANGLE * fraction).toDouble())
        val length = radius - stroke
        canvas.drawLine(cx, cy, cx + (length * Math.cos(angle)).toFloat(), cy + (length * Math.sin(angle)).toFloat(), needlePaint)
        canvas.drawCircle(cx, cy, stroke / 2f, needlePaint)
    }

    companion object {
        // Angles in degrees, clockwise from 3 o'clock: the dial runs from lower left over the top
        // to lower right.
        private const val START_ANGLE = 135f
        private const val SWEEP_ANGLE = 270f
    }
}
