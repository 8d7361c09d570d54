/*
 * Checks ImportPreferenceBase's cell readers on a real spreadsheet written in memory with JXL and
 * read back through TableDocument. Column 0 holds a date typed as text, a real date cell and text
 * that is not a date. Column 1 row 0 holds a phone number stored as text with spaces and ".0".
 * getValueDate has to return the same DateValue for both kinds of date, and an empty one for other
 * text or a missing column. getPhoneNumber has to strip the number back to its digits.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.service.common.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.GregorianCalendar;
import java.util.List;

import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import table.TableDocument;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImportPreferenceBaseTest {

    @Test
    public void importCellsGiveDatesAndPhoneNumbers() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes into a byte array, so no file is involved; the bytes are read back below.
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("Reports", 0);
        sheet.addCell(new Label(0, 0, "2024-03-15"));
        // GregorianCalendar months count from 0 as DateValue's do, so month 10 on both sides is
        // the same month.
        sheet.addCell(new DateTime(0, 1, new GregorianCalendar(2023, 10, 2).getTime()));
        sheet.addCell(new Label(0, 2, "not a date"));
        sheet.addCell(new Label(1, 0, " 5551234.0 "));
        book.write();
        book.close();
        TableDocument document = new TableDocument();
        document.read(new ByteArrayInputStream(out.toByteArray()));
        List<TableDocument.TableView.TableRow> rows = document.getTable(0).getRows();
        Application context = RuntimeEnvironment.getApplication();

        // Year-month-day text is parsed and its month 03 becomes the 0-based index 2.
        CommonUtils.DateValue typed = ImportPreferenceBase.getValueDate(context, rows.get(0), 0);
        assertEquals(new CommonUtils.DateValue(2024, 2, 15), typed);
        CommonUtils.DateValue dateCell = ImportPreferenceBase.getValueDate(context, rows.get(1), 0);
        assertEquals(new CommonUtils.DateValue(2023, 10, 2), dateCell);
        // A row without a date is skipped by the reports import.
        assertTrue(ImportPreferenceBase.getValueDate(context, rows.get(2), 0).isEmpty());
        // Column 5 does not exist in the row, which also yields an empty date.
        assertTrue(ImportPreferenceBase.getValueDate(context, rows.get(1), 5).isEmpty());

        // Surrounding spaces and the ".0" a spreadsheet adds to a stored number are removed.
        assertEquals("5551234", ImportPreferenceBase.getPhoneNumber(rows.get(0).getString(1, "")));
        // Row 1 has no column 1, so the "" default passes through as "".
        assertEquals("", ImportPreferenceBase.getPhoneNumber(rows.get(1).getString(1, "")));
    }
}
