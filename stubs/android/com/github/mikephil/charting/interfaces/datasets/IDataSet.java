/**
 * Stand-in for MPAndroidChart's IDataSet (the library is not served here): what a chart reads from
 * any data set: its entries, their bounds, colours and the axis they are drawn against.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    /** Recomputes the bounds below from the current entries. */
    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    /** The colour of the entry at index; the colours repeat when there are fewer of them. */
    int getColor(int index);

    YAxis.AxisDependency getAxisDependency();

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();
}
