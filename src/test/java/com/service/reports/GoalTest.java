/*
 * Robolectric tests that open GoalSaveActivity from the main screen's goal card menu, set hours
 * and pioneer status on its month and service year pages, return the result to the main screen,
 * and check the goal card. goalPage shows a page and finds its fragment by argument, and goalLine
 * reads one line of the goal card. The first test needs saving and handing back the editor's
 * result before the card appears. The card then shows the month or the year, as chosen with
 * chooseGroup. The second test checks the daily goal dialog's total against the days left in the
 * current month.
 */
package com.service.reports;

import static com.service.reports.MainPagesTest.addPublisher;
import static com.service.reports.MainPagesTest.chooseGroup;
import static com.service.reports.ReportScreen.cardMenu;
import static com.service.reports.ReportScreen.idle;
import static com.service.reports.ReportScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/**
 * Goals and pioneer status set in GoalSaveActivity from the main screen, and the goal card's
 * progress against them.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalTest {

    // The goal editor's page for the month (0) or the service year (1).
    static View goalPage(GoalSaveActivity editor, int page) {
        ((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(page);
        // Running the looper after the page change lets the pager create and attach the page's
        // fragment before it is looked up.
        idle();
        // Pages are told apart by their DEFAULT_OPTION_KEY argument: 1 for the month page, 5 for
        // the year page; null is returned if none matches.
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments())
            if (fragment.getArguments() != null && fragment.getArguments().getInt(ReportUtils.DEFAULT_OPTION_KEY) == (page == 0 ? 1 : 5))
                return fragment.getView();
        return null;
    }

    static String goalLine(Activity activity, int id) {
        // Reads only from within the goal card, so ids used elsewhere on the screen can't match.
        return ((TextView) activity.findViewById(R.id.card_goal).findViewById(id)).getText().toString();
    }

    @Test
    public void theMonthsAndTheYearsGoalsAreSavedAndTheGoalCardShowsWhatIsLeft() {
        DateValue now = CommonUtils.now();
        ReportDatabase db = addPublisher("Ann", "Lee", now, 10);
        // The service day with 2 in this position supplies the credit hours checked below.
        db.insertService(now, 0, 0, 2, 0, 0, 0, 0, 0, 0, null);
        db.close();
        MainActivity main = start();
        // With no goal saved, the card stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.card_goal).getVisibility());

        cardMenu(main, R.id.card_menu_goal);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        GoalSaveActivity editor = Robolectric.buildActivity(GoalSaveActivity.class, request.intent).setup().get();
        idle();
        // Each pioneer type fills its hours: the month's auxiliary and regular, the year's regular.
        View month = goalPage(editor, 0);
        ((RadioButton) month.findViewById(R.id.rgAuxiliaryPioneer)).performClick();
        // Each radio button fills the hours field itself; the regular pioneer click then replaces
        // the 30 with 50.
        assertEquals("30", ((EditText) month.findViewById(R.id.goalHours)).getText().toString());
        ((RadioButton) month.findViewById(R.id.rgRegularPioneer)).performClick();
        assertEquals("50", ((EditText) month.findViewById(R.id.goalHours)).getText().toString());
        View year = goalPage(editor, 1);
        ((RadioButton) year.findViewById(R.id.rgRegularPioneer)).performClick();
        assertEquals("600", ((EditText) year.findViewById(R.id.goalHours)).getText().toString());
        // OK finishes the editor; its result is then handed to the main screen by hand, as the
        // system would.
        shadowOf(editor).clickMenuItem(R.id.menu_ok);
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.card_goal).getVisibility());
        // A regular pioneer's two hours of credit count.
        assertEquals("12h00", goalLine(main, R.id.MonthView));
        // The month goal is the 50 hours from the last pioneer choice on the month page.
        assertEquals(main.getString(R.string.goal_points) + ": 50h00", goalLine(main, R.id.GoalView));
        // 50h00 − 12h00 = 38h00 left.
        assertEquals(main.getString(R.string.formatted_remains) + ": 38h00", goalLine(main, R.id.StatusView));

        // The service year's card measures the year against the year's goal.
        chooseGroup(main, 1);
        // For the year, 600h00 − 12h00 = 588h00, since the year so far holds only this month's
        // hours.
        assertEquals(main.getString(R.string.goal_points) + ": 600h00", goalLine(main, R.id.GoalView));
        assertEquals(main.getString(R.string.formatted_remains) + ": 588h00", goalLine(main, R.id.StatusView));

        // A tap on the card opens the year's goals as they were saved.
        main.findViewById(R.id.card_goal).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        // Request code 11 is the card tap's request, distinct from the card menu's.
        assertEquals(11, request.requestCode);
        editor = Robolectric.buildActivity(GoalSaveActivity.class, request.intent).setup().get();
        idle();
        year = goalPage(editor, 1);
        assertEquals("600", ((EditText) year.findViewById(R.id.goalHours)).getText().toString());
        // The saved status comes back, along with the hours.
        assertTrue(((RadioButton) year.findViewById(R.id.rgRegularPioneer)).isChecked());
    }

    @Test
    public void theMonthsDayGoalsCountOnlyFromToday() {
        // Closed before start so the app opens its own connection.
        ReportScreen.addPublisher("Ann", "Lee").close();
        MainActivity main = start();
        cardMenu(main, R.id.card_menu_goal);
        GoalSaveActivity editor = Robolectric.buildActivity(GoalSaveActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // The button opens the dialog where each weekday gets its own hours.
        goalPage(editor, 0).findViewById(R.id.btnEditGoal).performClick();
        AlertDialog goals = ShadowAlertDialog.getLatestAlertDialog();
        // An hour on each day of the week, and nothing recorded yet this month.
        for (int day : new int[] {R.id.mondayGoal, R.id.tuesdayGoal, R.id.wednesdayGoal, R.id.thursdayGoal, R.id.fridayGoal, R.id.saturdayGoal, R.id.sundayGoal})
            ((EditText) goals.findViewById(day).findViewById(R.id.HoursEdit)).setText("1");
        Calendar today = Calendar.getInstance();
        // Today is counted: on the 10th of a 31-day month, 31 − 10 + 1 = 22 days, and at one hour
        // a day the total is 22h00.
        int daysLeft = today.getActualMaximum(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH) + 1;
        assertEquals(editor.getString(R.string.info_month_total, daysLeft + "h00"),
                ((TextView) goals.findViewById(R.id.goalPioneerTotal)).getText().toString());
    }
}
