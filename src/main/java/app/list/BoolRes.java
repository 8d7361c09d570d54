package app.list;

public abstract class BoolRes {
    /**
     * True where a side panel narrows the chart in landscape (large screens); BarChartLayout then
     * leaves ChartMarginRes.chartPaddingRes free.
     */
    public static final int useChartPadding;

    static {
        useChartPadding = R.bool.use_chart_padding;
    }
}
