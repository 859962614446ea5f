/**
 * Stand-in for MPAndroidChart's AxisBase (the library is not served here): an axis's range, label
 * and line settings. The range follows the data unless the app fixes a minimum or maximum.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    /** Lowest value the axis shows; fixed by setAxisMinimum, otherwise set by calculate. */
    public float mAxisMinimum;
    /** Highest value the axis shows; fixed by setAxisMaximum, otherwise set by calculate. */
    public float mAxisMaximum;

    protected boolean customAxisMin;
    protected boolean customAxisMax;
    protected float spaceMin;
    protected float spaceMax;
    protected float granularity = 1f;
    protected boolean granularityEnabled;
    protected boolean centerAxisLabels;
    protected int labelCount = 6;
    protected boolean forceLabels;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected int axisLineColor = Color.GRAY;
    protected ValueFormatter valueFormatter;

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        mAxisMinimum = min;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        mAxisMaximum = max;
    }

    public float getSpaceMin() {
        return spaceMin;
    }

    public void setSpaceMin(float spaceMin) {
        this.spaceMin = spaceMin;
    }

    public float getSpaceMax() {
        return spaceMax;
    }

    public void setSpaceMax(float spaceMax) {
        this.spaceMax = spaceMax;
    }

    public float getGranularity() {
        return granularity;
    }

    /** Labels are at least this far apart; setting it turns the granularity on. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        this.granularityEnabled = true;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    public void setCenterAxisLabels(boolean centerAxisLabels) {
        this.centerAxisLabels = centerAxisLabels;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabels = force;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /**
     * Sets the range from the data's lowest and highest value, padded by the spaces, except where
     * the app fixed a minimum or maximum. An empty range is widened by one on each side.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = customAxisMin ? mAxisMinimum : dataMin - spaceMin;
        float max = customAxisMax ? mAxisMaximum : dataMax + spaceMax;
        if (min == max && !customAxisMin && !customAxisMax) {
            min -= 1f;
            max += 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
