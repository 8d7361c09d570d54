// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no package
// registry serves: only the members this app calls, written for it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;

/**
 * Vertical bars, one per entry at its x, with its value over it. A tapped bar is highlighted
 * and reported to the listener.
 */
public class BarChart extends BarLineChartBase {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean fitBars = false;
    private Highlight highlight;
    private OnChartValueSelectedListener selectionListener;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * With fitBars the x range leaves room for the whole first and last bar.
     */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        calculateRanges();
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        calculateRanges();
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /**
     * Highlights the bar of the first highlight; null or none clears the highlight.
     */
    public void highlightValues(Highlight[] highs) {
        highlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    private void calculateRanges() {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0f, maxY = 0f;
        if (data != null) {
            for (BarDataSet set : data.getDataSets()) {
                for (BarEntry entry : set.getEntries()) {
                    minX = Math.min(minX, entry.getX());
                    maxX = Math.max(maxX, entry.getX());
                    minY = Math.min(minY, entry.getY());
                    maxY = Math.max(maxY, entry.getY());
                }
            }
        }
        if (minX > maxX) {
            minX = 0f;
            maxX = 1f;
        }
        float half = fitBars && data != null ? data.getBarWidth() / 2f : 0f;
        xAxis.calculate(minX - half, Math.max(maxX + half, minX + half + 0.01f));
        axisLeft.calculate(minY, maxY);
        axisRight.calculate(minY, maxY);
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (data == null) {
            return;
        }
        float half = data.getBarWidth() / 2f;
        float base = toPixelY(Math.max(0f, axisLeft.getAxisMinimum()));
        for (int i = 0; i < data.getDataSets().size(); i++) {
            BarDataSet set = data.getDataSets().get(i);
            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTextSize(set.getValueTextSize() * density);
            for (BarEntry entry : set.getEntries()) {
                boolean selected = highlight != null && highlight.getDataSetIndex() == i && highlight.getX() == entry.getX();
                // A highlighted bar is painted at 70% of its own color here, unlike
                // MPAndroidChart, which draws the data set's highlight color over the bar.
                barPaint.setColor(selected ? darker(set.getColor()) : set.getColor());
                float top = toPixelY(entry.getY());
                canvas.drawRect(toPixelX(entry.getX() - half), Math.min(top, base),
                        toPixelX(entry.getX() + half), Math.max(top, base), barPaint);
                String label = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(entry.getY(), entry, i, viewPortHandler)
                        : new DecimalFormat("#.#").format(entry.getY());
                canvas.drawText(label, toPixelX(entry.getX()), Math.min(top, base) - 2f * density, valuePaint);
            }
        }
    }

    private static int darker(int color) {
        return Color.rgb(Color.red(color) * 7 / 10, Color.green(color) * 7 / 10, Color.blue(color) * 7 / 10);
    }

    @Override
    protected void onTapped(float x, float y) {
        Highlight hit = null;
        BarEntry hitEntry = null;
        if (data != null && content().contains(x, y)) {
            float half = data.getBarWidth() / 2f;
            for (int i = 0; i < data.getDataSets().size() && hit == null; i++) {
                for (BarEntry entry : data.getDataSets().get(i).getEntries()) {
                    // A tap counts only inside a bar's width, and tapping the highlighted bar
                    // again keeps it highlighted. MPAndroidChart picks the nearest entry and
                    // clears the highlight on a second tap of the same bar.
                    if (x >= toPixelX(entry.getX() - half) && x <= toPixelX(entry.getX() + half)) {
                        hit = new Highlight(entry.getX(), i);
                        hitEntry = entry;
                        break;
                    }
                }
            }
        }
        highlight = hit;
        invalidate();
        if (selectionListener != null) {
            if (hit != null) {
                selectionListener.onValueSelected(hitEntry, hit);
            } else {
                selectionListener.onNothingSelected();
            }
        }
    }
}
