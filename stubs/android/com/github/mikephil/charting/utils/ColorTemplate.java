/**
 * Stand-in for MPAndroidChart's ColorTemplate (the library is not served here): a few ready-made
 * colour palettes for data sets, and the platform's Holo blue.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {

    /** Soft greens, yellows, oranges, blues and pinks. */
    public static final int[] VORDIPLOM_COLORS = {
        Color.rgb(170, 220, 130), Color.rgb(250, 230, 120), Color.rgb(245, 180, 110),
        Color.rgb(120, 200, 235), Color.rgb(235, 120, 140)
    };

    /** Bright, saturated colours. */
    public static final int[] JOYFUL_COLORS = {
        Color.rgb(230, 60, 110), Color.rgb(250, 150, 40), Color.rgb(250, 215, 50),
        Color.rgb(100, 190, 90), Color.rgb(60, 140, 220)
    };

    /** Strong primary-like colours. */
    public static final int[] COLORFUL_COLORS = {
        Color.rgb(200, 50, 50), Color.rgb(240, 160, 20), Color.rgb(60, 160, 80),
        Color.rgb(40, 110, 190), Color.rgb(130, 70, 170)
    };

    /** Shades of sea green, light to dark. */
    public static final int[] LIBERTY_COLORS = {
        Color.rgb(200, 235, 240), Color.rgb(170, 215, 225), Color.rgb(130, 185, 200),
        Color.rgb(100, 160, 180), Color.rgb(60, 120, 140)
    };

    /** Pale, muted colours. */
    public static final int[] PASTEL_COLORS = {
        Color.rgb(180, 150, 200), Color.rgb(150, 190, 220), Color.rgb(190, 220, 170),
        Color.rgb(240, 200, 160), Color.rgb(230, 170, 180)
    };

    private ColorTemplate() {
    }

    /** The Holo light blue, #33B5E5. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
