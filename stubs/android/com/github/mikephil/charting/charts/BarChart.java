/**
 * Stand-in for MPAndroidChart's BarChart (the library is not served here): keeps the data, axes,
 * legend and settings the app gives it, groups bars side by side, and draws one plain rectangle per
 * entry in its data set's colour.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BarData getBarData() {
        return getData();
    }

    /** Draws a pale full-height bar behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
        invalidate();
    }

    /**
     * Places the bars of all data sets side by side in groups, starting at fromX (see
     * BarData.groupBars). Needs data and at least two data sets to do anything.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        BarData data = getData();
        if (data == null) {
            throw new IllegalStateException("groupBars needs the chart's data to be set first");
        }
        data.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    /** Leaves half a bar width of room beyond the first and last bar. */
    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        BarData data = getData();
        float half = data.getBarWidth() / 2f;
        getXAxis().calculate(data.getXMin() - half, data.getXMax() + half);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        float halfWidth = getData().getBarWidth() / 2f;
        barPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : getData().getDataSets()) {
            YAxis axis = getAxis(set.getAxisDependency());
            float base = Math.max(axis.mAxisMinimum, Math.min(0f, axis.mAxisMaximum));
            int count = visibleCount(set);
            for (int i = 0; i < count; i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = toPixelX(entry.getX() - halfWidth, content);
                float right = toPixelX(entry.getX() + halfWidth, content);
                if (drawBarShadow) {
                    barPaint.setColor(Color.argb(40, 0, 0, 0));
                    canvas.drawRect(left, content.top, right, content.bottom, barPaint);
                }
                float top = toPixelY(entry.getY(), axis, content);
                float bottom = toPixelY(base, axis, content);
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, bottom), right, Math.max(top, bottom), barPaint);
            }
        }
    }
}
