/*
 * Lets a list adapter answer fast-scroll section queries through a ReversibleAlphabetIndexer. The
 * three SectionIndexer methods pass straight to the indexer, and swapCursor keeps the indexer on
 * the adapter's current cursor. The alphabet comes from the com_alphabet string, and the sort
 * column is set at construction or later with setIndexColumn.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import adapters.CursorAdapterBase;

import app.list.ReversibleAlphabetIndexer;

import com.service.reports.R;

/**
 * List adapter with an A-Z fast-scroll index on the column the list is sorted by. Without an index
 * column (phone or date sorts) there are no sections.
 */
public class CursorRowAdapter extends CursorAdapterBase implements SectionIndexer {
    private final ReversibleAlphabetIndexer indexer;

    public CursorRowAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, String indexColumn) {
        super(context, layout, cursor, from, to, flags);
        indexer = new ReversibleAlphabetIndexer(cursor, toSortColumn(indexColumn), context.getString(R.string.com_alphabet));
    }

    /**
     * Null and the empty string both become null, so the indexer gets the same no-column value
     * either way; "name" passes through unchanged.
     */
    private static String toSortColumn(String column) {
        return column == null || column.length() == 0 ? null : column;
    }

    public void setIndexColumn(String column) {
        indexer.setSortColumn(toSortColumn(column));
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The indexer gets the new cursor before the adapter swaps, so its sections match the rows
        // shown next; super returns the old cursor to the caller.
        indexer.setCursor(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return indexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer.getSectionForPosition(position);
    }
}
