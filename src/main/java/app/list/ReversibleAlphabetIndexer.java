/*
 * Extends the platform AlphabetIndexer so fast-scroll sections also work for cursors sorted in
 * descending order. The sort direction is first taken from the alphabet and is checked again on
 * every setCursor by comparing the first and last rows. When the two disagree, the alphabet, the
 * section array and the comparison are all flipped. The sort column can be given by name and is
 * looked up again for each new cursor, and the section methods return defaults while there is no
 * open cursor or no column name.
 */
package app.list;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReversibleAlphabetIndexer extends AlphabetIndexer {
    boolean descending;
    private String sortColumn = null;

    public ReversibleAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
        // An alphabet whose first letter is greater than its last, such as Z to A, starts in
        // descending mode; an empty alphabet starts ascending.
        descending = alphabet.length() > 0 && alphabet.charAt(0) > alphabet.charAt(alphabet.length() - 1);
    }

    public ReversibleAlphabetIndexer(Cursor cursor, String sortedColumn, CharSequence alphabet) {
        // Column 0 is a placeholder until the name is resolved; a name that is not a column gives
        // -1.
        this(cursor, 0, alphabet);
        setSortColumn(sortedColumn);
    }
    
    /**
     * Gives -1 when the cursor is missing or closed, when no name is set, or when the name is not
     * a column.
     */
    private int resolveSortColumn() {
        int columnIndex = -1;
        if (mDataCursor != null && !mDataCursor.isClosed() && sortColumn != null)
            columnIndex = mDataCursor.getColumnIndex(this.sortColumn);
        return columnIndex;
    }
    
    public void setColumnIndex(int columnIndex) {
        mColumnIndex = columnIndex;
    }
    
    public void setSortColumn(String sortedColumn) {
        this.sortColumn = sortedColumn;
        setColumnIndex(resolveSortColumn());
    }
    
    @Override
    protected int compare(String word, String letter) {
        int diff;
        // Null words sort after every letter in the current direction, so ascending returns 1 and
        // descending returns -1; descending also negates the normal comparison.
        if (word == null) {
            diff = descending ? -1 : 1;
        } else if (letter == null) {
            diff = descending ? 1 : -1;
        } else {
            diff = descending ? -super.compare(word, letter) : super.compare(word, letter);
        }
        return diff;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With only the index constructor, sortColumn is null, so these return 0 or null until
        // setSortColumn is called.
        return mDataCursor != null && !mDataCursor.isClosed() && sortColumn != null? super.getPositionForSection(sectionIndex) : 0;
    }
    
    @Override
    public int getSectionForPosition(int position) {
        return mDataCursor != null && !mDataCursor.isClosed() && sortColumn != null? super.getSectionForPosition(position) : 0;
    }
    
    @Override
    public Object[] getSections() {
        return mDataCursor != null && !mDataCursor.isClosed() && sortColumn != null? super.getSections() : null;
    }
    
    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
        
        if (cursor != null) {
            if (sortColumn != null) {
                setColumnIndex(resolveSortColumn());
            }
            if (mColumnIndex >= 0) {
                boolean ascending = true;
                // The first and last rows are compared ignoring case, so A then Z counts as
                // ascending. A null last value counts as descending and a null first value as
                // ascending, and the cursor position is restored afterwards.
                if (cursor.getCount() > 0) {
                    int oldPos = cursor.getPosition();
                    ascending = true;
                    cursor.moveToFirst();
                    String first = cursor.getString(mColumnIndex);
                    if (first != null) {
                        cursor.moveToLast();
                        String last = cursor.getString(mColumnIndex);
                        ascending = (last != null && first.compareToIgnoreCase(last) <= 0);
                    }
                    cursor.moveToPosition(oldPos);
                }
                // Flips only when the detected order disagrees with the current mode; the section
                // array is reversed in place to match the reversed alphabet.
                if (descending == ascending) {
                    descending = !ascending;
                    mAlphabet = new StringBuilder(mAlphabet).reverse().toString();
                    String[] array = (String[]) super.getSections();
                    List list = Arrays.asList(array);
                    Collections.reverse(list);
                    list.toArray(array);
                }
            }
        }
    }
}
