/*
 * Bar-chart variant of BarChartLayout: it inflates the BarLayoutRes layout, whose chart view must
 * be a BarChart, and makes the bars fit the x range.
 */
package app.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

public abstract class SingleBarChartView extends BarChartLayout {
    
    protected BarChart barChart;
    
    public SingleBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs, BarLayoutRes.barLayoutRes);
        
        barChart = (BarChart) chart;
        barChart.setFitBars(true);
    }
    
}
