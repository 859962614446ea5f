/**
 * Stand-in for MPAndroidChart's IPieDataSet (the library is not served here): a data set drawn as
 * pie slices.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet extends IDataSet<PieEntry> {

    /** Gap between neighbouring slices. */
    float getSliceSpace();
}
