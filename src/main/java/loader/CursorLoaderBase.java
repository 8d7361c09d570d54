package loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

/**
 * Cursor loader whose query is written by subclasses, either as loadInBackground or as loadCursor.
 * CursorLoader starts the load when nothing is held yet and closes replaced cursors.
 */
public class CursorLoaderBase extends CursorLoader {

    public CursorLoaderBase(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        if (cursor != null) {
            // fills the cursor window on the loader thread
            cursor.getCount();
        }
        return cursor;
    }

    public Cursor loadCursor() {
        return null;
    }
}
