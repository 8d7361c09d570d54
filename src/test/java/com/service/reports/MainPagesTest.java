package com.service.reports;

import static com.service.reports.ReportScreen.find;
import static com.service.reports.ReportScreen.idle;
import static com.service.reports.ReportScreen.shown;
import static com.service.reports.ReportScreen.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.NavigationDrawerFragment;

import navigation.NavigationItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's two pages: the drawer's publisher, the Summary cards and chart, the History
 * rows and their grouping.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {

    // A publisher with a day of service (and a study) on each given day of the month of the date.
    static ReportDatabase addPublisher(String first, String last, DateValue month, int... hoursPerDay) {
        ReportDatabase db = ReportScreen.addPublisher(first, last);
        addDays(db, month, hoursPerDay);
        return db;
    }

    static void addDays(ReportDatabase db, DateValue month, int... hoursPerDay) {
        for (int i = 0; i < hoursPerDay.length; i++)
            db.insertService(new DateValue(month.year, month.month, i + 1), hoursPerDay[i], 0, 0, 0, 0, 0, 0, 0, 1, null);
    }

    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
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
    static void chooseGroup(AppCompatActivity activity, int position) {
        activity.getSupportActionBar().getCustomView().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    @Test
    public void choosingAPublisherInTheDrawerReloadsBothPages() {
        DateValue now = CommonUtils.now();
        addPublisher("Ann", "Lee", now, 2).close();
        addPublisher("Bob", "Ray", now, 3, 4).close();
        MainActivity activity = start();
        assertEquals("Ann Lee", shown(activity, R.id.card_publisher));
        assertEquals("2h00;", historyRows(activity));

        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) drawer.getView();
        int bob = 0;
        while (!"Bob Ray".equals(((NavigationItems.Item) list.getAdapter().getItem(bob)).getTitle()))
            bob++;
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, list.getAdapter().getItemId(bob));
        idle();

        assertEquals("Bob Ray", shown(activity, R.id.card_publisher));
        assertEquals("7h00", shown(activity, R.id.card_hours));
        assertEquals("3h00;4h00;", historyRows(activity));
        assertEquals("Bob Ray", drawer.getSelectedItem().getTitle());
        // The choice is kept for the next start.
        activity.finish();
        assertEquals("Bob Ray", shown(start(), R.id.card_publisher));
    }

    @Test
    public void theSummaryShowsThePeriodAndATappedBarOpensItsMonth() {
        // A day in each month of the last service year: 2 hours in September, 1 in the others.
        DateValue september = new DateValue(CommonUtils.now().getSeasonStartYear() - 1, 8, 1);
        ReportDatabase db = addPublisher("Ann", "Lee", september, 2);
        for (int i = 1; i < 12; i++) {
            DateValue month = september.copy();
            month.addMonths(i);
            addDays(db, month, 1);
        }
        // This service year so far: an hour a month.
        for (DateValue month = new DateValue(september.year + 1, 8, 1); !month.isAfter(CommonUtils.today()); month.addMonths(1))
            addDays(db, month, 1);
        db.close();
        MainActivity activity = start();
        chooseGroup(activity, 1);
        // The months still to come are not missed: the average is shown.
        View average = activity.findViewById(R.id.card_average);
        assertEquals(View.VISIBLE, average.getVisibility());
        assertEquals("1h00", ((TextView) average.findViewById(R.id.MonthView)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        idle();

        assertEquals(september.getServiceYearLabel(), groupText(activity));
        assertEquals("13h00", shown(activity, R.id.card_hours));
        assertEquals("1h05", ((TextView) average.findViewById(R.id.MonthView)).getText().toString());
        assertEquals(activity.getString(R.string.bible_study) + ": 1.0", ((TextView) average.findViewById(R.id.StudiesView)).getText().toString());
        View graph = activity.findViewById(R.id.card_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        BarChart chart = find(graph, BarChart.class);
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
        assertEquals("2h00", shown(activity, R.id.card_hours));
    }

    @Test
    public void historyListsDaysOrMonthsStepsThroughThemAndOpensAMonth() {
        DateValue september = new DateValue(CommonUtils.now().getSeasonStartYear() - 1, 8, 1);
        DateValue october = september.copy();
        october.addMonths(1);
        ReportDatabase db = addPublisher("Ann", "Lee", september, 1);
        addDays(db, october, 2, 3);
        db.close();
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

    // Types the text into the note dialog shown last and confirms it.
    static void writeNote(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aNoteWrittenForAMonthShowsOnTheCardAndInTheHistory() {
        DateValue september = new DateValue(CommonUtils.now().getSeasonStartYear() - 1, 8, 1);
        addPublisher("Ann", "Lee", september, 2).close();
        MainActivity activity = start();
        chooseGroup(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        idle();

        // The card's menu: a note for the service year.
        ReportScreen.cardMenu(activity, R.id.card_menu_notes);
        assertEquals(september.getServiceYearLabel(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        writeNote("Campaign year");
        assertEquals("Campaign year", shown(activity, R.id.card_notes));

        // A month row's menu in the History: a note for that month, shown in the row and on its card.
        ((ViewPager) activity.findViewById(R.id.report_view_pager)).setCurrentItem(0);
        idle();
        page(activity, ReportFragment.class).getListView().getChildAt(0).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        writeNote("Pioneer school");
        ListView list = page(activity, ReportFragment.class).getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pioneer school", ((TextView) row.findViewById(R.id.notes)).getText().toString());
        clickHistoryRow(activity, 0);
        assertEquals("Pioneer school", shown(activity, R.id.card_notes));
    }

    // The line under the group chooser's title: the period shown.
    static String groupText(MainActivity activity) {
        android.view.ViewGroup title = (android.view.ViewGroup) activity.getSupportActionBar().getCustomView();
        return ((TextView) title.getChildAt(1)).getText().toString();
    }

}
