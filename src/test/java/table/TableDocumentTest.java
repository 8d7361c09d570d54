/*
 * Checks TableDocument against Excel workbooks built in memory with jxl. read parses a byte stream
 * into tables whose rows give typed cell values with a fallback default, and write emits the
 * workbook again after cells are set. The first test covers number, padded text, blank,
 * out-of-range and date cells. The second fills a template and reads it back with jxl to check
 * both values and formatting.
 */
package table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.format.CellFormat;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;

import table.TableDocument.TableView;
import table.TableDocument.TableView.TableRow;

public class TableDocumentTest {

    /**
     * Parses the xls bytes into a fresh TableDocument.
     */
    private static TableDocument read(byte[] xls) throws Exception {
        TableDocument document = new TableDocument();
        document.read(new ByteArrayInputStream(xls));
        return document;
    }

    @Test
    public void importReadsRowsBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("Interested", 0);
        // jxl cells take column then row, so row 0 holds a name, a number and a count.
        sheet.addCell(new Label(0, 0, "José"));
        sheet.addCell(new jxl.write.Number(1, 0, 5551234));
        sheet.addCell(new jxl.write.Number(2, 0, 3));
        sheet.addCell(new Label(0, 1, "Ann"));
        // A padded numeric string, which getInt trims and reads as 7.
        sheet.addCell(new Label(2, 1, " 7 "));
        sheet.addCell(new Label(3, 1, "x"));
        // A date cell with a date format; the assertion below reads it back as year-month-day.
        sheet.addCell(new jxl.write.DateTime(4, 1, new java.util.Date(1710460800000L), new WritableCellFormat(jxl.write.DateFormats.FORMAT2)));
        book.write();
        book.close();

        List<TableRow> rows = read(out.toByteArray()).getTable(0).getRows();

        // Two rows written, two read; row 1 has no cell in column 1.
        assertEquals(2, rows.size());
        assertEquals("José", rows.get(0).getString(0, ""));
        // a phone number typed as a number comes back without decimals
        assertEquals("5551234", rows.get(0).getString(1, ""));
        assertEquals(3, rows.get(0).getInt(2, 0));
        assertEquals(7, rows.get(1).getInt(2, 0));
        // blank, missing and non-numeric cells give the default
        assertEquals("-", rows.get(1).getString(1, "-"));
        // Column 9 is past the row's last cell, so the default comes back too.
        assertEquals("-", rows.get(1).getString(9, "-"));
        // x in column 3 is not a number, so getInt falls back to -1.
        assertEquals(-1, rows.get(1).getInt(3, -1));
        // a date cell reads as year-month-day
        assertEquals("2024-03-15", rows.get(1).getString(4, ""));
    }

    @Test
    public void templateFillPutsValuesInTheirCellsAndKeepsTheirLook() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("S-4", 0);
        WritableCellFormat bold = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD));
        // The template cell at column 1, row 2 is bold 12-point Arial; filling it must keep that
        // format.
        sheet.addCell(new Label(1, 2, "name here", bold));
        sheet.addCell(new Label(0, 0, "Report"));
        book.write();
        book.close();

        TableDocument document = read(out.toByteArray());
        TableView table = document.getTable(0);
        table.setText(1, 2, "2024-03");
        // Column 2, row 6 has no cell in the template, so setNumber creates one.
        table.setNumber(2, 6, 4);
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        document.write(filled);

        Sheet result = Workbook.getWorkbook(new ByteArrayInputStream(filled.toByteArray())).getSheet(0);
        // An untouched cell survives the round trip.
        assertEquals("Report", result.getCell(0, 0).getContents());
        assertEquals("2024-03", result.getCell(1, 2).getContents());
        assertEquals(4, ((jxl.NumberCell) result.getCell(2, 6)).getValue(), 0);
        CellFormat look = result.getCell(1, 2).getCellFormat();
        // A bold weight above 400, the normal weight, shows that the bold font was kept.
        assertTrue(look.getFont().getBoldWeight() > 400);
        assertEquals(12, look.getFont().getPointSize());
    }
}
