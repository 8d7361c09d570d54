// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no package
// registry serves: only the members this app calls, written for it.
package com.github.mikephil.charting.components;

/**
 * A short text drawn in the lower right corner of a chart; empty draws nothing.
 */
public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
