/*
 * Shows rows from a loader-supplied cursor in a list, with an item-count footer, an empty-text
 * view and a selection that can be restored by row id once data arrives. The hosting activity must
 * implement ItemEventListener, and clicks and context menus are forwarded to it until detach.
 * Setup runs through onAttach, then onCreate, which restores sort, search, group, index,
 * multi-select and tab from the bundle, then onCreateView, then onActivityCreated, which sets the
 * choice mode and the footer. setAdapter must run before loading, because it sets the callbacks
 * that initLoader and startLoaderOnce pass for loader 0. Each finished load goes through
 * onCursorLoaded, which swaps the adapter cursor, refreshes the footer and applies any pending
 * selection.
 */
package app.list;

import adapters.CursorAdapterBase;
import androidx.loader.content.Loader;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import com.service.common.AppUtils;
import util.ErrorLogger;

public abstract class BaseCursorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Implemented by the host activity, as checked in onAttach; it receives the clicked row's
     * cursor and list position, and the context-menu creation for the list.
     */
    public static interface ItemEventListener {
        public void onItemClicked(Cursor cursor, View view, int position,
                boolean isItemCheckedOrActivated);
        public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    };

    /**
     * Bundle keys written by saveState and read back in onCreate; tabKey is private while the
     * others are visible to subclasses.
     */
    private static String tabKey = "keyTab";
    protected static String sortKey = "Sort";
    protected static String indexKey = "indexKey";
    protected static String searchKey = "Search";
    protected static String groupKey = "idGroup";
    protected static String multiSelectKey = "ForMultiSelection";

    /**
     * When set, onActivityCreated puts the list in single-choice mode with side padding, and
     * selectId makes a pending selection also dispatch a click.
     */
    protected boolean useSingleChoice;
    
    private Activity activity;
    /**
     * Number of real rows last computed by updateFooter, with placeholder rows excluded; it stays
     * 0 while there is no footer text view.
     */
    protected int itemCount;
    
    protected Context context;
    
    /**
     * Header rows before the first adapter row; a list position minus this count gives the adapter
     * and cursor row.
     */
    private int headerCount = 0;
    
    /**
     * activatedPosition is the list position last clicked or activated; pendingPosition holds the
     * list position found for pendingId during onCursorLoaded and is reset to INVALID_POSITION
     * after each load.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    private int pendingPosition = ListView.INVALID_POSITION;

    protected String sortOrder = "";
    protected String indexColumn = "";
    protected String searchText = "";
    protected long groupId = 0;
    protected boolean multiSelect = false;
    protected boolean showFooter = true;
    /**
     * Guards startLoaderOnce, so loader 0 is initialised from there at most once per instance.
     */
    private boolean loadStarted = false;
    /**
     * Row _id to select after the next load; 0 or a negative value means none. pendingScroll
     * decides whether that selection also dispatches a click.
     */
    private long pendingId = 0;
    private boolean pendingScroll = false;
    protected boolean fastScroll = false;
    /**
     * Starts as the no-op listener, so events before onAttach or after onDetach reach no activity.
     */
    protected ItemEventListener callbacks = noOpCallbacks;
    
    /**
     * Null until setAdapter assigns this fragment; the loader start calls pass it on as the
     * callbacks.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    private CursorAdapterBase adapter;
    public int tab; 
    private TextView emptyView = null;
    public int emptyTextRes = R.string.empty_default;
    private TextView footerText;
    /**
     * -1 means no explicit empty-text resource, so emptyTextRes is used; emptyMessage, when set,
     * takes precedence over both.
     */
    private int emptyMessageRes = -1;
    private CharSequence emptyMessage = null;
    protected ListView listView;
    
    // Cursor wrapper that counts the rows with _id 0 when the first row has one.
    public static class PlaceholderCursor implements Cursor {
        private Cursor cursor;
        private int placeholderCount;
        
        /**
         * Counting scans every row, not only the leading ones, but only when the first row's _id
         * is 0: ids 0,0,5,0 give 3, while ids 5,0,0 give 0. After a scan the wrapped cursor is
         * left past the last row, or on the first row when no scan ran, so callers must position
         * it before reading.
         */
        public PlaceholderCursor(Cursor c) {
            cursor = c;
            placeholderCount = 0;
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                int col = c.getColumnIndex("_id");
                if (c.getLong(col) == 0) {
                    placeholderCount = 1;
                    while (c.moveToNext()) {
                        if (c.getLong(col) == 0) {
                            placeholderCount ++;
                        }
                    }
                }
            }
        }
        
        /**
         * Closes the wrapped cursor at most once; the other methods delegate directly and rely on
         * a non-null wrapped cursor.
         */
        public void close() {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            cursor.copyStringToBuffer(columnIndex, buffer);
        }

        public void deactivate() {
            cursor.deactivate();
        }

        public byte[] getBlob(int columnIndex) {
            return cursor.getBlob(columnIndex);
        }

        public int getColumnCount() {
            return cursor.getColumnCount();
        }

        public int getColumnIndex(String columnName) {
            return cursor.getColumnIndex(columnName);
        }

        public int getColumnIndexOrThrow(String columnName)
                throws IllegalArgumentException {
            return cursor.getColumnIndexOrThrow(columnName);
        }

        public String getColumnName(int columnIndex) {
            return cursor.getColumnName(columnIndex);
        }

        public String[] getColumnNames() {
            return cursor.getColumnNames();
        }

        public int getCount() {
            return cursor.getCount();
        }

        public double getDouble(int columnIndex) {
            return cursor.getDouble(columnIndex);
        }

        public Bundle getExtras() {
            return cursor.getExtras();
        }

        public float getFloat(int columnIndex) {
            return cursor.getFloat(columnIndex);
        }

        public int getInt(int columnIndex) {
            return cursor.getInt(columnIndex);
        }

        public long getLong(int columnIndex) {
            return cursor.getLong(columnIndex);
        }

        public Uri getNotificationUri() {
            return cursor.getNotificationUri();
        }

        /**
         * Read by updateFooter to keep placeholder rows out of the displayed count.
         */
        public int getPlaceholderCount() {
            return placeholderCount;
        }
        
        public int getPosition() {
            return cursor.getPosition();
        }

        public short getShort(int columnIndex) {
            return cursor.getShort(columnIndex);
        }

        public String getString(int columnIndex) {
            return cursor.getString(columnIndex);
        }

        public int getType(int columnIndex) {
            return cursor.getType(columnIndex);
        }

        public boolean getWantsAllOnMoveCalls() {
            return cursor.getWantsAllOnMoveCalls();
        }

        public boolean isAfterLast() {
            return cursor.isAfterLast();
        }

        public boolean isBeforeFirst() {
            return cursor.isBeforeFirst();
        }

        public boolean isClosed() {
            return cursor.isClosed();
        }

        public boolean isFirst() {
            return cursor.isFirst();
        }

        public boolean isLast() {
            return cursor.isLast();
        }

        public boolean isNull(int columnIndex) {
            return cursor.isNull(columnIndex);
        }

        public boolean move(int offset) {
            return cursor.move(offset);
        }

        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        public boolean moveToLast() {
            return cursor.moveToLast();
        }

        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        public boolean moveToPosition(int position) {
            return cursor.moveToPosition(position);
        }

        public boolean moveToPrevious() {
            return cursor.moveToPrevious();
        }

        public void registerContentObserver(ContentObserver observer) {
            cursor.registerContentObserver(observer);
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            cursor.registerDataSetObserver(observer);
        }

        public boolean requery() {
            return cursor.requery();
        }

        public Bundle respond(Bundle extras) {
            return cursor.respond(extras);
        }

        public void setExtras(Bundle extras) {
            cursor.setExtras(extras);
        }

        public void setNotificationUri(ContentResolver cr, Uri uri) {
            cursor.setNotificationUri(cr, uri);
        }

        public void unregisterContentObserver(ContentObserver observer) {
            cursor.unregisterContentObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            cursor.unregisterDataSetObserver(observer);
        }
    }
    
    private static ItemEventListener noOpCallbacks = new ItemEventListener() {
        @Override
        public void onItemClicked(Cursor cursor, View view, int position, boolean isItemCheckedOrActivated) {
        }

        @Override
        public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
       }
    };
    
    /**
     * Recomputes itemCount as the adapter's row count minus placeholders, and shows the footer
     * only for more than three real rows: 5 rows with 2 placeholders give 3, so the footer stays
     * hidden. Visibility starts at INVISIBLE, so a missing adapter or cursor also hides it.
     */
    private void updateFooter() {
        itemCount = 0;
        int visibility = View.INVISIBLE;
        if (footerText != null) {
            if (adapter != null) {
                Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    itemCount = adapter.getCount();
                    if (cursor instanceof PlaceholderCursor) {
                        itemCount -= ((PlaceholderCursor)cursor).getPlaceholderCount();
                    }
                    if (itemCount > 3) {
                        footerText.setText(activity.getResources().getString(R.string.FOOTER_FORMAT, itemCount));
                        visibility = View.VISIBLE;
                    }
                }
            }
            footerText.setVisibility(visibility);
        }
    }
    
    private int toAdapterPosition(int listPosition) {
        return listPosition - headerCount;
    }
    
    /**
     * Runs from onCreateView. A layout without android.R.id.empty leaves emptyView null, and later
     * setEmptyText calls then only record the resource.
     */
    private void initEmptyView(View rootView) {
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        if (emptyView != null) {
            if (emptyMessage != null)
                emptyView.setText(emptyMessage);
            else
                emptyView.setText(emptyMessageRes == -1? emptyTextRes: emptyMessageRes);
        }
  
    }

    /**
     * Tries the activated row first, which succeeds cheaply when the rows have not shifted, then
     * scans every row for pendingId. On success the cursor is left on the matching row, so the
     * caller can read its position; on failure it is moved before the first row. pendingId is
     * cleared in finally, so each pending selection is tried on one load only, even if reading the
     * cursor throws.
     */
    private boolean restorePendingPosition(Cursor c) {
        if (pendingId <= 0)
            return false;

        try {
            int col = c.getColumnIndex("_id");
            if (activatedPosition != ListView.INVALID_POSITION &&
                        ((c.moveToPosition(activatedPosition - headerCount) && c.getLong(col) == pendingId))) {
                return true;
            } else if (c.moveToFirst()) {
                do {
                    if (c.getLong(col) == pendingId) {
                        return true;
                    }
                } while (c.moveToNext());
                c.moveToPosition(-1);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex, context);
        } finally {
            pendingId = 0L;
        }
        return false;
    }

    /**
     * Hook called at the end of onActivityCreated, after the choice mode and footer are set up;
     * empty here.
     */
    protected void onListReady() {
    }

    /**
     * Hook called after each non-null cursor from loader 0 has been put in the adapter and the
     * footer updated.
     */
    protected void onCursorUpdated(Cursor c) {
    }
    
   private void activatePosition(int position) {
        activatePositionChecked(position, true);
    }

    /**
     * INVALID_POSITION falls back to pendingPosition, so a restored selection can be applied
     * later; setSelection also scrolls the list to the row.
     */
    private void activatePositionChecked(int position, boolean checked) {
        activatedPosition = (position == ListView.INVALID_POSITION? pendingPosition : position);
        if (activatedPosition != ListView.INVALID_POSITION) {
            listView.setItemChecked(activatedPosition, checked);
            listView.setSelection(activatedPosition);
        }
    }
    
    /**
     * Touches list positions from headerCount through the last row before the footers: 12
     * positions with one footer and no headers give positions 0 to 10.
     */
    private void setAllChecked(boolean checked) {
        int lastItem = listView.getCount() - listView.getFooterViewsCount() - 1;
        for (int i = headerCount; i <= lastItem; i++) {
           listView.setItemChecked(i, checked);
         }
        
         listView.getItemAtPosition(0);
    }

    /**
     * Clearing emptyMessage makes this resource win if initEmptyView runs again for a new view.
     */
    private void setEmptyText(int resId) {
        emptyMessageRes = resId;
        emptyMessage = null;
        if (emptyView != null) {
            emptyView.setText(resId);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when valid; the restore in onActivityCreated checks for the key, so an absent
        // key means no activation.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
        // Also writes sort, search, group, index, multi-select, tab and subclass state, so
        // onCreate can restore them.
        saveState(outState);
    }
    

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Recorded before dispatching, so it is saved with the instance state and checked first
        // when a pending selection is restored.
        activatedPosition = position;
        
        dispatchItemClick(v, position);
    }

    protected void dispatchItemClick(View v, int position) {
        // The last argument is always true here; v is null when onCursorLoaded simulates a click
        // for a pending selection.
        callbacks.onItemClicked(getCursorAt(position), v, position, true);
    }

    public void reload() {
        // Calls restartLoader without clearing the selection; onDestroy also calls it.
        restartLoader(false);
    }
    
    /**
     * Only loader 0 is restarted, and only when clearSelection is set or loaders are running.
     */
    public void restartLoader(boolean clearSelection) {
        // Loader 0 is only destroyed here, and this method starts no new load.
        LoaderManager loaderManager = getLoaderManager();
        boolean doRestart = clearSelection || loaderManager.hasRunningLoaders();
        if (doRestart) {
            loaderManager.destroyLoader(0);
        }
    }
    
    /**
     * Called for a null load result and on loader reset, so the adapter stops holding the old
     * cursor.
     */
    protected void clearAdapterCursor() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    public String getCheckedIds() {
        return AppUtils.getCheckedItemText(listView);
        
    }

    /**
     * Returns a new bundle with the same keys onSaveInstanceState writes, but without the
     * activated position.
     */
    protected Bundle createStateBundle() {
        Bundle state = new Bundle();
        saveState(state);
        return state;
    }
    
    /**
     * Shows the loading text until onCursorLoaded swaps it for emptyTextRes. A non-null state
     * replaces sortOrder, even with null if the bundle lacks the sort key; the state and
     * loaderCallbacks are then handed on for loader 0.
     */
    protected void initLoader(boolean fresh, Bundle state) {
        setEmptyText(R.string.LOADING);
        if (state != null)
            sortOrder = state.getString(sortKey);
        AppUtils.startFragmentLoader(this, 0, state, loaderCallbacks, false);
    }

    protected void reinitLoader(boolean fresh, boolean unselect, Bundle state) {
        if (unselect) {
            // Unchecks the last activated row before loading, so the old selection does not stay
            // checked.
            listView.setItemChecked(activatedPosition, false);
        }
        initLoader(fresh, state);
    }
    
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader must deliver a Cursor; any other type fails this cast.
        onCursorLoaded(loader, (Cursor) data);
    }
    
    public void checkAll() {
        setAllChecked(true);
    }
    
    protected void startLoaderOnce(Bundle state) {
        // state must be non-null, because its sort key is read before the start. Later calls do
        // nothing, even when they pass a different state.
        if (!loadStarted) {
            loadStarted = true;
            sortOrder = state.getString(sortKey);
            getLoaderManager().initLoader(0, state, loaderCallbacks);
        }
    }
    
    public void uncheckAll() {
        setAllChecked(false);
    }
  
    public Bundle getItemState(int position) {
        // Negative positions, such as INVALID_POSITION from getPositionForView for a view that is
        // not in the list, give null.
        return position >= 0 ? AppUtils.cursorToBundle(getCursorAt(position)) : null;
    }
    
    public Bundle getItemStateForView(View view) {
        return getItemState(getPositionForView(view));
    }
    
    public int getCheckedCount() {
        // Any failure while counting is reported and treated as no checked items.
        try {
            return AppUtils.getListCheckedCount(listView);
        } catch (Exception ex) {
            ErrorLogger.report(ex, context);
            return 0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getListView();
        if (fastScroll) {
            listView.setFastScrollEnabled(true);
        }
        // Single choice is set first and multiSelect switches the mode to multiple further down,
        // so multiple choice wins when both are set.
        if (useSingleChoice) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            int padding = (int)getResources().getDimension(R.dimen.list_padding);
            getView().setPadding(padding, 0, padding, 0);
        }   
        registerForContextMenu(listView);
        // Restores only when onSaveInstanceState wrote the key.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            activatePosition(savedInstanceState.getInt("activated_position"));
        }
        
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The footer row is always added and cannot be selected, but its text view is bound only
        // when showFooter is set; otherwise updateFooter leaves it untouched.
        View footerView = inflater.inflate(R.layout.list_footer, null);
        if (showFooter) {
            footerText = (TextView) footerView.findViewById(R.id.footer_text);
        }
        listView.addFooterView(footerView, null, false);
        if (multiSelect)
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        onListReady();

        // Unchecks any rows already checked at setup, so a multi-select list starts with nothing
        // checked.
        if (multiSelect && getCheckedCount() > 0) {
            setAllChecked(false);
        }
    }

    public Cursor getCursorAt(int position) {
        // Converts the list position to an adapter position before asking the adapter for the row.
        return (Cursor) getListAdapter().getItem(toAdapterPosition(position));
    }

    public long getItemIdForView(View view) {
        return listView.getItemIdAtPosition(getPositionForView(view));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so callbacks can be used later without a type check.
        if (!(activity instanceof ItemEventListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (ItemEventListener) activity;
    }
    
    public int getPositionForView(View view) {
        return getListView().getPositionForView(view);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle state) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here and used later for resources and footer inflation.
        activity = getActivity();
        context = activity;
        // Each field is restored only if its key exists, so absent keys leave the defaults in
        // place; subclass state is restored last.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(sortKey))
                sortOrder = savedInstanceState.getString(sortKey);
            if (savedInstanceState.containsKey(searchKey))
                searchText = savedInstanceState.getString(searchKey);
            if (savedInstanceState.containsKey(indexKey))
                indexColumn = savedInstanceState.getString(indexKey);
            if (savedInstanceState.containsKey(groupKey))
                groupId = savedInstanceState.getLong(groupKey);
            if (savedInstanceState.containsKey(multiSelectKey))
                multiSelect = savedInstanceState.getBoolean(multiSelectKey);
            if (savedInstanceState.containsKey(tabKey))
                tab = savedInstanceState.getInt(tabKey);
            restoreSubclassState(savedInstanceState);
        }
    }

    public abstract void saveSubclassState(Bundle outState);

    public abstract void restoreSubclassState(Bundle savedInstanceState);

    public void onCursorLoaded(Loader loader, Cursor cursor) {
        // Only loader 0 drives the list; results from other ids are ignored.
        if (loader.getId() == 0) {
            setEmptyText(emptyTextRes);
            if (cursor != null) {
                // The search runs before the cursor goes to the adapter, and the position is read
                // from the row that the search left the cursor on.
                if (restorePendingPosition(cursor)) {
                    pendingPosition = cursor.getPosition();
                }
                adapter.changeCursor(cursor);
                updateFooter();
                onCursorUpdated(cursor);
                int count = cursor.getCount();

                // Applied only outside multiple-choice mode. The cursor row is shifted by
                // headerCount to a list position: pendingId 42 found on row 3 with no headers
                // activates position 3, and with pendingScroll set, a click is dispatched for it
                // as if the user had tapped it.
                if (pendingPosition != ListView.INVALID_POSITION &&
                        listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                    pendingPosition += headerCount;
                    activatePosition(pendingPosition);
                    if (pendingScroll) {
                        dispatchItemClick(null, activatedPosition);
                    }
                }
 
                // Cleared so a later load does not reuse this position.
                pendingPosition = ListView.INVALID_POSITION;
            } else {
                // A null result empties the list.
                clearAdapterCursor();
            }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        callbacks.onItemContextMenu(menu, v, menuInfo);
  
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.list, container, false);
        if (rootView != null) {
            initEmptyView(rootView);
        }
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        // Destroys loader 0 when loaders are still running, before the fragment goes away.
        reload();
        super.onDestroy();
    }

    protected void setAdapter(CursorAdapterBase adapter) {
        try {
            // The adapter is set and the footer refreshed before loaderCallbacks is assigned. An
            // exception is reported and not rethrown, so loaderCallbacks can stay null after a
            // failure.
            this.adapter = adapter;
            setListAdapter(adapter);
            updateFooter();
            this.loaderCallbacks = this;
        } catch (Exception ex) {
            ErrorLogger.report(ex, context);
        }
    }
    
    public void saveState(Bundle outState) {
        // Every key is written each time, so a restored fragment finds all of them; subclass state
        // is added after the base keys.
        outState.putString(sortKey, sortOrder);
        outState.putString(searchKey, searchText);
        outState.putLong(groupKey, groupId);
        outState.putString(indexKey, indexColumn);
        outState.putBoolean(multiSelectKey, multiSelect);
        outState.putInt(tabKey, tab);
        saveSubclassState(outState);
    }

    public void selectId(long id) {
        // A click is dispatched for the found row only in single-choice mode.
        setPendingSelection(id, useSingleChoice);
    }
    
    public void setPendingSelection(long id, boolean activate) {
        // Takes effect on the next load from loader 0; restorePendingPosition ignores an id of 0
        // or less.
        pendingId = id;
        pendingScroll = activate;
    }
    
    @Override
    public void onLoaderReset(Loader loader) {
        // The reset loader's data must no longer be shown, so the adapter's cursor is dropped.
        if (adapter != null) {
            clearAdapterCursor();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        // Reset the active callbacks interface to the dummy implementation.
        callbacks = noOpCallbacks;
    }
}
