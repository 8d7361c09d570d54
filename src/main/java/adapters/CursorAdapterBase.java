package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * SimpleCursorAdapter with a per-column binder hook, a text formatter for auto-complete fields and
 * a filter provider. Serves lists, dialog lists and spinners.
 */
public class CursorAdapterBase extends SimpleCursorAdapter {

    /**
     * Returning true means the view is fully bound. False leaves the column to the default text or
     * image binding, so a binder may change the visibility and still return false.
     */
    public interface RowViewBinder extends SimpleCursorAdapter.ViewBinder {
        @Override
        boolean setViewValue(View view, Cursor cursor, int columnIndex);
    }

    // The text put into an auto-complete field when a suggestion row is chosen.
    public interface CursorTextFormatter {
        CharSequence format(Cursor cursor);
    }

    public CursorAdapterBase(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    public void setViewBinder(RowViewBinder binder) {
        super.setViewBinder(binder);
    }

    public void setDropDownLayout(int layout) {
        setDropDownViewResource(layout);
    }

    public void setTextFormatter(final CursorTextFormatter formatter) {
        setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return formatter.format(cursor);
            }
        });
    }

    public void setFilterProvider(FilterQueryProvider provider) {
        setFilterQueryProvider(provider);
    }
}
