package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.NavigationDrawerFragment;

import navigation.NavigationItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's two pages: the drawer's publisher, the Summary cards and chart, the History
 * rows and their grouping.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {

    // A publisher with a day of service on each given day of the month of the given date.
    static long addPublisher(String first, String last, DateValue month, int... hoursPerDay) {
        Application app = RuntimeEnvironment.getApplication();
        ReportDatabase db = new ReportDatabase(app, false);
        db.open();
        long id = db.insertPublisher(db.buildContactValues(first, last, null, null, 0, ""));
        db.releaseHelper();
        addDays(new ReportUtils.PublisherInfo(id, first + " " + last, true), month, hoursPerDay);
        return id;
    }

    static void addDays(ReportUtils.PublisherInfo publisher, DateValue month, int... hoursPerDay) {
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), false, publisher);
        db.open();
        for (int i = 0; i < hoursPerDay.length; i++)
            db.insertService(new DateValue(month.year, month.month, i + 1), hoursPerDay[i], 0, 0, 0, 0, 0, 0, 0, 1, null);
        db.releaseHelper();
    }

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    // Loaders run on worker threads and deliver on the main looper.
    static void idle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The History rows' first lines (the day or the month).
    static String historyRows(MainActivity activity) {
        ListView list = page(activity, ReportFragment.class).getListView();
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == null)
                continue;
            View row = adapter.getView(i, null, list);
            TextView first = row.findViewById(R.id.row_hours);
            rows.append(first.getText()).append(';');
        }
        return rows.toString();
    }

    static void clickHistoryRow(MainActivity activity, int position) {
        ListView list = page(activity, ReportFragment.class).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    // The group chooser in the action bar: a tap opens the list, a tap on an entry picks it.
    static void chooseGroup(MainActivity activity, int position) {
        activity.getSupportActionBar().getCustomView().performClick();
        ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    @Test
    public void choosingAPublisherInTheDrawerReloadsBothPages() {
        DateValue now = CommonUtils.now();
        addPublisher("Ann", "Lee", now, 2);
        addPublisher("Bob", "Ray", now, 3, 4);
        MainActivity activity = start();
        assertEquals("Ann Lee", text(activity, R.id.card_publisher));
        assertEquals("2h00;", historyRows(activity));

        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) drawer.getView();
        int bob = 0;
        while (!"Bob Ray".equals(((NavigationItems.Item) list.getAdapter().getItem(bob)).getTitle()))
            bob++;
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, list.getAdapter().getItemId(bob));
        idle();

        assertEquals("Bob Ray", text(activity, R.id.card_publisher));
        assertEquals("7h00", text(activity, R.id.card_hours));
        assertEquals("3h00;4h00;", historyRows(activity));
        // The choice is kept for the next start.
        activity.finish();
        assertEquals("Bob Ray", text(start(), R.id.card_publisher));
    }

    @Test
    public void theSummaryShowsThePeriodAndATappedBarOpensItsMonth() {
        // A day in each month of the last service year: 2 hours in September, 1 in the others.
        DateValue september = new DateValue(CommonUtils.now().getSeasonStartYear() - 1, 8, 1);
        long id = addPublisher("Ann", "Lee", september, 2);
        for (int i = 1; i < 12; i++) {
            DateValue month = september.copy();
            month.addMonths(i);
            addDays(new ReportUtils.PublisherInfo(id, "Ann Lee", true), month, 1);
        }
        MainActivity activity = start();
        chooseGroup(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        idle();

        assertEquals(september.getServiceYearLabel(), groupText(activity));
        assertEquals("13h00", text(activity, R.id.card_hours));
        View average = activity.findViewById(R.id.card_average);
        assertEquals("1h05", ((TextView) average.findViewById(R.id.MonthView)).getText().toString());
        assertEquals(activity.getString(R.string.bible_study) + ": 1.0", ((TextView) average.findViewById(R.id.StudiesView)).getText().toString());
        View graph = activity.findViewById(R.id.card_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        BarChart chart = findChart(graph);
        assertEquals(12, chart.getData().getDataSets().get(0).getEntries().size());

        // A tap on the first bar (September) switches to that month.
        float y = chart.getHeight() - 30;
        for (float x = 0; x < chart.getWidth() && !groupText(activity).equals(september.format(activity)); x += 2) {
            long t = SystemClock.uptimeMillis();
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            idle();
        }
        assertEquals(september.format(activity), groupText(activity));
        assertEquals("2h00", text(activity, R.id.card_hours));
    }

    @Test
    public void historyListsDaysOrMonthsStepsThroughThemAndOpensAMonth() {
        DateValue september = new DateValue(CommonUtils.now().getSeasonStartYear() - 1, 8, 1);
        DateValue october = september.copy();
        october.addMonths(1);
        long id = addPublisher("Ann", "Lee", september, 1);
        addDays(new ReportUtils.PublisherInfo(id, "Ann Lee", true), october, 2, 3);
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.report_view_pager)).setCurrentItem(0);
        idle();

        // Months grouping: the days of a month, stepped with previous and next.
        assertEquals("", historyRows(activity));
        chooseGroup(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        idle();
        assertEquals(september.getServiceYearLabel(), groupText(activity));
        assertEquals("1h00;5h00;", historyRows(activity));

        // A month row opens that month's days; previous and next step by month, back returns.
        clickHistoryRow(activity, 1);
        assertEquals(october.format(activity), groupText(activity));
        assertEquals("2h00;3h00;", historyRows(activity));
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        idle();
        assertEquals("1h00;", historyRows(activity));
        shadowOf(activity).clickMenuItem(R.id.action_next);
        idle();
        assertEquals("2h00;3h00;", historyRows(activity));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(september.getServiceYearLabel(), groupText(activity));
        assertEquals("1h00;5h00;", historyRows(activity));
    }

    // The line under the group chooser's title: the period shown.
    static String groupText(MainActivity activity) {
        android.view.ViewGroup title = (android.view.ViewGroup) activity.getSupportActionBar().getCustomView();
        return ((TextView) title.getChildAt(1)).getText().toString();
    }

    static BarChart findChart(View view) {
        if (view instanceof BarChart)
            return (BarChart) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BarChart found = findChart(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
