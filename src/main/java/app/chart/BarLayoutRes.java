/*
 * Holds the layout resource id that SingleBarChartView inflates.
 */
package app.chart;

public abstract class BarLayoutRes {
    public static final int barLayoutRes;

    static {
        barLayoutRes = 2131492896;
    }
}
