/*
 * Drives the report editor under Robolectric. The main screen's add button or a history row starts
 * ServiceDetailSave for a result, and the test builds that activity from the started intent and
 * fills its fields. It then hands the editor's result back to the main screen, which shows the
 * saved day. The request field links the helpers, so openEditor must run before save for the same
 * editor. Each test registers the stopwatch before starting the main screen, so the editor has a
 * service to bind.
 */
package com.service.reports;

import static com.service.reports.MainPagesTest.addPublisher;
import static com.service.reports.MainPagesTest.historyRows;
import static com.service.reports.ReportScreen.idle;
import static com.service.reports.ReportScreen.shown;
import static com.service.reports.ReportScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A day of service recorded, edited and left in the editor opened from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDayTest {

    /**
     * The started-for-result request of the editor opened last; save and the tests deliver results
     * back against its intent.
     */
    private ShadowActivity.IntentForResult request;

    // Robolectric binds no service of its own: the editor's stopwatch is created here.
    static StopwatchService stopwatch() {
        Application app = RuntimeEnvironment.getApplication();
        StopwatchService service = Robolectric.buildService(StopwatchService.class).create().get();
        // Registers the service's binder under its component name, so a bindService for
        // StopwatchService connects to this very instance, which callers can then inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopwatchService.class), service.onBind(null));
        return service;
    }

    // The editor the main screen started, built from its intent.
    ServiceDetailSave openEditor(MainActivity main) {
        // Takes the next activity the main screen started for a result and fails unless it is the
        // editor.
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServiceDetailSave.class.getName(), request.intent.getComponent().getClassName());
        // setup() takes the editor through create, start and resume with the main screen's intent,
        // so a history row's intent opens that row's day.
        ServiceDetailSave editor = Robolectric.buildActivity(ServiceDetailSave.class, request.intent).setup().get();
        // Runs posted main-looper work so the editor is settled before the test touches its
        // fields.
        idle();
        return editor;
    }

    /**
     * field is the id of a compound row, not of the EditText; the text is set on the EditText with
     * id text inside it.
     */
    static void type(Activity screen, int field, String value) {
        ((EditText) screen.findViewById(field).findViewById(R.id.text)).setText(value);
    }

    /**
     * Presses the row's plus button times times, and zero presses nothing; for minutes, three
     * presses on 2 hours give 2h15 and six on 1 hour give 1:30, as the asserted totals show.
     */
    static void step(Activity screen, int field, int times) {
        for (int i = 0; i < times; i++)
            screen.findViewById(field).findViewById(R.id.plus_button).performClick();
    }

    // Save in the editor's menu, and the result handed back to the main screen.
    void save(MainActivity main, ServiceDetailSave editor) {
        // menu_resume saves: the editor must finish with RESULT_OK, and its result intent is then
        // delivered to the main screen as on a real return.
        shadowOf(editor).clickMenuItem(R.id.menu_resume);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Lets the main screen reload its cards and history after the result.
        idle();
    }

    /**
     * Types 2 hours, steps the minutes to 15 and adds counts, checks the Summary and history, then
     * reopens the row and steps the hours once so 3h15 is saved over the same day.
     */
    @Test
    public void aDayTypedInTheEditorIsSavedShownAndEdited() {
        // The counts that newer reports leave out are shown with the legacy fields setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefLegacy", true).commit();
        // The publisher must exist before the main screen starts; the database handle returned is
        // closed at once.
        addPublisher("Ann", "Lee", CommonUtils.now()).close();
        stopwatch();
        MainActivity main = start();

        main.findViewById(R.id.add_button).performClick();
        ServiceDetailSave editor = openEditor(main);
        type(editor, R.id.recordHours, "2");
        step(editor, R.id.recordMinutes, 3);
        type(editor, R.id.recordPlacements, "4");
        step(editor, R.id.recordVideo, 2);
        step(editor, R.id.recordReturnVisits, 1);
        save(main, editor);

        assertEquals("2h15", shown(main, R.id.card_hours));
        assertEquals(main.getString(R.string.title_placements) + ": 4", shown(main, R.id.card_placements));
        // One saved day gives one history row, read as its time followed by a semicolon.
        assertEquals("2h15;", historyRows(main));

        // The row opens the same day; a step of the hours is saved over it.
        MainPagesTest.clickHistoryRow(main, 0);
        editor = openEditor(main);
        // The reopened editor shows the typed 2, so the row opened the day just saved.
        assertEquals("2", ((EditText) editor.findViewById(R.id.recordHours).findViewById(R.id.text)).getText().toString());
        step(editor, R.id.recordHours, 1);
        save(main, editor);
        // Still one row: the edit replaced the day instead of adding another.
        assertEquals("3h15;", historyRows(main));
        assertEquals("3h15", shown(main, R.id.card_hours));
    }

    /**
     * The start/end dialog refuses a missing start and a backwards span, then sets the editor's
     * time to the span; back with changes prompts, and leaving cancels so nothing is stored.
     */
    @Test
    public void leavingWithChangesAsksFirstAndAStartAfterTheEndIsRefused() {
        addPublisher("Ann", "Lee", CommonUtils.now()).close();
        stopwatch();
        MainActivity main = start();
        main.findViewById(R.id.add_button).performClick();
        ServiceDetailSave editor = openEditor(main);
        step(editor, R.id.recordHours, 1);

        // The time from a start and an end: an empty start and an end before the start are refused.
        shadowOf(editor).clickMenuItem(2);
        // begin and end are the start and end time fields of the dialog the menu item opened.
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        EditText begin = manual.findViewById(R.id.editHoursLDC);
        EditText end = manual.findViewById(R.id.editMinutesLDC);
        end.setText("9:00");
        // With only an end typed, the positive button puts the required error on the start.
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(editor.getString(R.string.com_Required), begin.getError().toString());
        begin.setText("10:00");
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 10:00 to 9:00 runs backwards, so the end gets the order error and the dialog stays up.
        assertEquals(editor.getString(R.string.error_time_order), end.getError().toString());
        assertTrue(manual.isShowing());
        end.setText("11:30");
        // 10:00 to 11:30 is accepted and closes the dialog.
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(manual.isShowing());
        // The fields hold just the 1h30 span; the hour stepped in before was replaced, not added
        // to it.
        assertEquals("1", ((EditText) editor.findViewById(R.id.recordHours).findViewById(R.id.text)).getText().toString());
        assertEquals("30", ((EditText) editor.findViewById(R.id.recordMinutes).findViewById(R.id.text)).getText().toString());

        // Back asks first: stay keeps the editor, leave drops the day.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.back_key_exit_report), shadowOf(ask).getMessage().toString());
        // The negative button stays, so the editor keeps running.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(editor.isFinishing());
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second back, then the positive button, leaves without saving: RESULT_CANCELED and no
        // data go to the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        // No day was stored, so history is empty.
        assertEquals("", historyRows(main));
    }

    /**
     * Starts with two days, removes the first through its row menu and the other from the editor's
     * menu, leaving both history and the Summary's hours empty.
     */
    @Test
    public void aDayIsDeletedFromTheHistoryMenuAndFromTheEditor() {
        // With 2 and 3 passed, history lists two days, 2h00 and 3h00.
        addPublisher("Ann", "Lee", CommonUtils.now(), 2, 3).close();
        stopwatch();
        MainActivity main = start();
        ((ViewPager) main.findViewById(R.id.report_view_pager)).setCurrentItem(0);
        idle();
        assertEquals("2h00;3h00;", historyRows(main));

        // The row's menu (a long press), "delete", then OK.
        ListView list = MainPagesTest.page(main, ReportFragment.class).getListView();
        // Row 0 is the 2h00 day; the long press opens its item menu.
        list.getChildAt(0).performLongClick();
        idle();
        // Item 1 of that menu is delete, which asks again before the positive button removes the
        // day.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3h00;", historyRows(main));

        // The editor's "delete report" removes the day it shows.
        MainPagesTest.clickHistoryRow(main, 0);
        ServiceDetailSave editor = openEditor(main);
        // menu_discard asks for confirmation; after OK the editor finishes, and whatever result
        // code and data it set are delivered to the main screen.
        shadowOf(editor).clickMenuItem(R.id.menu_discard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertEquals("", historyRows(main));
        // The Summary has no time left to show.
        assertEquals("", shown(main, R.id.card_hours));
    }

    /**
     * Picks a date through the title, then types 2 hours and one study; save is refused until a
     * return visit is added, and the stored row holds day 10, one return visit and one study.
     */
    @Test
    public void beforeTheSimplerReportAStudyNeedsAReturnVisit() {
        ReportDatabase db = addPublisher("Ann", "Lee", CommonUtils.now());
        stopwatch();
        MainActivity main = start();
        main.findViewById(R.id.add_button).performClick();
        ServiceDetailSave editor = openEditor(main);
        // The title opens the day's date.
        ((View) editor.findViewById(R.id.titleText).getParent()).performClick();
        // Months in the date picker count from zero, so 5 is June.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2022, 5, 10);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        type(editor, R.id.recordHours, "2");
        type(editor, R.id.recordBibleStudies, "1");

        // Save with a study and no return visit keeps the editor open and puts the error on the
        // return-visits plus button.
        shadowOf(editor).clickMenuItem(R.id.menu_resume);
        assertFalse(editor.isFinishing());
        Button returnVisits = editor.findViewById(R.id.recordReturnVisits).findViewById(R.id.plus_button);
        assertEquals(editor.getString(R.string.MessageRevisitAddFirst), returnVisits.getError().toString());
        // One press adds the return visit, after which save goes through.
        returnVisits.performClick();
        save(main, editor);
        // Queries the same zero-based month 5 the picker used, from its first day; Day holds the
        // day of month picked.
        Cursor june = db.queryServiceReports(new CommonUtils.DateValue(2022, 5, 1), 1);
        assertTrue(june.moveToFirst());
        assertEquals(10, june.getInt(june.getColumnIndexOrThrow("Day")));
        assertEquals(1, june.getInt(june.getColumnIndexOrThrow("ReturnVisits")));
        assertEquals(1, june.getInt(june.getColumnIndexOrThrow("BibleStudies")));
        june.close();
        db.close();
    }
}
