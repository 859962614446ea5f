/**
 * Stand-in for MPAndroidChart's LineChart (the library is not served here): keeps the data, axes,
 * legend and settings the app gives it and draws each data set as a plain line through circles.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This stub joins the points with straight segments and puts a filled circle on each, with no
     * value labels; MPAndroidChart's renderer also offers cubic and stepped lines, fills and value
     * text.
     */
    @Override
    protected void drawData(Canvas canvas, RectF content) {
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet set : getData().getDataSets()) {
            YAxis axis = getAxis(set.getAxisDependency());
            int count = visibleCount(set);
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                float x = toPixelX(entry.getX(), content);
                float y = toPixelY(entry.getY(), axis, content);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                circlePaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(toPixelX(entry.getX(), content), toPixelY(entry.getY(), axis, content),
                    set.getCircleRadius() * density, circlePaint);
            }
        }
    }
}
