// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no package
// registry serves: only the members this app calls, written for it.
package com.github.mikephil.charting.components;

/**
 * The axis under (or over) the bars.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
