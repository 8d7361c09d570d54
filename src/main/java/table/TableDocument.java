package table;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jxl.CellReferenceHelper;
import jxl.CellView;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Blank;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * A spreadsheet workbook kept as an XLS (Excel 97) file: it is read for an import or as a
 * template to fill, or built sheet by sheet for an export, and then written out. Each sheet is a
 * TableView. Changes go to a copy of the file that is made on the first change.
 */
public class TableDocument {

    private Workbook source;
    private WritableWorkbook book;
    private ByteArrayOutputStream buffer;
    private final List<TableView> tables = new ArrayList<TableView>();
    private final Map<String, WritableCellFormat> formats = new HashMap<String, WritableCellFormat>();

    public TableDocument() {
    }

    private static WorkbookSettings settings() {
        WorkbookSettings settings = new WorkbookSettings();
        // Excel keeps short strings in one byte per character (Latin-1), not in the platform's
        // UTF-8.
        settings.setEncoding("Cp1252");
        return settings;
    }

    /**
     * Reads every sheet of an XLS file. A file that is no spreadsheet throws an IOException.
     */
    public void read(InputStream in) throws IOException {
        try {
            source = Workbook.getWorkbook(in, settings());
        } catch (BiffException e) {
            throw new IOException(e.getMessage(), e);
        }
        tables.clear();
        for (int i = 0; i < source.getNumberOfSheets(); i++) {
            tables.add(new TableView(this, i, source.getSheet(i)));
        }
    }

    public TableView getTable(int index) {
        return tables.get(index);
    }

    /**
     * Adds an empty sheet at the end.
     */
    public TableView addTable(String name) throws IOException {
        WritableSheet sheet = writable().createSheet(name, tables.size());
        TableView table = new TableView(this, tables.size(), sheet);
        tables.add(table);
        return table;
    }

    private WritableWorkbook writable() throws IOException {
        if (book == null) {
            buffer = new ByteArrayOutputStream();
            // A read file is copied with its formats, so a filled template keeps its look.
            book = source == null ? Workbook.createWorkbook(buffer, settings())
                    : Workbook.createWorkbook(buffer, source, settings());
            for (TableView table : tables) {
                table.sheet = book.getSheet(table.index);
            }
        }
        return book;
    }

    /**
     * Writes the workbook, with every change, as an XLS file. It can be written once.
     */
    public void write(OutputStream out) throws IOException {
        try {
            WritableWorkbook workbook = writable();
            workbook.write();
            workbook.close();
        } catch (WriteException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (source != null) {
                source.close();
            }
        }
        buffer.writeTo(out);
    }

    // One jxl format per look: a file may hold only a few thousand of them.
    WritableCellFormat format(Style style) {
        CellFormat format = style.format;
        String pattern = format == null ? null : format.pattern;
        boolean wrap = format != null && format.wrapMode == 1;
        String key = style.bold + "|" + wrap + "|" + pattern;
        WritableCellFormat result = formats.get(key);
        if (result == null) {
            try {
                WritableFont font = new WritableFont(WritableFont.ARIAL, 10,
                        style.bold ? WritableFont.BOLD : WritableFont.NO_BOLD);
                result = pattern == null ? new WritableCellFormat(font)
                        : new WritableCellFormat(font, new NumberFormat(pattern));
                result.setWrap(wrap);
            } catch (WriteException e) {
                throw new IllegalStateException(e);
            }
            formats.put(key, result);
        }
        return result;
    }

    /**
     * The look of a cell or a column.
     */
    public static class Style {
        public CellFormat format;
        public boolean bold;
    }

    /**
     * How a value is shown: a number pattern such as "0.00", and wrapMode 1 to wrap long text.
     */
    public static class CellFormat {
        public String pattern;
        public int wrapMode;

        public CellFormat() {
        }
    }

    /**
     * One sheet. Columns and rows count from 0.
     */
    public static class TableView {
        private final TableDocument document;
        private final int index;
        private Sheet sheet;

        TableView(TableDocument document, int index, Sheet sheet) {
            this.document = document;
            this.index = index;
            this.sheet = sheet;
        }

        private WritableSheet writable() {
            try {
                document.writable();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return (WritableSheet) sheet;
        }

        private Cell put(WritableCell cell) {
            try {
                writable().addCell(cell);
            } catch (WriteException e) {
                throw new IllegalStateException(e);
            }
            return new Cell(document, cell);
        }

        // A filled cell keeps the look the template gave it.
        private void fill(WritableCell cell) {
            jxl.format.CellFormat old = writable().getWritableCell(cell.getColumn(), cell.getRow()).getCellFormat();
            if (old != null) {
                cell.setCellFormat(old);
            }
            put(cell);
        }

        public Style newStyle() {
            return new Style();
        }

        public Style cloneStyle(Style style) {
            Style copy = new Style();
            copy.format = style.format;
            copy.bold = style.bold;
            return copy;
        }

        /**
         * The look of the totals row: bold.
         */
        public Style newFooterStyle() {
            Style style = new Style();
            style.bold = true;
            return style;
        }

        public CellFormat decimalFormat(String pattern) {
            CellFormat format = new CellFormat();
            format.pattern = pattern;
            return format;
        }

        public void mergeCells(int col1, int row1, int col2, int row2) {
            try {
                writable().mergeCells(col1, row1, col2, row2);
            } catch (WriteException e) {
                throw new IllegalStateException(e);
            }
        }

        public Column getColumn(int index) {
            return new Column(this, index);
        }

        /**
         * Sets the width of a column, in characters.
         */
        public void setColumnWidth(int col, int width) {
            writable().setColumnView(col, width);
        }

        public List<TableRow> getRows() {
            List<TableRow> rows = new ArrayList<TableRow>();
            for (int i = 0; i < sheet.getRows(); i++) {
                rows.add(new TableRow(sheet.getRow(i)));
            }
            return rows;
        }

        public void setText(int col, int row, String text) {
            fill(new Label(col, row, text));
        }

        public void setNumber(int col, int row, double value) {
            fill(new jxl.write.Number(col, row, value));
        }

        public CellBuilder newBuilder(int rowIndex) {
            CellBuilder builder = new CellBuilder(this);
            builder.rowIndex = rowIndex;
            return builder;
        }

        /**
         * The default look of every cell of a column.
         */
        public static class Column {
            private final TableView table;
            private final int index;

            Column(TableView table, int index) {
                this.table = table;
                this.index = index;
            }

            public void applyStyle(Style style) {
                WritableSheet sheet = table.writable();
                CellView view = new CellView(sheet.getColumnView(index));
                view.setFormat(table.document.format(style));
                sheet.setColumnView(index, view);
            }
        }

        /**
         * One sheet column that is filled from a cursor column: its sheet index, the cursor
         * column (field), the heading and the relative width.
         */
        public static class ColumnSpec {
            public int index;
            public int field;
            public String title;
            public float width;
        }

        /**
         * A row as read from the file. Blank or missing cells give the default.
         */
        public static class TableRow {
            private final jxl.Cell[] cells;

            TableRow(jxl.Cell[] cells) {
                this.cells = cells;
            }

            private jxl.Cell cell(int col) {
                if (col < cells.length && cells[col].getType() != jxl.CellType.EMPTY) {
                    return cells[col];
                }
                return null;
            }

            public String getString(int col, String def) {
                jxl.Cell cell = cell(col);
                if (cell == null) {
                    return def;
                }
                // A date is given as year-month-day, whatever its look in the sheet.
                if (cell instanceof DateCell && !((DateCell) cell).isTime()) {
                    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    iso.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return iso.format(((DateCell) cell).getDate());
                }
                // A whole number is given without decimals, so a phone number stays as typed.
                if (cell instanceof NumberCell) {
                    double value = ((NumberCell) cell).getValue();
                    if (value == Math.rint(value) && Math.abs(value) < 1e15) {
                        return Long.toString((long) value);
                    }
                }
                return cell.getContents();
            }

            public int getInt(int col, int def) {
                jxl.Cell cell = cell(col);
                if (cell instanceof NumberCell) {
                    return (int) ((NumberCell) cell).getValue();
                }
                if (cell != null) {
                    // a yes/no column, as the import help asks it to be filled, gives 1 or 0
                    String text = cell.getContents().trim();
                    if (text.equalsIgnoreCase("yes")) {
                        return 1;
                    }
                    if (text.equalsIgnoreCase("no")) {
                        return 0;
                    }
                    try {
                        return Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        // text that is no number gives the default
                    }
                }
                return def;
            }

        }

        /**
         * A written cell.
         */
        public static class Cell {
            private final TableDocument document;
            private final WritableCell cell;

            Cell(TableDocument document, WritableCell cell) {
                this.document = document;
                this.cell = cell;
            }

            public Cell setStyle(Style style) {
                if (style != null) {
                    cell.setCellFormat(document.format(style));
                }
                return this;
            }
        }

        /**
         * Writes the cells of one row, rowIndex, column by column.
         */
        public static class CellBuilder {
            private final TableView table;
            public int rowIndex;

            CellBuilder(TableView table) {
                this.table = table;
            }

            public Cell textCell(int col, String text) {
                return table.put(new Label(col, rowIndex, text == null ? "" : text));
            }

            public Cell intCell(int col, int value) {
                return table.put(new jxl.write.Number(col, rowIndex, value));
            }

            public Cell numberCell(int col, double value) {
                return table.put(new jxl.write.Number(col, rowIndex, value));
            }

            /**
             * A time "H:mm" is written as decimal hours, so that it can be summed: "2:30" gives
             * 2.5.
             */
            public Cell timeCell(int col, String time) {
                String text = time.trim();
                int colon = text.indexOf(':');
                try {
                    if (colon < 0) {
                        return numberCell(col, Double.parseDouble(text));
                    }
                    double hours = Math.abs(Integer.parseInt(text.substring(0, colon)))
                            + Integer.parseInt(text.substring(colon + 1)) / 60.0;
                    return numberCell(col, text.startsWith("-") ? -hours : hours);
                } catch (NumberFormatException e) {
                    return textCell(col, time);
                }
            }

            /**
             * The sum of this column from firstRow to lastRow.
             */
            public Cell spanCell(int col, int firstRow, int lastRow) {
                String range = CellReferenceHelper.getCellReference(col, firstRow) + ":"
                        + CellReferenceHelper.getCellReference(col, lastRow);
                return table.put(new Formula(col, rowIndex, "SUM(" + range + ")"));
            }

            /**
             * An empty cell that only carries a look.
             */
            public Cell plainCell(int col) {
                return table.put(new Blank(col, rowIndex));
            }
        }
    }
}
