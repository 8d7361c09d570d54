/*
 * Robolectric tests for the two report outputs of ReportTaskRunner: an Excel export that ends in a
 * posted notification, and a place list shared as KML through a FileProvider. Each test gets a
 * fresh activity from setUp and feeds in data from a MatrixCursor or a ReportRow. It then reads
 * the written file back through the content resolver, using the Uri the runner put in the
 * notification's intent or in the send intent. The TOTALS formatter adds the footer row that the
 * export test checks as a SUM formula.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;

import jxl.Sheet;
import jxl.Workbook;

import maps.ReportRow;
import geo.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import table.CellFormatter;
import table.CursorColumnMapper;
import table.TableDocument.TableView;
import table.TableDocument.TableView.CellBuilder;
import table.TableDocument.TableView.ColumnSpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportTaskRunnerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders it serves in a static cache, and each test gets new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it before get(null) can read the static
        // map.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private InputStream open(Uri uri) throws Exception {
        // Fails the test unless the runner handed out a content Uri, which is then opened through
        // the resolver.
        assertEquals("content", uri.getScheme());
        return activity.getContentResolver().openInputStream(uri);
    }

    /**
     * Bob's Hours is null so that the export can be checked to write an empty cell for it.
     */
    private static Cursor visits() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "Name", "Hours"});
        cursor.addRow(new Object[]{1, "Ann", 2});
        cursor.addRow(new Object[]{2, "Bob", null});
        cursor.addRow(new Object[]{3, "Eve", 5});
        return cursor;
    }

    /** Sums the Hours column on the totals row, as the report's formatter does. */
    private static final CellFormatter TOTALS = new CellFormatter() {
        @Override
        public void prepareColumn(TableView table, Cursor cursor, int field, ColumnSpec spec, CellBuilder header) {
        }

        @Override
        public boolean writeCell(TableView table, Cursor cursor, int field, int column, CellBuilder cell) {
            return false;
        }

        @Override
        public void afterCell(TableView table, Cursor cursor, int field, int column, CellBuilder footer) {
            // Column 0 gets the label. Every other column gets a span from zero-based row 6, the
            // first row under the header at 5, to the row above the footer. In the export,
            // rowIndex is 9, so Hours gets spanCell(1, 6, 8), which the test reads back as
            // SUM(B7:B9).
            if (column == 0) {
                footer.textCell(column, "Totals");
            } else {
                footer.spanCell(column, 6, footer.rowIndex - 1);
            }
        }
    };

    @Test
    public void exportWritesTheTableAndPostsANotification() throws Exception {
        Cursor cursor = visits();
        CursorColumnMapper columns = new CursorColumnMapper(activity, cursor);
        columns.addTextColumn("Name", "Name", 3f);
        columns.addTextColumn("Hours", "Hours", 1f);
        String channel = ReportTaskRunner.getSource(activity);

        // 77 is the notification id that the assertions below look up.
        ReportTaskRunner.createReport(ReportTaskRunner.ReportCallback.Export, cursor, columns, null, TOTALS, activity,
                "Visits", "March 2024", 77, android.R.drawable.ic_menu_save, null, channel);

        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(77);
        assertEquals("Visits", shadowOf(posted).getContentTitle().toString());
        Intent view = shadowOf(posted.contentIntent).getSavedIntent();
        Sheet sheet = Workbook.getWorkbook(open(view.getData())).getSheet(0);
        // jxl's getCell takes the column first, then the row, both counted from zero. The title
        // and the second line are in rows 0 and 1, the header in row 5, the visits in rows 6 to 8
        // and the totals in row 9, which makes ten rows.
        assertEquals("Visits", sheet.getCell(0, 0).getContents());
        assertEquals("March 2024", sheet.getCell(0, 1).getContents());
        assertEquals("Name", sheet.getCell(0, 5).getContents());
        assertEquals("Hours", sheet.getCell(1, 5).getContents());
        assertEquals("Ann", sheet.getCell(0, 6).getContents());
        assertEquals("2", sheet.getCell(1, 6).getContents());
        assertEquals("", sheet.getCell(1, 7).getContents());
        assertEquals("Eve", sheet.getCell(0, 8).getContents());
        assertEquals("Totals", sheet.getCell(0, 9).getContents());
        assertEquals("SUM(B7:B9)", ((jxl.FormulaCell) sheet.getCell(1, 9)).getFormula());
        assertEquals(10, sheet.getRows());
    }

    @Test
    public void shareSendsThePlacesThroughTheFileProvider() throws Exception {
        ReportRow places = new ReportRow();
        assertTrue(places.begin(ReportTaskRunner.ReportCallback.Share, activity));
        places.addPlace("Ann & Bob", "Main St 1", "Springfield", new LatLng(10.0, 20.0), new LatLng(10.5, 20.5));
        // no location: left out
        places.addPlace("Eve", "", "", new LatLng(0, 0), new LatLng(0, 0));

        ReportTaskRunner.exportPlaces(ReportTaskRunner.ReportCallback.Share, places.getContent(), activity, "Interested", "GPS",
                5, android.R.drawable.ic_menu_share, null, ReportTaskRunner.getSource(activity));

        // The runner starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.service.reports.fileprovider", stream.getAuthority());
        // The \A delimiter makes next() return the whole stream as one string.
        String kml = new Scanner(open(stream), "UTF-8").useDelimiter("\\A").next();
        assertTrue(kml.contains("<name>Ann &amp; Bob</name><address>Main St 1, Springfield</address>"));
        // The point is the midpoint of the two corners, longitude first: (20 + 20.5) / 2 = 20.25
        // and (10 + 10.5) / 2 = 10.25.
        assertTrue(kml.contains("20.250000,10.250000"));
        // Splitting on the tag and dropping the first piece counts the placemarks, so only Ann &
        // Bob's may be written.
        assertEquals(1, kml.split("<Placemark>").length - 1);
    }
}
