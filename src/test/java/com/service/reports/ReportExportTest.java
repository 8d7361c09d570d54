/*
 * Drives the report card's Export entry from start to finish under Robolectric, then opens each
 * produced file with the library that reads it: iText for the filled PDF form and jxl for the
 * spreadsheets. Each test stores data through the ReportScreen helpers, sets preferences, starts
 * MainActivity and taps the card menu and dialog entries. It then reads the export back through
 * the file Uri carried by the posted notification. The form and spreadsheet tests also send the
 * report and check the attachment. The history test walks one month, an empty month and the
 * service year, checking headings, rows and SUM formulas by cell position.
 */
package com.service.reports;

import static com.service.reports.ReportScreen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;
import com.service.common.CommonUtils.DateValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jxl.FormulaCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The report card's exports: the S-4 form filled as a PDF and as a spreadsheet, and the service
 * history as a table.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExportTest {

    /** The bytes of the file that the export's notification opens, once it is posted. */
    private static byte[] exported(MainActivity activity) throws Exception {
        // The export runs off the main thread, so the test polls until a notification is posted
        // and then takes the first one.
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        waitFor(() -> notifications.size() > 0);
        Notification posted = notifications.getAllNotifications().get(0);
        // Cancelling every notification empties the shadow list, so a later export in the same
        // test waits for its own notification rather than finding this one.
        activity.getSystemService(NotificationManager.class).cancelAll();
        // The notification's content intent holds the view intent, and that intent's data is the
        // Uri of the exported file.
        return read(shadowOf(posted.contentIntent).getSavedIntent().getData());
    }

    /**
     * Goes through the content resolver because exports and attachments are handed over as content
     * Uris, not file paths.
     */
    private static byte[] read(Uri file) throws Exception {
        return app().getContentResolver().openInputStream(file).readAllBytes();
    }

    /**
     * Only the first sheet is read, which is where every export checked here puts its data.
     */
    private static Sheet sheet(byte[] xls) throws Exception {
        return Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0);
    }

    /**
     * jxl addresses a cell as column first and row second, and the cast fails if the export wrote
     * a plain value where a formula is expected.
     */
    private static String formula(Sheet sheet, int column, int row) throws Exception {
        return ((FormulaCell) sheet.getCell(column, row)).getFormula();
    }

    /** The PDF form chosen in the Reports settings: a text field of each name and a check box. */
    private static void chooseForm(String... names) throws Exception {
        // The form is written into the cache folder and is then served through FileProvider like a
        // file picked by the user.
        File file = new File(app().getCacheDir(), "S-4.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 0; i < names.length; i++) {
            // Each text field is 20 points high and sits 30 points below the one before it. For
            // example, the third name (i = 2) gets y from 640 to 660, so the fields never overlap.
            writer.addAnnotation(new TextField(writer, new Rectangle(50, 700 - 30 * i, 300, 720 - 30 * i), names[i]).getTextField());
        }
        // One check box is always added beside the first field, whatever names are given, and its
        // on-state value is "Yes".
        writer.addAnnotation(new RadioCheckField(writer, new Rectangle(320, 700, 340, 720), "S4_23_Ministry", "Yes").getCheckField());
        document.close();
        // Turns on the PDF form option and stores the form's content Uri, which is the setting the
        // export reads to find the form.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("prefReportS4", true).putString("prefReportS4Uri", contentUri(file).toString()).apply();
    }

    @Test
    public void theS4FormIsFilledThenExportedOrMailed() throws Exception {
        // The pioneer month holds 10 hours, 2 hours of credit, 2 studies and a note, under a goal
        // record of 50. Every value the assertions below expect comes from these.
        DateValue month = pioneerMonth();
        chooseForm("S4_23_Name", "S4_23_Month", "S4_23_Hours", "S4_23_BibleStudies", "S4_23_Comments");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefReportsSendEmail", true).apply();
        MainActivity activity = start();

        cardMenu(activity, R.id.card_menu_export);
        // The number is matched by pick against a menu item id, a ListItem label resource or a
        // string resource, in that order of checks.
        choose(805);
        AcroFields form = new PdfReader(exported(activity)).getAcroFields();
        assertEquals("Ann Lee", form.getField("S4_23_Name"));
        assertEquals(month.format(app()), form.getField("S4_23_Month"));
        assertEquals("Yes", form.getField("S4_23_Ministry"));
        assertEquals("10h00", form.getField("S4_23_Hours"));
        assertEquals("2", form.getField("S4_23_BibleStudies"));
        // The comment field joins the pioneer kind and the credit hours, each ending in a
        // semicolon, and puts the month's note on a new line.
        assertEquals("Auxiliary pioneer; Theocratic projects: 2h00;\nDoor to door", form.getField("S4_23_Comments"));

        // The e-mail carries the filled form.
        send(activity);
        choose(R.string.rpt_email);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A single attachment is expected, so the filled form is the only file that goes with the
        // mail.
        assertEquals(1, files.size());
        assertEquals("Ann Lee", new PdfReader(read(files.get(0))).getAcroFields().getField("S4_23_Name"));
    }

    @Test
    public void aFormOfAnotherLayoutIsOfferedToTheDevelopers() throws Exception {
        pioneerMonth();
        // These field names do not match the form's expected names, so the export cannot fill the
        // form and asks instead.
        chooseForm("Publisher", "Hours");
        MainActivity activity = start();

        cardMenu(activity, R.id.card_menu_export);
        choose(805);
        String question = app().getString(R.string.pdf_notRecognized_title);
        // The question is found by its title, because other dialogs may have been shown before it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Accepting the question starts a mail intent instead of an export.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"reports@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The form goes along with each text field holding its own name.
        AcroFields form = new PdfReader(read(mail.getParcelableExtra(Intent.EXTRA_STREAM))).getAcroFields();
        // The field holds its own name as its value, so the form's layout can be read from the
        // attachment.
        assertEquals("Hours", form.getField("Hours"));
        // No notification means no exported file was produced for an unrecognized form.
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void theS4SpreadsheetIsFilledThenExportedOrShared() throws Exception {
        DateValue month = pioneerMonth();
        // The template is looked up in the app's external files folder by this file name, and cell
        // A1 carries a marker that the export must keep.
        File template = new File(app().getExternalFilesDir(null), "S-4_2023.xls");
        WritableWorkbook book = Workbook.createWorkbook(template);
        book.createSheet("S-4", 0).addCell(new Label(0, 0, "FIELD SERVICE REPORT"));
        book.write();
        book.close();
        // Only this flag is set, with no Uri, so the spreadsheet option relies on the template
        // being found in the folder above.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefReportS4Xls", true).apply();
        MainActivity activity = start();

        cardMenu(activity, R.id.card_menu_export);
        choose(906);
        Sheet sheet = sheet(exported(activity));
        // The marker written into the template survives, so the export fills a copy of the
        // template rather than a new sheet.
        assertEquals("FIELD SERVICE REPORT", sheet.getCell(0, 0).getContents());
        assertEquals("Ann Lee", sheet.getCell(1, 2).getContents());
        assertEquals(month.format(app()), sheet.getCell(1, 3).getContents());
        // The ministry box is marked with a check-mark character in a text cell.
        assertEquals("✔", sheet.getCell(2, 5).getContents());
        // The study count is stored as a number cell, not as text, so the cast would fail on a
        // label.
        assertEquals(2, ((NumberCell) sheet.getCell(2, 6)).getValue(), 0);
        assertEquals("10h00", sheet.getCell(2, 7).getContents());
        // The comments go into column 0 of row 12, in the same layout as the PDF form's comment
        // field.
        assertEquals("Auxiliary pioneer; Theocratic projects: 2h00;\nDoor to door", sheet.getCell(0, 12).getContents());

        send(activity);
        choose(R.string.rpt_S4_Excel);
        // Sharing the spreadsheet is started asynchronously, so the test waits for the started
        // activity before reading it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", share.getType());
        assertEquals("Ann Lee", sheet(read(share.getParcelableExtra(Intent.EXTRA_STREAM))).getCell(1, 2).getContents());
    }

    @Test
    public void theHistoryIsExportedWithARowPerDayOrMonthAndTheTotals() throws Exception {
        ReportDatabase db = addPublisher("Ann", "Lee");
        // The arguments used here give day 2 a time of 2h30, one counted value of 1 and a note.
        // Day 9 gets 1h45 with no note.
        db.insertService(thisMonth(2), 2, 30, 0, 0, 0, 0, 0, 0, 1, "door to door");
        db.insertService(thisMonth(9), 1, 45, 0, 0, 0, 0, 0, 0, 0, null);
        db.close();
        MainActivity activity = start();

        // The month: a row per day under the headings on row 6, then the sums.
        cardMenu(activity, R.id.card_menu_export);
        // With no form or spreadsheet option set, the export produces the month's history table.
        Sheet days = sheet(exported(activity));
        assertEquals("Ann Lee", days.getCell(0, 0).getContents());
        String[] headings = {"Date", "", "Hours", "Minutes", "Bible studies", "Notes"};
        for (int i = 0; i < headings.length; i++) {
            // The headings sit on zero-based row 5, which is row 6 in the sheet. The second
            // heading is empty because that column holds the day's name.
            assertEquals(headings[i], days.getCell(i, 5).getContents());
        }
        assertEquals(thisMonth(2).getLabel(app()), days.getCell(0, 6).getContents());
        assertEquals(thisMonth(2).getDayName(app()), days.getCell(1, 6).getContents());
        // Hours and minutes are kept in separate columns, so 2h30 appears as 2 and 30 rather than
        // as a fraction.
        assertEquals("2", days.getCell(2, 6).getContents());
        assertEquals("30", days.getCell(3, 6).getContents());
        assertEquals("door to door", days.getCell(5, 6).getContents());
        assertEquals("45", days.getCell(3, 7).getContents());
        assertEquals("Total", days.getCell(0, 8).getContents());
        // Rows 6 and 7 (zero-based) are the two days, which are C7 and C8 in A1 notation. The
        // total row at index 8 sums exactly those rows.
        assertEquals("SUM(C7:C8)", formula(days, 2, 8));
        assertEquals("SUM(D7:D8)", formula(days, 3, 8));

        // An empty month has neither rows nor sums.
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        idle();
        cardMenu(activity, R.id.card_menu_export);
        // Six rows means only indexes 0 to 5 are written: the header block and the headings, with
        // no day rows and no total.
        assertEquals(6, sheet(exported(activity)).getRows());

        // The service year: a row per month, the time in hours.
        shadowOf(activity).clickMenuItem(R.id.action_next);
        // Tapping the action bar's custom view opens the grouping dialog, where the service year
        // is chosen.
        activity.getSupportActionBar().getCustomView().performClick();
        choose(R.string.group_year);
        cardMenu(activity, R.id.card_menu_export);
        Sheet months = sheet(exported(activity));
        assertEquals("Month", months.getCell(0, 5).getContents());
        // The month's time is converted to hours: 2h30 plus 1h45 is 255 minutes, and 255 / 60 =
        // 4.25.
        assertEquals(4.25, ((NumberCell) months.getCell(1, 6)).getValue(), 0.001);
        assertEquals("Total", months.getCell(0, 7).getContents());
        // With a single month row at index 6, the total on row 7 sums only B7.
        assertEquals("SUM(B7:B7)", formula(months, 1, 7));
    }
}
