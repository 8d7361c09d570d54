// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no package
// registry serves: only the members this app calls, written for it.
package com.github.mikephil.charting.components;

/**
 * A value axis, on the left or the right of the bars.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private float spaceTop = 10f;

    /**
     * Room over the tallest bar, in percent of the range.
     */
    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    /**
     * Sets the range from the data, with the room on top; an all-zero range still gets height 1.
     */
    @Override
    public void calculate(float dataMin, float dataMax) {
        super.calculate(dataMin, dataMax);
        float range = dataMax - getAxisMinimum();
        super.calculate(dataMin, range > 0 ? dataMax + range * spaceTop / 100f : getAxisMinimum() + 1f);
    }
}
