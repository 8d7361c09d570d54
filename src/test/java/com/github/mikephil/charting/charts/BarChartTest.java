package com.github.mikephil.charting.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarChartTest {

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void reportsTheTappedBar() {
        BarChart chart = new BarChart(RuntimeEnvironment.getApplication());
        chart.setFitBars(true);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.setData(new BarData(new BarDataSet(Arrays.asList(
                new BarEntry(0, 4), new BarEntry(1, 2.5f), new BarEntry(2, 7)), "total")));
        chart.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 300, 200);
        final List<Object> selected = new ArrayList<Object>();
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                selected.add(e.getX());
                selected.add(h.getDataSetIndex());
            }

            @Override
            public void onNothingSelected() {
                selected.add("nothing");
            }
        });
        // fitBars pads the x range by half a bar on each side
        assertEquals(-0.425f, chart.getXAxis().getAxisMinimum(), 1e-4);
        assertEquals(2.425f, chart.getXAxis().getAxisMaximum(), 1e-4);

        float middle = chart.toPixelX(1f);
        tap(chart, middle, chart.toPixelY(1f));
        // between two bars
        tap(chart, (chart.toPixelX(1f) + chart.toPixelX(2f)) / 2, chart.toPixelY(1f));

        assertEquals(Arrays.asList(1f, 0, "nothing"), selected);
        assertTrue(chart.getRendererXAxis().getGridClippingRect().width() > 0);
    }
}
