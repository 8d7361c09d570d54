/*
 * Resource ids that BarChartLayout looks up for its title and chart views.
 */
package app.chart;

public abstract class ChartViewIds {
    public static final int chartViewId;
    public static final int titleViewId;

    static {
        chartViewId = R.id.chart_bar;
        titleViewId = R.id.title;
    }
}
