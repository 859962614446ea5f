/**
 * Stand-in for MPAndroidChart's ValueFormatter (the library is not served here): turns a chart or
 * axis value into the text shown for it. Subclasses say how.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
