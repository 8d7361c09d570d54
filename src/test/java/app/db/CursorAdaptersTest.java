/*
 * Robolectric tests for two cursor adapters, using in-memory MatrixCursors and the application
 * context. CursorRowAdapter's fast-scroll sections are read from a named column and must follow
 * the row order. ContactsAdapter rows flagged as headers get their own layout and view type and
 * cannot be clicked.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CursorAdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Ids run 1..n and the names stay in the given order; the section positions asserted below
     * depend on that order.
     */
    private static MatrixCursor names(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "FullName" });
        for (int i = 0; i < names.length; i++)
            cursor.addRow(new Object[] { i + 1, names[i] });
        return cursor;
    }

    /**
     * indexColumn names the column the sections are built from; an empty name is tested further
     * down.
     */
    private CursorRowAdapter adapter(MatrixCursor cursor, String indexColumn) {
        return new CursorRowAdapter(context, android.R.layout.simple_list_item_1, cursor, new String[] { "FullName" },
                new int[] { android.R.id.text1 }, 0, indexColumn);
    }

    /**
     * Returns the letter's index in getSections(), or -1 when the letter is absent.
     */
    private static int section(CursorRowAdapter adapter, String letter) {
        return Arrays.asList(adapter.getSections()).indexOf(letter);
    }

    @Test
    public void fastScrollIndexFollowsTheSortColumnInEitherDirection() {
        CursorRowAdapter adapter = adapter(names("Anna", "Bruno", "Carla", "Cesar", "Diego"), "FullName");
        // The sections are A, B, C and D, and the first C name, Carla, is at row 2.
        assertEquals(2, adapter.getPositionForSection(section(adapter, "C")));
        assertEquals(section(adapter, "D"), adapter.getSectionForPosition(4));

        // a list sorted Z to A: the first C name is at row 1
        adapter.swapCursor(names("Diego", "Cesar", "Carla", "Bruno", "Anna"));
        // swapCursor rebuilds the index, so the old row 2 from the ascending list is not kept.
        assertEquals(1, adapter.getPositionForSection(section(adapter, "C")));
    }

    @Test
    public void noIndexColumnMeansNoSections() {
        CursorRowAdapter adapter = adapter(names("Anna", "Bruno"), "");
        // With no index column there is no sections array, and any section number (3 here) maps to
        // position 0.
        assertNull(adapter.getSections());
        assertEquals(0, adapter.getPositionForSection(3));
    }

    @Test
    public void monthHeaderRowsUseTheHeaderLayoutAndAreNotClickable() {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "Header", "Month", "FullName" });
        // Header rows have Header=1 and no name; name rows have Header=0. The Month value pairs
        // each header with the row after it.
        cursor.addRow(new Object[] { 0, 1, 3, null });
        cursor.addRow(new Object[] { 5, 0, 3, "Anna" });
        cursor.addRow(new Object[] { 0, 1, 2, null });
        cursor.addRow(new Object[] { 7, 0, 2, "Bruno" });
        ContactsAdapter adapter = new ContactsAdapter(context, android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_2, cursor,
                new String[] { "FullName" }, new int[] { android.R.id.text1 });
        FrameLayout parent = new FrameLayout(context);

        // One view type is for headers and the other for name rows.
        assertEquals(2, adapter.getViewTypeCount());
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(3));
        // A header row uses the second layout, simple_list_item_2, which holds text2; a name row
        // uses simple_list_item_1, which does not.
        View header = adapter.getView(2, null, parent);
        assertNotNull(header.findViewById(android.R.id.text2));
        View row = adapter.getView(3, null, parent);
        assertNull(row.findViewById(android.R.id.text2));
    }
}
