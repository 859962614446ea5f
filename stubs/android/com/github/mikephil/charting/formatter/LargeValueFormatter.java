/**
 * Stand-in for MPAndroidChart's LargeValueFormatter (the library is not served here): shortens
 * large values with a thousands suffix, e.g. 1500 as "1.5k" and 2000000 as "2m".
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LargeValueFormatter extends ValueFormatter {

    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    private final DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));

    public LargeValueFormatter() {
    }

    @Override
    public String getFormattedValue(float value) {
        double scaled = value;
        int step = 0;
        while (Math.abs(scaled) >= 1000 && step < SUFFIXES.length - 1) {
            scaled /= 1000;
            step++;
        }
        // Rounding may carry 999.96k up to "1000k"; move it to the next suffix.
        if (Math.abs(Double.parseDouble(format.format(scaled))) >= 1000 && step < SUFFIXES.length - 1) {
            scaled /= 1000;
            step++;
        }
        return format.format(scaled) + SUFFIXES[step];
    }
}
