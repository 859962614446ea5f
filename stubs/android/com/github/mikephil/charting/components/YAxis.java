/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served here): a vertical axis on the left
 * or right of the chart. Unless fixed, its top leaves spaceTop percent of the data range free.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** The side of the chart an axis sits on, and that a data set is drawn against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private float spaceTop = 10f;
    private boolean drawZeroLine;

    public YAxis() {
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    /** Percent of the data range left free above the highest value. */
    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    public void setDrawZeroLine(boolean drawZeroLine) {
        this.drawZeroLine = drawZeroLine;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            range = 1f;
        }
        float min = customAxisMin ? mAxisMinimum : dataMin - spaceMin;
        float max = customAxisMax ? mAxisMaximum : dataMax + range * spaceTop / 100f;
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
