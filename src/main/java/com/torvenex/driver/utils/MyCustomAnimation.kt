/*
 * Expands a view to its natural height. The constructor measures the view and collapses it to 0,
 * so it has to run before the animation is started. Each frame then writes a height into the
 * view's layout params and requests layout.
 */
package com.torvenex.driver.utils

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates a view's height. EXPAND shows the view and grows it from 0 to the height it measures
 * at its parent's width, then leaves it at wrap_content.
 */
class MyCustomAnimation(private val view: View, duration: Int, type: Int) : Animation() {

    private val targetHeight: Int

    init {
        require(type == EXPAND) { "Unknown animation type $type" }
        setDuration(duration.toLong())
        // A parent that has no width yet, or no parent at all, gives 0. The view is then measured
        // with no width limit.
        val parentWidth = (view.parent as? View)?.width ?: 0
        val widthSpec = if (parentWidth > 0)
            View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
        else
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        targetHeight = view.measuredHeight
        // The height is set to 0 before the view becomes visible, so it never shows at full size
        // first. If the view has no layout params, nothing is resized.
        view.layoutParams?.height = 0
        view.visibility = View.VISIBLE
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val params = view.layoutParams ?: return
        // For example, a target of 300 px at interpolatedTime 0.5 gives 150. The last frame uses
        // wrap_content, so the view can still resize after the animation.
        params.height = if (interpolatedTime >= 1f)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            (targetHeight * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }

    companion object {
        const val EXPAND = 0
    }
}
