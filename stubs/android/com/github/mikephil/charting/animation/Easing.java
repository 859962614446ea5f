/**
 * Stand-in for MPAndroidChart's Easing (the library is not served here): the easing curves the app
 * passes to chart animations, as TimeInterpolators.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    /** A curve mapping elapsed fraction (0..1) to animation progress (0..1). */
    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    /** Quadratic ease in for the first half, quadratic ease out for the second. */
    public static final EasingFunction EaseInOutQuad = new EasingFunction() {
        @Override
        public float getInterpolation(float input) {
            if (input < 0.5f) {
                return 2f * input * input;
            }
            float rest = 2f - 2f * input;
            return 1f - rest * rest / 2f;
        }
    };
}
