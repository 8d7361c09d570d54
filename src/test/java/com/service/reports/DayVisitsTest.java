/*
 * Robolectric tests on the service day editor, ServiceDetailSave, opened from the first row of the
 * main screen's history. Data is written with ReportDatabase and closed before the app starts.
 * Then the editor's buttons link a study and a visit, and the Report tab's list and the visit and
 * study fields are checked after each step. choose picks an entry from the latest popup list by
 * its title, and reportTab finds the fragment that holds the Report tab's list. Steps depend on
 * the earlier ones, since each removal acts on what the additions linked.
 */
package com.service.reports;

import static com.service.reports.MainPagesTest.addPublisher;
import static com.service.reports.MainPagesTest.clickHistoryRow;
import static com.service.reports.ReportScreen.find;
import static com.service.reports.ReportScreen.idle;
import static com.service.reports.ReportScreen.start;
import static com.service.reports.ServiceDayTest.stopwatch;
import static com.service.reports.ServiceTimerTest.field;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.placepicker.EditTextPlace;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Return visits and studies linked to a service day in its editor: the study buttons, the visit
 * button's list of people and the Report tab's menu, with the counts following.
 */
@RunWith(RobolectricTestRunner.class)
public class DayVisitsTest {

    // Picks an entry of the popup list shown last.
    static void choose(Activity activity, String title) {
        // Popup lists are windows of their own, added to the activity's window manager, so the
        // last added view is the list shown last.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> shown = windows.getViews();
        ListView list = find(shown.get(shown.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // A fresh row view from the adapter is enough for performItemClick, which calls
                // the list's item listener with that position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        // Fails with the missing title when no entry matches.
        throw new AssertionError(title + " not offered");
    }

    /**
     * Returns null if the Report tab's fragment hasn't been created yet.
     */
    static ServiceReportFragment reportTab(ServiceDetailSave editor) {
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments())
            if (fragment instanceof ServiceReportFragment)
                return (ServiceReportFragment) fragment;
        return null;
    }

    @Test
    public void studiesAndVisitsAreLinkedToTheDayAndRemovedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the app starts, so the screens read it when they open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLegacy", true).commit();
        DateValue now = CommonUtils.now();
        ReportDatabase db = addPublisher("Ann", "Lee", now, 2);
        db.insertInterested("Carl", "Diaz", null, null, 0, 1, 0, 0, null, null, null, null, new EditTextPlace(app, null), null);
        long dana = db.insertInterested("Dana", "Fox", null, null, 0, 0, 0, 0, null, null, null, null, new EditTextPlace(app, null), null);
        // Dana was visited on the day, before it was recorded.
        db.insertReturnVisit(dana, 0, false, db.buildReturnVisitValues(dana, new DateValue(now.year, now.month, 1), null, null, 1, 0,
                new DateValue(), null, null, 0, null));
        // Closed before the app starts, so the app's own connection sees all the rows.
        db.close();
        stopwatch();
        MainActivity main = start();
        ((ViewPager) main.findViewById(R.id.report_view_pager)).setCurrentItem(0);
        idle();
        // The history row opens the editor for a result, and the editor is built from the recorded
        // intent.
        clickHistoryRow(main, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ServiceDetailSave editor = Robolectric.buildActivity(ServiceDetailSave.class, request.intent).setup().get();
        idle();

        // A study with Carl from the studies' "+", then Dana's visit from the visit button.
        editor.findViewById(R.id.recordBibleStudies).findViewById(R.id.plus_button).performClick();
        // Carl, a person without a linked study, is offered in the "+" popup.
        choose(editor, "Carl Diaz");
        assertEquals(app.getString(R.string.MessageStudyAdded), ShadowToast.getTextOfLatestToast());
        ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(1);
        // The page change is applied by running the looper before the visit button is clicked.
        idle();
        editor.findViewById(R.id.fabRv).performClick();
        // Dana's visit was recorded before the day, and the visit button links it to the day.
        choose(editor, "Dana Fox");
        assertEquals(app.getString(R.string.MessageVisitAdded), ShadowToast.getTextOfLatestToast());
        // The day had a study already.
        assertEquals("2", field(editor, R.id.recordReturnVisits));
        // 2 studies: the one the day had already plus Carl's.
        assertEquals("2", field(editor, R.id.recordBibleStudies));
        // The Report tab lists what was linked here: Carl's study and Dana's visit.
        assertEquals(2, reportTab(editor).getListAdapter().getCount());

        // The studies' "-" drops Carl's study; the Report tab's menu unlinks Dana's visit.
        editor.findViewById(R.id.recordBibleStudies).findViewById(R.id.minus_button).performClick();
        idle();
        assertEquals(app.getString(R.string.MessageStudyRemoved), ShadowToast.getTextOfLatestToast());
        // Both counts drop by one, and the list keeps only Dana's visit.
        assertEquals("1", field(editor, R.id.recordReturnVisits));
        assertEquals("1", field(editor, R.id.recordBibleStudies));
        assertEquals(1, reportTab(editor).getListAdapter().getCount());
        // A long click on the remaining row opens its menu, entry 2 unlinks it, and a confirmation
        // follows.
        reportTab(editor).getListView().getChildAt(0).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A count of zero shows as an empty field, not "0".
        assertEquals("", field(editor, R.id.recordReturnVisits));
        assertEquals(0, reportTab(editor).getListAdapter().getCount());
    }
}
