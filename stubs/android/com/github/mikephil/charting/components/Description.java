/**
 * Stand-in for MPAndroidChart's Description (the library is not served here): the chart's
 * description component; the app only switches it on or off.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    public Description() {
    }
}
