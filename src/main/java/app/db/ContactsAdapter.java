package app.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adapters.CursorAdapterBase;

/**
 * Adapter for lists grouped by month: rows with _id 0 are month headers and use the header
 * layout, the others the row layout. One from/to map serves both, since ids that a layout lacks
 * are skipped.
 */
public class ContactsAdapter extends CursorAdapterBase {
    private static final int TYPE_ROW = 0;
    private static final int TYPE_HEADER = 1;
    private final int headerLayout;

    public ContactsAdapter(Context context, int rowLayout, int headerLayout, Cursor cursor, String[] from, int[] to) {
        super(context, rowLayout, cursor, from, to, 0);
        this.headerLayout = headerLayout;
    }

    private static boolean isHeader(Cursor cursor) {
        int column = cursor.getColumnIndex("_id");
        return column >= 0 && cursor.getLong(column) == 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position))
            return isHeader(cursor) ? TYPE_HEADER : TYPE_ROW;
        return TYPE_ROW;
    }

    // Headers are not list items: taps on them go to the header view's own click handler.
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (isHeader(cursor))
            return LayoutInflater.from(context).inflate(headerLayout, parent, false);
        return super.newView(context, cursor, parent);
    }
}
