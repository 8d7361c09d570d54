/*
 * Draws a bar chart of report totals per period and reports which bar the user taps. bindGraph
 * stores the start date and period type. The selection listener later uses them to turn a bar's x
 * offset into a date and pass a DataItem to notifyDataClick. With fewer than two entries the chart
 * is hidden. Any exception during binding is logged, not thrown.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.chart.BarChartLayout;
import app.chart.SingleBarChartView;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import util.ErrorLogger;

public class CardReportGraph extends SingleBarChartView {
    /**
     * Both fields are set by bindGraph and read by the value-selected listener.
     */
    private CommonUtils.DateValue startDate;
    private int periodType;

    public void bindGraph(ReportDatabase.ReportRequest data) {
        int visibility;

        startDate = data.startDate;
        periodType = data.totals.periodType;

        try {
            // Clears any old highlight before new data arrives, so a selection never points at a
            // bar from the previous data.
            barChart.highlightValues(null);
            // если данных меньше двух, скрыть график
            if (data.entries != null && data.entries.size() > 1) {
                // есть данные в наличии
                BarDataSet dataSet = new BarDataSet(data.entries, context.getString(R.string.report_total));
                dataSet.setColor(AppUtils.getAccentColor(context));
                dataSet.setValueTextColor(AppUtils.getColorCompat(context, R.color.textInverse));
                dataSet.setValueFormatter(new DecimalValueFormatter());
                int count = data.entries.size();
                // Value text shrinks as bars grow: 5 bars get 7, 15 get 6, and 25 get 5.
                if (count < 10) dataSet.setValueTextSize(7.0f);
                    else if (count < 20) dataSet.setValueTextSize(6.0f);
                    else dataSet.setValueTextSize(5.0f);
                BarData barData = new BarData(dataSet);
                // Scales the default width by bar count: up to 3 bars use 0.55 of it, 4 or 5 use
                // 0.7, exactly 6 use 0.9, and more than 6 keep it unchanged.
                float width = barData.getBarWidth();
                if (count <= 3)
                    barData.setBarWidth(width * 0.55f);
                else if (count < 6)
                    barData.setBarWidth(width * 0.7f);
                else if (count == 6)
                    barData.setBarWidth(width * 0.9f);
                barChart.setData(barData);
                // The axis labels are derived from the start date and whether the chart can
                // scroll.
                barChart.getXAxis().setValueFormatter(
                    new BarChartLayout.ValueFormatter(context, startDate, canScroll())
                );
                barChart.invalidate();
                visibility = VISIBLE;
            } else visibility = GONE;
            setVisibility(visibility);
            // Resets any zoom, so a new data set starts fully in view.
            barChart.fitScreen();
        } catch (Exception e) {
            ErrorLogger.logError(e, context);
        }
    }

    public CardReportGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                if ((null != startDate) && (null != entry)) {
                    // Entry x is the offset in periods from the start date, so x = 2 shifts a copy
                    // by 2. The copy leaves startDate unchanged.
                    CommonUtils.DateValue selection = startDate.copy();
                    selection.addMonths((int)entry.getX());
                    // The selected date is paired with the stored period type, and the highlight's
                    // data set index goes along with it.
                    CommonUtils.DataItem stats = new CommonUtils.DataItem(selection, periodType);
                    notifyDataClick(stats, highlight.getDataSetIndex());
                }
            }
            @Override
            public void onNothingSelected() {
                Log.e("TAG", "onValueSelected: " );
            }
        });
    }

    // форматирование диаграммы
    public static class DecimalValueFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Whole values drop the fraction, so 3.0 shows as "3" and 2.5 shows as "2.50". The
            // format uses the default locale.
            if (0 == value % 1)
                // если значение - целое, не показываем десятые доли
                return String.valueOf((int) value);
            else
                return String.format("%.2f", value);
        }
    }

}
