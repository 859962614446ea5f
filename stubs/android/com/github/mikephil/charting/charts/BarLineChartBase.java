/**
 * Stand-in for MPAndroidChart's BarLineChartBase (the library is not served here): a chart on an x
 * axis and a left and right y axis. It fits the axes to the data, maps values to pixels, draws the
 * axis lines, keeps the zoom and gesture settings, and on a tap selects the entry nearest in x.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawGridBackground;
    private boolean pinchZoom;
    private boolean scaleEnabled = true;
    private boolean dragEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private float zoomX = 1f;
    private float zoomY = 1f;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    /**
     * Zooms by the given factors (1 leaves the zoom as it is). The drawing is stretched from the
     * left and bottom edges; the centre point is not used.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        if (scaleX > 0f) {
            zoomX *= scaleX;
        }
        if (scaleY > 0f) {
            zoomY *= scaleY;
        }
        invalidate();
    }

    @Override
    protected void calcMinMax() {
        T data = getData();
        getXAxis().calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
    }

    protected YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    /** The pixel column of x on the x axis. */
    protected float toPixelX(float x, RectF content) {
        XAxis xAxis = getXAxis();
        return content.left + (x - xAxis.mAxisMinimum) / range(xAxis) * content.width() * zoomX;
    }

    /** The pixel row of y on the given y axis, with the y animation applied. */
    protected float toPixelY(float y, YAxis axis, RectF content) {
        float scaled = axis.mAxisMinimum + (y - axis.mAxisMinimum) * phaseY;
        return content.bottom - (scaled - axis.mAxisMinimum) / range(axis) * content.height() * zoomY;
    }

    private static float range(AxisBase axis) {
        float range = axis.mAxisMaximum - axis.mAxisMinimum;
        return range > 0f ? range : 1f;
    }

    /** How many of a data set's entries the x animation lets through so far. */
    protected int visibleCount(IDataSet<?> set) {
        return (int) Math.ceil(set.getEntryCount() * phaseX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() != null) {
            calcMinMax();
        }
        RectF content = getContentRect();
        if (drawGridBackground) {
            axisPaint.setStyle(Paint.Style.FILL);
            axisPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, axisPaint);
        }
        canvas.save();
        canvas.clipRect(content);
        super.onDraw(canvas);
        canvas.restore();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        if (getXAxis().isEnabled()) {
            axisPaint.setColor(getXAxis().getAxisLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, axisPaint);
        }
        if (axisLeft.isEnabled()) {
            axisPaint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, axisPaint);
        }
        if (axisRight.isEnabled()) {
            axisPaint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(content.right, content.top, content.right, content.bottom, axisPaint);
        }
    }

    /** A tap selects the entry nearest to it in x and tells the listener; a tap on no entry clears. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || getData() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isHighlightPerTapEnabled()) {
            selectNearest(event.getX());
            performClick();
        }
        return true;
    }

    private void selectNearest(float touchX) {
        RectF content = getContentRect();
        T data = getData();
        Entry nearest = null;
        int nearestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                float distance = Math.abs(toPixelX(entry.getX(), content) - touchX);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = entry;
                    nearestSet = s;
                }
            }
        }
        OnChartValueSelectedListener listener = getOnChartValueSelectedListener();
        if (nearest == null) {
            setHighlighted(null);
            if (listener != null) {
                listener.onNothingSelected();
            }
            return;
        }
        Highlight highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
        setHighlighted(highlight);
        if (listener != null) {
            listener.onValueSelected(nearest, highlight);
        }
    }
}
