/*
 * Drives the Import settings end to end under Robolectric. Each test writes a small .xls file into
 * the app's cache directory with jxl and taps an import entry on the settings screen. It then
 * confirms the help dialog, answers the document picker with the file's Uri and polls the main
 * looper until a result dialog shows. The result message is checked against the app's plural
 * strings, and the imported rows are read back through ReportDatabase. The last test covers the
 * entry that hands data over from another app: a not-installed message first, then a launch once
 * the package manager resolves that app's launcher activity.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.service.common.CommonUtils.DateValue;
import com.service.common.preferences.MainPreferencesBase;

import java.io.File;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Import from a spreadsheet, from the Import settings: the help, the file, the rows in the
 * database and the result with the rows that failed.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Opens the settings screen on the PREFS_IMPORT preferences, starting from the screen
     * Screens.launch returns; each test starts from here.
     */
    private static MainPreferencesBase openImport() throws Exception {
        return Screens.openSettings(Screens.launch(), "PREFS_IMPORT");
    }

    /**
     * Writes the rows into the first sheet of a new workbook in the cache directory and returns
     * the file's Uri. Each value's row and column index become its cell position, so rows[0] is
     * the sheet's top row.
     */
    private static Uri sheet(String name, Object[][] rows) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("Sheet1", 0);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                Object v = rows[r][c];
                // Integer values become numeric cells and everything else is cast to String as a
                // text label, so a value of any other type fails the cast.
                sheet.addCell(v instanceof Integer ? new Number(c, r, (Integer) v) : new Label(c, r, (String) v));
            }
        }
        // The workbook's contents reach the file on write, and close releases it, so the import
        // reads a complete file through the Uri.
        book.write();
        book.close();
        return Uri.fromFile(file);
    }

    // Taps the import entry, reads the help, picks the file and waits for the result.
    private static String runImport(MainPreferencesBase screen, String key, Uri file) throws Exception {
        Screens.tap(screen, key);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // The help must describe the columns: its message has to contain the localized Column
        // label followed by " A: ", that is, at least column A is listed.
        assertTrue(shadowOf(help).getMessage().toString().contains(screen.getString(R.string.com_import_Column) + " A: "));
        // Confirming the help starts the document picker; idling the main looper runs the posted
        // work so the started intent is recorded.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Answers the picker as if the sheet file were chosen, which starts the import.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        // Polls up to 500 times, 10 ms apart (about five seconds), because the result arrives
        // later. A dialog counts as the result only when it is not the help dialog, is not a
        // ProgressDialog and is showing.
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
            if (result != help && !(result instanceof ProgressDialog) && result.isShowing())
                return shadowOf(result).getMessage().toString();
            Thread.sleep(10);
        }
        // Reached only when all 500 polls pass without a result dialog.
        throw new AssertionError("no result");
    }

    @Test
    public void reportRowsLandInTheDatabaseAndARowWithoutPublisherIsReportedAsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A header row, then three data rows: two with a publisher name and one whose Publisher
        // cell is empty. The Studies cells are text here, one "1" and one empty.
        Uri file = sheet("reports.xls", new Object[][] {
                { "Publisher", "Date", "Placements", "Videos", "Hours", "Minutes", "Return visits", "Studies", "Notes" },
                { "John Smith", "2024-03-15", 4, 1, 3, 30, 2, "1", "door to door" },
                { "John Smith", "2024-03-20", 0, 0, 1, 0, 0, "", "" },
                { "", "2024-03-21", 0, 0, 2, 0, 0, "", "" } });
        String result = runImport(openImport(), "IMPORT_REPORTS_SR", file);
        assertTrue(result, result.startsWith(app.getString(R.string.com_import_Result_other, 2)));
        assertTrue(result, result.contains(app.getString(R.string.com_import_Failed_one, 1)));
        assertTrue(result, result.endsWith(app.getString(R.string.com_import_Failed_lines) + " 4"));

        ReportDatabase db = new ReportDatabase(app, true).withVersionUpgrade();
        // The import creates the publisher from the Publisher column, so a positive id is found by
        // name.
        long john = db.findPublisherId("John Smith");
        assertTrue(john > 0);
        db.close();
        // A second database is opened bound to the found publisher through PublisherInfo before
        // its days are queried.
        db = new ReportDatabase(app, true, new ReportUtils.PublisherInfo(john, "John Smith", true)).withVersionUpgrade();
        // Month 2 selects the month of both imported dates (the third month), so DateValue counts
        // months from zero here, and both imported rows come back.
        Cursor march = db.queryDayTimes(new DateValue(2024, 2, 1));
        assertEquals(2, march.getCount());
        march.moveToFirst();
        // The first row is the earlier day: column 0 holds its 3 hours, column 1 its 30 minutes
        // and column 4 the day of the month, 15.
        assertEquals(3, march.getInt(0));
        assertEquals(30, march.getInt(1));
        assertEquals(15, march.getInt(4));
        march.close();
        db.close();
    }

    @Test
    public void peopleComeInWithTheirGroupAndStudentMark() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The people import is run with the contacts permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Three rows with no header: first name, last name, group, student mark and phone. The
        // third row holds only a group, and the result counts two rows, so that row is not
        // imported.
        Uri file = sheet("people.xls", new Object[][] {
                { "Ana", "Silva", "North", "Yes", "555 1234" },
                { "Rui", "Costa", "North", "No" },
                { "", "", "North" } });
        String result = runImport(openImport(), "IMPORT_INTERESTED_SR", file);
        // The message equals the plain result string, so no failed-rows part is added for the row
        // without names.
        assertEquals(app.getString(R.string.com_import_Result_other, 2), result);

        ReportDatabase db = new ReportDatabase(app, true).withVersionUpgrade();
        // The group is looked up by name in interested_groups; the import creates it from the
        // third column.
        long north = db.findIdByName("interested_groups", "North");
        // With true as the last argument, only the group's student comes back: the row marked Yes,
        // with the phone from its fifth column.
        Cursor students = db.queryInterestedFiltered(null, null, north, 0, true);
        assertTrue(students.moveToFirst());
        assertEquals(1, students.getCount());
        assertEquals("Ana Silva", students.getString(students.getColumnIndex("FullName")));
        assertEquals("555 1234", students.getString(students.getColumnIndex("PhoneMobile")));
        students.close();
        // With false, the group's other person is listed: the row marked No.
        Cursor others = db.queryInterestedFiltered(null, null, north, 0, false);
        assertEquals(1, others.getCount());
        others.close();
        db.close();
    }

    @Test
    public void theOldAppIsOpenedToHandItsDataOverWhenItIsThere() throws Exception {
        MainPreferencesBase screen = openImport();
        // While no such app is installed, tapping the entry only shows the not-installed message.
        Screens.tap(screen, "prefImportReport");
        assertEquals(screen.getString(R.string.loc_NotInstaled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ComponentName old = new ComponentName("com.servico.relatorios", "com.servico.relatorios.Main");
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        // The activity is added with a MAIN filter carrying the LAUNCHER and DEFAULT categories,
        // so a launch query for the package resolves to it.
        packages.addActivityIfNotPresent(old);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(old, launcher);
        Screens.tap(screen, "prefImportReport");
        // This time a confirmation dialog appears, and its positive button starts the registered
        // component.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(old, shadowOf(screen).getNextStartedActivity().getComponent());
    }
}
