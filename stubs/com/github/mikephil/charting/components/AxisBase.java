// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no package
// registry serves: only the members this app calls, written for it.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * An axis of a chart: its range, the step between labels and how a label is written.
 */
public abstract class AxisBase {
    private boolean drawLabels = true;
    private boolean customMinimum = false;
    private float minimum = 0f;
    private float maximum = 0f;
    private float granularity = 0f;
    private IAxisValueFormatter valueFormatter;

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /**
     * Fixes the lowest value of the axis; without it the axis starts at the data.
     */
    public void setAxisMinimum(float min) {
        customMinimum = true;
        minimum = min;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    /**
     * Sets the range from the data: a fixed minimum is kept.
     */
    public void calculate(float dataMin, float dataMax) {
        if (!customMinimum) {
            minimum = dataMin;
        }
        maximum = dataMax;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return new DecimalFormat("#.#").format(value);
    }

    /**
     * The widest of the labels at the ends and the middle of the range.
     */
    public String getLongestLabel() {
        String longest = "";
        for (int i = 0; i <= 2; i++) {
            String label = getFormattedLabel(minimum + (maximum - minimum) * i / 2);
            if (label.length() > longest.length()) {
                longest = label;
            }
        }
        return longest;
    }
}
