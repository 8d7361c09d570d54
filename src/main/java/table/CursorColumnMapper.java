package table;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import table.TableDocument.TableView.ColumnSpec;

/**
 * The columns of an exported table: which cursor column fills each, with its heading and its
 * relative width. The order of the add calls is the column order of the table.
 */
public class CursorColumnMapper {
    private final Context context;
    private final Cursor cursor;
    private final List<ColumnSpec> columns = new ArrayList<ColumnSpec>();

    public CursorColumnMapper(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void addColumn(String column, int titleRes, float width) {
        addTextColumn(column, context.getString(titleRes), width);
    }

    /**
     * A column with an empty heading.
     */
    public void addColumn(String column, float width) {
        addTextColumn(column, "", width);
    }

    public void addTextColumn(String column, String title, float width) {
        ColumnSpec spec = new ColumnSpec();
        spec.index = columns.size();
        // A name the query does not return throws here, before anything is written.
        spec.field = cursor.getColumnIndexOrThrow(column);
        spec.title = title;
        spec.width = width;
        columns.add(spec);
    }

    public List<ColumnSpec> getColumns() {
        return columns;
    }
}
