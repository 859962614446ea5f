/**
 * Stand-in for MPAndroidChart's BarData (the library is not served here): the data sets of a bar
 * chart, the bar width (in x units) and the placing of bars side by side in groups.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;

public class BarData extends ChartData<IBarDataSet> {

    private float barWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    /**
     * Moves the bars so that the i-th entry of every data set stands in group i, one data set
     * beside the other. A group is (barWidth + barSpace) per data set plus groupSpace wide; the
     * first group starts at fromX, and each bar is centred in its (barWidth + barSpace) slot after
     * half the group space.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int setCount = getDataSetCount();
        if (setCount < 2) {
            return;
        }
        int groupCount = 0;
        for (IBarDataSet set : getDataSets()) {
            groupCount = Math.max(groupCount, set.getEntryCount());
        }
        float slot = barWidth + barSpace;
        float groupWidth = setCount * slot + groupSpace;
        for (int group = 0; group < groupCount; group++) {
            float groupStart = fromX + group * groupWidth + groupSpace / 2f;
            for (int s = 0; s < setCount; s++) {
                IBarDataSet set = getDataSetByIndex(s);
                if (group < set.getEntryCount()) {
                    set.getEntryForIndex(group).setX(groupStart + s * slot + slot / 2f);
                }
            }
        }
        notifyDataChanged();
    }
}
