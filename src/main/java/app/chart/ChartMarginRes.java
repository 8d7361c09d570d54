package app.chart;

public abstract class ChartMarginRes {
    /**
     * Dimension resources used by the bar charts.
     */
    public static final int chartMarginRes;
    public static final int chartPaddingRes;

    static {
        // Both values are passed to getResources().getDimension in BarChartLayout.
        chartMarginRes = 2131165289;
        chartPaddingRes = 2131165303;
    }
}
