/**
 * Stand-in for MPAndroidChart's IndexAxisValueFormatter (the library is not served here): labels a
 * value with the label at its (rounded) index, or with nothing when no label has that index.
 */
package com.github.mikephil.charting.formatter;

import java.util.Collection;

public class IndexAxisValueFormatter extends ValueFormatter {

    private final String[] labels;

    public IndexAxisValueFormatter(String[] labels) {
        this.labels = labels != null ? labels.clone() : new String[0];
    }

    public IndexAxisValueFormatter(Collection<String> labels) {
        this(labels != null ? labels.toArray(new String[0]) : null);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= labels.length || labels[index] == null) {
            return "";
        }
        return labels[index];
    }
}
