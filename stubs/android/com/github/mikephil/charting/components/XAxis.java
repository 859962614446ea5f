/**
 * Stand-in for MPAndroidChart's XAxis (the library is not served here): the horizontal axis, with
 * its label rotation.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    private float labelRotationAngle;

    public XAxis() {
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    public void setLabelRotationAngle(float angle) {
        this.labelRotationAngle = angle;
    }
}
