// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no package
// registry serves: only the members this app calls, written for it.
package com.github.mikephil.charting.renderer;

import android.graphics.RectF;

import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the x axis inside the chart's content area.
 */
public class XAxisRenderer {
    private final ViewPortHandler viewPortHandler;

    public XAxisRenderer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /**
     * The area the bars are drawn in; empty until the chart is laid out.
     */
    public RectF getGridClippingRect() {
        return new RectF(viewPortHandler.getContentRect());
    }
}
