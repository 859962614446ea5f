/**
 * Stand-in for MPAndroidChart's ILineDataSet (the library is not served here): a data set drawn as
 * a line through circles.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

    float getLineWidth();

    float getCircleRadius();

    int getCircleColor(int index);
}
