/**
 * Stand-in for MPAndroidChart's Chart (the library is not served here): a View that keeps the data,
 * description, legend, x axis and the settings the app gives a chart, and draws the data as plain
 * shapes (subclasses say which). Animations grow the drawing from nothing over the given time.
 */
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private OnChartValueSelectedListener selectionListener;
    private boolean touchEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private final RectF extraOffsets = new RectF();
    private Highlight[] highlighted;
    /** Share of each data set's entries drawn (animateX), 0..1. */
    protected float phaseX = 1f;
    /** Share of each value's height drawn (animateY), 0..1. */
    protected float phaseY = 1f;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
    }

    /** Recomputes what depends on the data (e.g. axis ranges) and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            calcMinMax();
        }
        invalidate();
    }

    /** Fits the chart's ranges to the data; called only when there is data. */
    protected void calcMinMax() {
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    protected OnChartValueSelectedListener getOnChartValueSelectedListener() {
        return selectionListener;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    protected boolean isTouchEnabled() {
        return touchEnabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public float getDragDecelerationFrictionCoef() {
        return dragDecelerationFrictionCoef;
    }

    /** Kept within 0 (stop at once) and just below 1 (never slow down). */
    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
    }

    /** Extra room around the drawing, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets.set(left, top, right, bottom);
        invalidate();
    }

    /** Marks these values as selected; null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        this.highlighted = highs == null || highs.length == 0 ? null : highs.clone();
        invalidate();
    }

    protected void setHighlighted(Highlight highlight) {
        this.highlighted = highlight == null ? null : new Highlight[] {highlight};
        invalidate();
    }

    public void animateX(int durationMillis) {
        startPhase(durationMillis, new LinearInterpolator(), true);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        startPhase(durationMillis, easing, false);
    }

    private void startPhase(int durationMillis, TimeInterpolator interpolator, final boolean horizontal) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMillis));
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (Float) animation.getAnimatedValue();
                if (horizontal) {
                    phaseX = phase;
                } else {
                    phaseY = phase;
                }
                invalidate();
            }
        });
        animator.start();
    }

    /** The view's area inside its padding and the extra offsets. */
    protected RectF getContentRect() {
        float density = getResources().getDisplayMetrics().density;
        return new RectF(
            getPaddingLeft() + extraOffsets.left * density,
            getPaddingTop() + extraOffsets.top * density,
            getWidth() - getPaddingRight() - extraOffsets.right * density,
            getHeight() - getPaddingBottom() - extraOffsets.bottom * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        RectF content = getContentRect();
        if (content.width() <= 0f || content.height() <= 0f) {
            return;
        }
        drawData(canvas, content);
    }

    /** Draws the data inside the content area. */
    protected abstract void drawData(Canvas canvas, RectF content);
}
