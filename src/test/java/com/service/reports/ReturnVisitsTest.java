/*
 * Exercises the return-visit screens through the steps a user takes, using helpers imported from
 * PeopleSteps to move between activities, tap menus and wait until a list shows the expected rows.
 * Most tests seed the database through ReportScreen or seedVisits, then open the visit list from
 * the main screen's floating menu; the last test opens the person picker directly with an intent.
 * Reminders are checked through reminderTimes, which keeps only alarms carrying the return-visit
 * notify action, and exported tables through column, which parses the sheet the export wrote. The
 * list mixes month header rows with visit rows, so child positions and exported rows both count
 * the headers.
 */
package com.service.reports;

import static com.service.reports.MainPagesTest.chooseGroup;
import static com.service.reports.PeopleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.widgets.EditTextAutoComplete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Return visits: the list by period from the floating menu, a visit added or edited with its
 * reminders, and the visit table exported or shared.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnVisitsTest {

    // Ann has a visit planned this month, one next month and one with nothing planned.
    static void seedVisits() {
        // The visits below use person id 1, which relies on Ann being the first person in this
        // fresh database.
        ReportDatabase db = ReportScreen.addPublisher("Pat", "Doe");
        db.insertImportedInterested("Ann", "Lee", null, null, 0, 0, null, null, null, null, null, null, null);
        DateValue today = CommonUtils.today();
        DateValue nextMonth = today.copy();
        nextMonth.addMonths(1);
        // All three visits are dated today and differ only in the next-visit date, giving one
        // visit in this month's group, one in next month's and one with no next visit.
        db.insertReturnVisit(1, 0, false, db.buildReturnVisitValues(1, today, "10:00", "Magazine", 1, 0, today, "18:00", "This month", 0, null));
        db.insertReturnVisit(1, 0, false, db.buildReturnVisitValues(1, today, "11:00", "Tract", 1, 0, nextMonth, "18:00", "Next month", 0, null));
        // A null next date, hour and description make this the visit with nothing planned.
        db.insertReturnVisit(1, 0, false, db.buildReturnVisitValues(1, today, "12:00", "Unplanned", 1, 0, null, null, null, 0, null));
        db.close();
    }

    /**
     * Reads the next-visit description of each row in the first list fragment; header rows add
     * nothing, which is why two headers and two planned visits give two entries.
     */
    static List<String> planned(ReturnVisitsListActivity screen) {
        return rows(fragments(screen, ServiceReportFragment.class).get(0), R.id.service_report_row_description_next);
    }

    @Test
    public void theVisitsShowByThePeriodChosen() {
        seedVisits();
        MainActivity main = startMain();
        tapFloating(main, 2);
        ReturnVisitsListActivity screen = next(main, ReturnVisitsListActivity.class);
        // The visits with nothing planned under their header, then those planned from this month on.
        DateValue today = CommonUtils.today();
        // The default filter starts today with an open end, so both planned visits are in range.
        assertEquals(today.format(screen) + " -", filterLine(screen));
        expect(List.of("This month", "Next month"), () -> planned(screen));
        ServiceReportFragment list = fragments(screen, ServiceReportFragment.class).get(0);
        // Visits follow their group order: the unplanned one first, then this month's, then next
        // month's.
        assertEquals(List.of("Unplanned", "Magazine", "Tract"), rows(list, R.id.service_report_row_description));
        // Each group under its header: nothing planned, then the month of each next visit.
        DateValue nextMonth = today.copy();
        nextMonth.addMonths(1);
        assertEquals(List.of(screen.getString(R.string.Unscheduled), today.getMonthName(screen), nextMonth.getMonthName(screen)), rows(list, R.id.service_report_month));
        // With one visit per group, the five rows alternate header and visit, so headers are at 0,
        // 2 and 4; they are disabled so a tap does nothing.
        for (int header : new int[] { 0, 2, 4 })
            assertFalse(list.getListAdapter().isEnabled(header));
        // A search keeps only the rows, and their headers, of the people whose name matches.
        SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // A query matching no name empties the list, headers included.
        search.setQuery("olek", true);
        expect(List.of(), () -> rows(list, R.id.service_report_month));
        search.setQuery("ann", true);
        expect(List.of("This month", "Next month"), () -> planned(screen));
        // With a match all three headers return, since each of Ann's visits is in a different
        // group.
        assertEquals(3, rows(list, R.id.service_report_month).size());

        // Group 2 narrows the filter to the period holding today, so only this month's planned
        // visit stays; next and back then step that period.
        chooseGroup(screen, 2);
        expect(List.of("This month"), () -> planned(screen));
        assertEquals(today.format(screen), filterLine(screen));
        menuItem(screen, R.id.menu_next);
        expect(List.of("Next month"), () -> planned(screen));
        menuItem(screen, R.id.menu_back);
        menuItem(screen, R.id.menu_back);
        // Two steps back from next month reach last month, which has no planned visit.
        expect(List.of(), () -> planned(screen));

        // The week from today, and the calendar year.
        chooseGroup(screen, 0);
        DateValue week = today.copy();
        week.addDays(6);
        assertEquals(today.getLabel(screen) + " - " + week.getLabel(screen), filterLine(screen));
        chooseGroup(screen, 3);
        assertEquals(String.valueOf(today.year), filterLine(screen));
    }

    @Test
    public void removingTheNextVisitFromItsRowCancelsItsReminders() {
        // A visit planned tomorrow at 18:00, its reminder an hour before set as the editor sets it.
        ReportDatabase db = ReportScreen.addPublisher("Pat", "Doe");
        long ann = db.insertInterestedName("Ann Lee", 0);
        DateValue next = CommonUtils.today();
        next.addDays(1);
        long visit = db.insertReturnVisit(ann, 0, false, db.buildReturnVisitValues(ann, next, "", "Magazine", 1, 0, next, "18:00", "Bring the brochure", 2, null));
        db.close();
        ReturnVisitEditFragment.scheduleReminders(ReportScreen.app(), visit, next, "18:00", 2, ann, false);
        // Exactly one alarm: the mask 2 asks for a single reminder before the visit.
        assertEquals(1, reminderTimes().size());

        MainActivity main = startMain();
        tapFloating(main, 2);
        ReturnVisitsListActivity screen = next(main, ReturnVisitsListActivity.class);
        expect(List.of("Bring the brochure"), () -> planned(screen));
        // The idle lets the list lay out its children before one is fetched by position.
        shadowOf(Looper.getMainLooper()).idle();
        // the visit's row, under its month's header
        ViewGroup row = (ViewGroup) fragments(screen, ServiceReportFragment.class).get(0).getListView().getChildAt(1);
        ReportScreen.find(row, ImageButton.class).performClick();
        // The popup entry with id 19 and the confirmation after it remove the next visit, after
        // which the planned column is empty and its alarm must be gone.
        ReportScreen.popupItem(screen, 19);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        expect(List.of(), () -> planned(screen));
        assertEquals(List.of(), reminderTimes());
    }

    // Picks the date in the date field's picker, as a person does.
    static void pickDate(Activity screen, int id, DateValue date) {
        // Going through the dialog lets the screen's own date listener store the value.
        screen.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The year, month and day fields of DateValue are handed to the picker as they are.
        picker.updateDate(date.year, date.month, date.day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVisitAddedWithItsRemindersIsSavedAndTheAlarmsSet() {
        Application app = ReportScreen.app();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReportDatabase db = ReportScreen.addPublisher("Pat", "Doe");
        db.insertImportedInterested("Ann", "Lee", null, null, 0, 0, null, null, null, null, null, null, null);
        db.close();
        MainActivity main = startMain();
        tapFloating(main, 2);
        ReturnVisitsListActivity screen = next(main, ReturnVisitsListActivity.class);
        // The add button opens the visit editor as a new activity, which next picks up.
        screen.findViewById(R.id.btnAddPublisher).performClick();
        ReturnVisitDetailSave visit = next(screen, ReturnVisitDetailSave.class);

        ((EditTextAutoComplete) visit.findViewById(R.id.name)).setText("Ann Lee");
        type(visit, R.id.hour, "10:30");
        type(visit, R.id.description, "Left a magazine");
        ((CheckBox) visit.findViewById(R.id.alt)).setChecked(true);
        DateValue next = CommonUtils.today();
        next.addDays(3);
        pickDate(visit, R.id.dateNext, next);
        type(visit, R.id.hourNext, "18:00");
        type(visit, R.id.descriptionNext, "Bring the brochure");
        type(visit, R.id.notes, "Evenings only");
        // Reminders at the visit and a day before.
        visit.findViewById(R.id.topics).performClick();
        AlertDialog reminders = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(reminders).clickOnItem(0);
        // Item 0 gives 1 and item 6 gives 64 in the stored mask, which the Remind value of 1 + 64
        // checked below confirms.
        shadowOf(reminders).clickOnItem(6);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        menuItem(visit, R.id.menu_save);
        // Saving may first ask for confirmation, so the positive button is pressed only if the
        // editor is still open.
        if (!visit.isFinishing())
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(visit.isFinishing());
        // answer passes the finished editor's result to the list screen, which must then show the
        // new next visit.
        answer(screen, visit);
        expect(List.of("Bring the brochure"), () -> planned(screen));

        // Id 1 is the only visit in this fresh database.
        Bundle saved = ReportUtils.loadReturnVisitById(1, app);
        assertEquals(1, saved.getLong("idInterested"));
        assertEquals("10:30", saved.getString("Hour"));
        assertEquals("Left a magazine", saved.getString("Description"));
        assertEquals(1, saved.getInt("ReturnVisit"));
        assertEquals(next.day, saved.getInt("DayNext"));
        assertEquals("Evenings only", saved.getString("Notes"));
        assertEquals(1 + 64, saved.getInt("Remind"));

        long at = ReturnVisitEditFragment.toTimeMillis(next, "18:00");
        // The two alarms are the visit time and 24 hours before it, for example 18:00 three days
        // ahead and 18:00 two days ahead; reminderTimes sorts them so the order is fixed.
        assertEquals(List.of(at - 24 * 3600 * 1000L, at), reminderTimes());

        // Its row opens the visit's card, whose button edits it: without a next visit its
        // reminders go.
        ListView rows = fragments(screen, ServiceReportFragment.class).get(0).getListView();
        // The adapter's item id is the visit id, so the row is found by scanning for id 1 rather
        // than by counting past its header.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getItemIdAtPosition(i) == 1)
                rows.performItemClick(rows.getChildAt(i), i, 1);
        InterestedDetailActivity card = next(screen, InterestedDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Unticking the day-before reminder drops its alarm.
        card.findViewById(R.id.fab).performClick();
        visit = next(card, ReturnVisitDetailSave.class);
        visit.findViewById(R.id.topics).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping item 6 again unticks the day-before reminder, leaving a mask of 1 and a single
        // alarm at the visit time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        menuItem(visit, R.id.menu_save);
        if (!visit.isFinishing())
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(at), reminderTimes());
        card.findViewById(R.id.fab).performClick();
        visit = next(card, ReturnVisitDetailSave.class);
        // The editor reloads the saved next-visit text when the visit is opened again.
        assertEquals("Bring the brochure", ((EditText) visit.findViewById(R.id.descriptionNext)).getText().toString());
        visit.findViewById(R.id.dateNext).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEUTRAL).performClick();
        menuItem(visit, R.id.menu_save);
        assertTrue(visit.isFinishing());
        assertEquals(List.of(), reminderTimes());
        assertEquals(0, ReportUtils.loadReturnVisitById(1, app).getInt("YearNext"));
        // Close tells the main screen that a visit was saved.
        menuItem(screen, R.id.menu_ok);
        // RESULT_OK is what tells the main screen that a visit was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    static List<Long> reminderTimes() {
        List<Long> times = new ArrayList<>();
        // Filtering by the notify action ignores any other alarm the app has set.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(ReportScreen.app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if ("com.service.returnvisit.notify".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                times.add(alarm.getTriggerAtMs());
        // Sorting ascending makes the comparisons independent of the order the alarms were
        // scheduled in.
        Collections.sort(times);
        return times;
    }

    // The texts of a column of the exported table from its heading (row 5) on.
    static List<String> column(Uri table, int col) throws Exception {
        // jxl reads the .xls format, matching the application/vnd.ms-excel type the share sends.
        Sheet sheet = Workbook.getWorkbook(ReportScreen.app().getContentResolver().openInputStream(table)).getSheet(0);
        List<String> texts = new ArrayList<>();
        // Empty cells are skipped, so list indexes don't match sheet rows: a header with no text
        // in this column leaves no entry.
        for (int row = 5; row < sheet.getRows(); row++)
            if (!sheet.getCell(col, row).getContents().isEmpty())
                texts.add(sheet.getCell(col, row).getContents());
        return texts;
    }

    @Test
    public void theVisitTableIsExportedAndShared() throws Exception {
        Application app = ReportScreen.app();
        seedVisits();
        MainActivity main = startMain();
        tapFloating(main, 2);
        ReturnVisitsListActivity screen = next(main, ReturnVisitsListActivity.class);
        expect(List.of("This month", "Next month"), () -> planned(screen));

        // Exported: the file is in the export folder and a notification opens it.
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Counting first lets the wait detect the export's own new notification rather than an
        // earlier one.
        int before = notifications.size();
        menuItem(screen, R.id.menu_report_csv);
        waitFor(() -> notifications.size() > before);
        Notification done = notifications.getAllNotifications().get(notifications.size() - 1);
        assertEquals(app.getString(R.string.ServiceReports), shadowOf(done).getContentTitle().toString());
        // The file opened by the notification's content intent is the table parsed below.
        Uri file = shadowOf(done.contentIntent).getSavedIntent().getData();
        assertEquals(app.getString(R.string.Description), column(file, 3).get(0));
        // Entry 0 is the column heading; the three descriptions follow in list order.
        assertEquals(List.of("Unplanned", "Magazine", "Tract"), column(file, 3).subList(1, 4));
        // Each visit's date, with each month header's month, and the next visit's date.
        DateValue now = CommonUtils.today();
        DateValue nextMonth = now.copy();
        nextMonth.addMonths(1);
        String today = now.getLabel(app);
        // After the heading come the unplanned visit's date, this month's header, a visit date,
        // next month's header and a visit date; the unscheduled header has no text in this column.
        assertEquals(List.of(today, now.getMonthName(app), today, nextMonth.getMonthName(app), today), column(file, 0).subList(1, 6));
        // The unplanned visit has no next date, so the first entry after the heading is the next
        // date of the visit planned this month, which is today.
        assertEquals(today, column(file, 4).get(1));

        // Shared: the share sheet gets the same table.
        menuItem(screen, R.id.menu_report_csv_share);
        // Sharing starts a chooser; its EXTRA_INTENT holds the send intent whose stream is the
        // same table.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        assertEquals(List.of("Unplanned", "Magazine", "Tract"), column(send.getParcelableExtra(Intent.EXTRA_STREAM), 3).subList(1, 4));
    }

    @Test
    public void theEditButtonOfAVisitToPickPicksIt() {
        seedVisits();
        // The list a service day's new visit opens; its first page has the visits with nothing
        // planned.
        Intent pick = ReportUtils.buildInterestedListIntent(new ReportUtils.PublisherInfo(1, "Pat Doe", true), ReportScreen.app())
                .putExtra("ReturnVisits", true);
        CommonUtils.today().writeTo(pick);
        InterestedListActivity screen = Robolectric.buildActivity(InterestedListActivity.class, pick).setup().get();
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
        ServiceReportFragment visits = fragments(screen, ServiceReportFragment.class).get(0);
        expect(List.of("Unplanned"), () -> rows(visits, R.id.service_report_row_description));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) visits.getListView().getChildAt(0);
        ReportScreen.find(row, ImageButton.class).performClick();
        assertTrue(screen.isFinishing());
        // Id 3 is the unplanned visit, the third one seedVisits inserts.
        assertEquals(3, shadowOf(screen).getResultIntent().getLongExtra("_id", 0));
        // The visit screen takes it as a visit for the day, not as a person.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("ReturnVisits", 0));
    }
}
