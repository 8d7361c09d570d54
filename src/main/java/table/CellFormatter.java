package table;

import android.database.Cursor;

import table.TableDocument.TableView;
import table.TableDocument.TableView.CellBuilder;
import table.TableDocument.TableView.ColumnSpec;

/**
 * Takes part in writing a table from a cursor. field is the cursor column and column the sheet
 * column.
 */
public interface CellFormatter {

    /**
     * Called once per column, in column order, right after its heading is written and before any
     * data row.
     */
    void prepareColumn(TableView table, Cursor cursor, int field, ColumnSpec spec, CellBuilder header);

    /**
     * Called for each cell of a data row, with the cursor on that row. True means the cell is
     * done (it may stay blank); false writes the cursor value as it is.
     */
    boolean writeCell(TableView table, Cursor cursor, int field, int column, CellBuilder cell);

    /**
     * Called once per column for the totals row below the data rows.
     */
    void afterCell(TableView table, Cursor cursor, int field, int column, CellBuilder footer);
}
