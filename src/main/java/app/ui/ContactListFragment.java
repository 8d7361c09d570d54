/*
 * Lists contacts in a cursor-backed list. ContactCursorLoader runs queryPublisherList in
 * loadInBackground with the sort, search and group values it reads from the state bundle.
 * buildAdapter binds a photo, the full name and the notes for each row. setFilter, updateArgs and
 * restartLoader start a new load through createStateBundle, while setArgs only stores values.
 * startCursorQuery runs a separate thread that queries the same list with an empty search text and
 * hands it, with first and last name columns, to ReportTaskRunner.createReport.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;

import app.db.CursorRowAdapter;
import app.db.ReportHelper;
import app.list.BaseCursorListFragment;
import adapters.CursorAdapterBase;
import loader.CursorLoaderBase;
import androidx.loader.content.Loader;
import com.service.common.AppUtils;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportUtils;
import util.ErrorLogger;
import util.StringUtils;
import task.ReportTaskRunner;
import table.CursorColumnMapper;

public class ContactListFragment extends BaseCursorListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * This is null until onListReady, which is why setIndexColumn checks it.
     */
    private CursorRowAdapter contactAdapter;
    /**
     * Created in onCreate, the helper is cleared before each adapter rebuild and again on destroy.
     */
    private ReportHelper contactHelper;

    /**
     * The loader copies its values out of the bundle at construction, so a later change in the
     * fragment only takes effect through a new load.
     */
    public static final class ContactCursorLoader extends CursorLoaderBase {
        private Context context;
        private String sortOrder;
        private String searchText;
        private long groupId;

        public ContactCursorLoader(Context context, Bundle bundle) {
            super(context);
            this.context = context;
            this.sortOrder = bundle.getString(BaseCursorListFragment.sortKey);
            this.searchText = bundle.getString(BaseCursorListFragment.searchKey);
            this.groupId = bundle.getLong(BaseCursorListFragment.groupKey);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor;
            // A new database object is used for each load. The finally block releases its helper
            // even when the query throws.
            ReportDatabase reportDatabase = new ReportDatabase(this.context, true);
            try {
                reportDatabase.open();
                AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(this.groupId);
                cursor = reportDatabase.queryPublisherList(this.sortOrder, this.searchText, groupFilter);
                // getCount makes the cursor run its query here in loadInBackground, before the
                // helper is released, rather than later when the list first reads it.
                if (cursor != null) {
                    cursor.getCount();
                }
                return cursor;
            } finally {
                reportDatabase.releaseHelper();
            }
        }
    }

    private CursorRowAdapter buildAdapter() {
        // The permission is checked once per adapter, so refresh, which rebuilds the adapter,
        // picks up a permission granted later.
        final boolean hasPermission = AppUtils.hasPermission(this.context, "android.permission.READ_CONTACTS");
        CursorRowAdapter cursorRowAdapter = new CursorRowAdapter(this.context, R.layout.list_row_contact, null, new String[]{"IdContact", "FullName", "Notes"}, new int[]{R.id.imgPhotoContacts, R.id.txtFullName, R.id.txtNotes}, 0, this.indexColumn);
        cursorRowAdapter.setViewBinder(new CursorAdapterBase.RowViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // For the id column the photo is loaded only when the permission is held, and true
                // marks the column as handled. For every other column, Notes included, the method
                // returns false.
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    if (hasPermission) {
                        ContactListFragment.this.contactHelper.loadContactPhoto(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndexOrThrow("thumbnailUri")));
                    }
                    return true;
                } else if (columnIndex != cursor.getColumnIndex("Notes")) {
                    return false;
                } else {
                    // Notes is hidden for null or empty text and shown otherwise. Setting it both
                    // ways keeps a recycled row from carrying over another row's visibility.
                    if (StringUtils.isNullOrEmpty(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                        return false;
                    }
                    view.setVisibility(View.VISIBLE);
                    return false;
                }
            }
        });
        return cursorRowAdapter;
    }

    /**
     * The runnable captures the parameters and runs on its own thread.
     */
    private Runnable buildCursorTask(ReportTaskRunner.ReportCallback reportCallback, int menuItemId, Activity activity, String title, String subtitle, String sortOrder, long groupId) {
        return new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                ReportDatabase reportDatabase = new ReportDatabase(activity, true);
                try {
                    reportDatabase.open();
                    // The query uses an empty search string instead of the list's searchText,
                    // together with the sort order and group captured when the task was built.
                    Cursor cursor = reportDatabase.queryPublisherList(sortOrder, "", new AppUtils.GroupFilter(groupId));
                    CursorColumnMapper cursorColumnMapper = new CursorColumnMapper(activity, cursor);
                    cursorColumnMapper.addColumn("FirstName", R.string.lblFirstName, 3.0f);
                    cursorColumnMapper.addColumn("LastName", R.string.lblLastName, 3.0f);
                    // The notification id is derived from the group and the menu item id. The
                    // cursor and its mapper go to createReport.
                    ReportTaskRunner.createReport(reportCallback, cursor, cursorColumnMapper, null, null, activity, title, subtitle, ReportUtils.notificationIdForReminder(groupId, menuItemId), 2131230921, null, ReportUtils.getServiceReportsTitle(activity));
                } catch (Exception e) {
                    ErrorLogger.showError(e, activity);
                } finally {
                    reportDatabase.releaseHelper();
                }
            }
        };
    }

    private void setIndexColumn(String indexColumn) {
        this.indexColumn = indexColumn;
        // Before onListReady the adapter is null, so only the field is set, and buildAdapter reads
        // it later.
        CursorRowAdapter cursorRowAdapter = this.contactAdapter;
        if (cursorRowAdapter != null) {
            cursorRowAdapter.setIndexColumn(indexColumn);
        }
    }

    public void setFilter(String searchText) {
        // A search text equal to the current one skips the reload.
        if (!this.searchText.equals(searchText)) {
            this.searchText = searchText;
            restartLoader();
        }
    }

    public void startCursorQuery(ReportTaskRunner.ReportCallback reportCallback, int menuItemId, CharSequence title, CharSequence subtitle) {
        // Values are captured now, so later changes to the fragment do not affect the running
        // export. Each call starts a new thread.
        new Thread(buildCursorTask(reportCallback, menuItemId, getActivity(), (String) title, (String) subtitle, this.sortOrder, this.groupId)).start();
    }

    public void restartLoader() {
        initLoader(false, createStateBundle());
    }

    public void updateArgs(String sortOrder, String indexColumn, long groupId) {
        this.groupId = groupId;
        // The index column changes only together with the sort order. groupId is always taken and
        // the loader is always restarted.
        if (!this.sortOrder.equals(sortOrder)) {
            this.sortOrder = sortOrder;
            setIndexColumn(indexColumn);
        }
        restartLoader();
    }

    public void refresh() {
        // The helper is cleared before the new adapter replaces the old one.
        this.contactHelper.clear();
        this.contactAdapter = buildAdapter();
        setAdapter(this.contactAdapter);
    }

    public void setArgs(String sortOrder, String indexColumn, long groupId, boolean multiSelect) {
        // This only stores values. Unlike updateArgs, nothing is reloaded and an existing adapter
        // keeps its index column.
        this.sortOrder = sortOrder;
        this.indexColumn = indexColumn;
        this.groupId = groupId;
        this.multiSelect = multiSelect;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // The loader reads the sort, search and group keys from this bundle.
        return new ContactCursorLoader(this.context, bundle);
    }

    @Override
    public void restoreSubclassState(Bundle bundle) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.fastScroll = true;
        // The helper must exist before onListReady builds the adapter, because the row binder
        // calls it.
        this.contactHelper = new ReportHelper(this.context);
    }

    @Override
    public void onListReady() {
        // The adapter is set before the first load starts.
        this.contactAdapter = buildAdapter();
        setAdapter(this.contactAdapter);
        startLoaderOnce(createStateBundle());
    }

    @Override
    public void saveSubclassState(Bundle bundle) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is cleared after the base class has run its own onDestroy.
        this.contactHelper.clear();
    }
}
