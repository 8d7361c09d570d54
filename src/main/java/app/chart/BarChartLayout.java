/*
 * Base view for the app's bar charts. The constructor inflates a layout chosen by the subclass,
 * finds the title and chart views, sets up the axes and zoom-linked dragging, and sizes the
 * chart's height from the screen dimensions. Subclasses reach the chart through the chart field
 * and label the x axis in months with ValueFormatter. They report taps through notifyDataClick to
 * the listener given to setOnClickDataListener, and can ask canScroll whether the x range outgrows
 * the visible width.
 */
package app.chart;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.mpandroidchart.VerticalTextView;

import app.list.BoolRes;

public abstract class BarChartLayout extends LinearLayout {
    
    /**
     * Null until setOnClickDataListener is called; while it is null, notifyDataClick does nothing.
     */
    protected OnDataClickListener listener = null;
    
    protected Context context;
    
    protected VerticalTextView titleView;
    
    /**
     * Typed as BarLineChartBase so this layout serves any bar-line chart; subclasses cast it to
     * the concrete type their layout holds.
     */
    BarLineChartBase chart;
    
    /**
     * layoutResId must hold a VerticalTextView with ChartViewIds.titleViewId and a
     * BarLineChartBase with ChartViewIds.chartViewId; otherwise a cast fails or the chart calls
     * below throw on null.
     */
    public BarChartLayout(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs);
        this.context = context;
        
        // Attaching the views to this layout (third argument true) lets the findViewById calls
        // below find the inflated children.
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        
        titleView = (VerticalTextView) findViewById(ChartViewIds.titleViewId);
        
        chart = (BarLineChartBase) findViewById(ChartViewIds.chartViewId);
        
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        
        YAxis rightAxis = chart.getAxis(YAxis.AxisDependency.RIGHT);
        // The right axis keeps no labels, but its minimum and top space are set like the left
        // axis's so both scale alike.
        rightAxis.setDrawLabels(false);
        
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getAxisRight().setAxisMinimum(0f);
        // Both axes start at zero and leave 20% of the value range empty above the tallest bar.
        chart.getAxisLeft().setSpaceTop(20f);
        chart.getAxisRight().setSpaceTop(20f);
            
        // Whole-unit x steps, so ValueFormatter, which truncates to whole months, never gets two
        // labels for the same month.
        chart.getXAxis().setGranularity(1f);
        
        chart.getDescription().setText("");
        
        // Starts off because the chart starts fully zoomed out (fitScreen at the end);
        // onChartScale switches it later.
        chart.setDragEnabled(false);
        
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // not implemented
            }
            
            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // not implemented
            }
            
            @Override
            public void onChartLongPressed(MotionEvent me) {
                // not implemented
            }
            
            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                // not implemented
            }
            
            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // not implemented
            }
            
            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                // not implemented
            }
            
            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // dragging only makes sense while zoomed in; scaleX and scaleY are only this
                // gesture's step, so the chart's own zoom decides
                chart.setDragEnabled(!chart.isFullyZoomedOut());
            }
            
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // not implemented
            }
        });
        
        // chart height follows the screen width, clamped to a fixed range
        float chartbarHeight;
        
        float chartMargin = getResources().getDimension(
                ChartMarginRes.chartMarginRes);
        
        float screenHeightDp = AppUtils.getScreenHeightDp(context);
        float screenWidthDp = AppUtils.getScreenWidthDp(context);
        float screenHeightPx = AppUtils.dpToPixelsScaled(context, screenHeightDp);
        float screenWidthPx = AppUtils.dpToPixelsScaled(context, screenWidthDp);
        
        // Landscape: the width, minus the optional padding resource, less four margins, times
        // 0.47. For 2000 × 1000 px with a 50 px margin and no padding that is (2000 − 200) × 0.47
        // = 846, which is then cut to half the height, 500.
        if (screenWidthPx > screenHeightPx) {
            if (getResources().getBoolean(BoolRes.useChartPadding)) {
                screenWidthPx -= getResources().getDimension(
                        ChartMarginRes.chartPaddingRes);
            }
            
            chartbarHeight = (screenWidthPx - ((chartMargin) * 4)) * 0.47f;
            
            if (screenWidthPx > screenHeightPx) {
                // Half the screen height takes precedence over the dp range; only a value within
                // that half is then clamped between 156 and 218 dp.
                if (chartbarHeight > (screenHeightPx * 0.5f)) {
                    chartbarHeight = screenHeightPx * 0.5f;
                }
                else {
                    final float minCharbarHeight = AppUtils
                            .dpToPixels(156.0f, context);
                    if (chartbarHeight < minCharbarHeight) {
                        chartbarHeight = minCharbarHeight;
                    }
                    else {
                        final float maxCharbarHeight = AppUtils
                                .dpToPixels(218.0f, context);
                        if (chartbarHeight > maxCharbarHeight) {
                            chartbarHeight = maxCharbarHeight;
                        }
                    }
                }
            }
            else {
                final float minCharbarHeight = AppUtils.dpToPixels(156.0f, context);
                if (chartbarHeight < minCharbarHeight) {
                    chartbarHeight = minCharbarHeight;
                }
                else {
                    final float maxCharbarHeight = AppUtils.dpToPixels(226.0f, context);
                    if (chartbarHeight > maxCharbarHeight) {
                        chartbarHeight = maxCharbarHeight;
                    }
                }
            }
        }
        else {
            // Portrait: two margins instead of four, clamped to 156–226 dp. With a 1080 px width
            // and a 48 px margin, (1080 − 96) × 0.47 = 462.48, which is raised if 156 dp comes to
            // more pixels than that.
            chartbarHeight = (screenWidthPx - ((chartMargin) * 2)) * 0.47f;
            final float minCharbarHeight = AppUtils.dpToPixels(156.0f, context);
            if (chartbarHeight < minCharbarHeight) {
                chartbarHeight = minCharbarHeight;
            }
            else {
                final float maxCharbarHeight = AppUtils.dpToPixels(226.0f, context);
                if (chartbarHeight > maxCharbarHeight) {
                    chartbarHeight = maxCharbarHeight;
                }
            }
        }
        final ViewGroup.LayoutParams layoutParams = chart.getLayoutParams();
        // Truncated to whole pixels; only the height is changed, and the width set by the layout
        // stays.
        layoutParams.height = (int) chartbarHeight;
        chart.setLayoutParams(layoutParams);
        // Resets any zoom, which matches the drag state set above.
        chart.fitScreen();
    }
    
    /**
     * X-axis formatter that treats each axis value as a month offset from firstMonth.
     */
    public static class ValueFormatter implements IAxisValueFormatter {
        private Context context;
        private CommonUtils.DateValue firstMonth;
        private boolean abbreviate;
        
        public ValueFormatter(Context context, CommonUtils.DateValue firstMonth, boolean abbreviate) {
            this.context = context;
            this.firstMonth = firstMonth;
            this.abbreviate = abbreviate;
        }
        
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // addMonths acts on the copy, so firstMonth is not changed between calls. A value of
            // 2.7 is truncated to 2, meaning two months after firstMonth.
            CommonUtils.DateValue date = this.firstMonth.copy();
            date.addMonths((int) value);
            String monthName = CommonUtils.getName(context, date.month);
            // With abbreviate on, names longer than three characters keep their first three;
            // shorter names pass unchanged.
            return abbreviate && monthName.length() > 3 ? monthName.substring(0, 3) : monthName;
        }
    }
    
    public static interface OnDataClickListener {
        void onDataClick(View view, CommonUtils.DataItem item, int position);
    }
    
    /**
     * Passes this layout as the view, so a listener shared by several charts can tell them apart.
     */
    protected void notifyDataClick(CommonUtils.DataItem item, int position) {
        if (listener != null) {
            listener.onDataClick(this, item, position);
        }
    }
    
    /** Whether the x range holds more bars than fit at 72 dp each. */
    protected boolean canScroll() {
        RectF viewRect = chart.getRendererXAxis().getGridClippingRect();
        // Before layout the clipping rect is empty, so the width is estimated as the screen width
        // in dp, less 40 dp times (label length / 3 + 1) with integer division, less 48 dp. For a
        // 4-character label on a 360 dp screen this gives 360 − 80 − 48 = 232.
        float widthDp = viewRect.width() <= 0 ?
               (AppUtils.getScreenWidthDp(context)
               - ((int) (chart.getAxisLeft().getLongestLabel().length()/3) + 1)*40)
               - 48 :
               AppUtils.pixelsToDpScaled(context, viewRect.width());
        float widthBars = 72;
        // Truncated: 232 dp / 72 gives 3 bars.
        int baseBarNums = (int) (widthDp / widthBars);
        // Axis maximum minus minimum, truncated. A range of 0 to 11 gives 11, so with 3 fitting
        // bars canScroll returns true.
        int numEntries = (int) (chart.getXAxis().getAxisMaximum()
                - chart.getXAxis().getAxisMinimum());
        
        return baseBarNums < numEntries;
    }
    
    public void setOnClickDataListener(OnDataClickListener listener) {
        this.listener = listener;
    }
}
