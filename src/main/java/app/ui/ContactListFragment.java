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

/**
 * A contact list filtered by sort order, search text and group, with an export of first and last
 * names.
 */
public class ContactListFragment extends BaseCursorListFragment implements LoaderManager.LoaderCallbacks {
    private CursorRowAdapter contactAdapter;
    private ReportHelper contactHelper;

    public static final class ContactCursorLoader extends CursorLoaderBase {
        private Context context;
        private String query;
        private String searchText;
        private long serviceYear;

        public ContactCursorLoader(Context context, Bundle bundle) {
            super(context);
            this.context = context;
            this.query = bundle.getString(BaseCursorListFragment.sortKey);
            this.searchText = bundle.getString(BaseCursorListFragment.searchKey);
            this.serviceYear = bundle.getLong(BaseCursorListFragment.groupKey);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor;
            ReportDatabase reportDatabase = new ReportDatabase(this.context, true);
            try {
                reportDatabase.open();
                // The group filter is built from the long stored under groupKey.
                AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(this.serviceYear);
                cursor = reportDatabase.queryPublisherList(this.query, this.searchText, groupFilter);
                // Runs the query here on the background thread. The cursor is returned open and
                // only the helper is released.
                if (cursor != null) {
                    cursor.getCount();
                }
                return cursor;
            } finally {
                reportDatabase.releaseHelper();
            }
        }
    }

    /**
     * The contacts permission is checked once, when the adapter is built. A permission granted
     * later shows photos only after refresh rebuilds the adapter.
     */
    private CursorRowAdapter buildAdapter() {
        final boolean hasPermission = AppUtils.hasPermission(this.context, "android.permission.READ_CONTACTS");
        // Columns map to views by position: IdContact to the photo, FullName to the name, Notes to
        // the notes text.
        CursorRowAdapter cursorRowAdapter = new CursorRowAdapter(this.context, R.layout.list_row_contact, null, new String[]{"IdContact", "FullName", "Notes"}, new int[]{R.id.imgPhotoContacts, R.id.txtFullName, R.id.txtNotes}, 0, this.indexColumn);
        cursorRowAdapter.setViewBinder(new CursorAdapterBase.RowViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {
                // The photo column is always fully handled here (true). Without permission, the
                // image view is left untouched.
                if (i == cursor.getColumnIndex("IdContact")) {
                    if (hasPermission) {
                        // getColumnIndexOrThrow throws if the cursor has no thumbnailUri column,
                        // so every query feeding this adapter must include it.
                        ContactListFragment.this.contactHelper.loadContactPhoto(view, cursor.getString(i), cursor.getString(cursor.getColumnIndexOrThrow("thumbnailUri")));
                    }
                    return true;
                } else if (i != cursor.getColumnIndex("Notes")) {
                    return false;
                } else {
                    // Notes only toggles visibility and still returns false, so the default
                    // binding sets the text. An empty or null note hides the view.
                    if (StringUtils.isNullOrEmpty(cursor.getString(i))) {
                        view.setVisibility(8);
                        return false;
                    }
                    view.setVisibility(0);
                    return false;
                }
            }
        });
        return cursorRowAdapter;
    }

    /**
     * The parameters are copied into finals so the runnable can capture them. It runs on its own
     * thread.
     */
    private Runnable buildCursorTask(ReportTaskRunner.ReportCallback reportCallback, int i, Activity activity, String str, String str2, String str3, long j) {
        final int i2 = i;
        final Activity activity2 = activity;
        final String str4 = str;
        final String str5 = str2;
        final String str6 = str3;
        final long j2 = j;
        final ReportTaskRunner.ReportCallback reportCallback2 = reportCallback;
        return new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                String str7 = str5;
                ReportDatabase reportDatabase = new ReportDatabase(activity2, true);
                try {
                    reportDatabase.open();
                    // "" as search text means the export ignores the current filter but keeps sort
                    // and group.
                    Cursor queryPublisherList = reportDatabase.queryPublisherList(str6, "", new AppUtils.GroupFilter(j2));
                    CursorColumnMapper cursorColumnMapper = new CursorColumnMapper(activity2, queryPublisherList);
                    cursorColumnMapper.addColumn("FirstName", R.string.lblFirstName, 3.0f);
                    cursorColumnMapper.addColumn("LastName", R.string.lblLastName, 3.0f);
                    // Exports only first and last name. Any failure is shown to the user, and the
                    // helper is always released.
                    ReportTaskRunner.createReport(reportCallback2, queryPublisherList, cursorColumnMapper, null, null, activity2, str4, str7, ReportUtils.notificationIdForReminder(j2, i2), 2131230921, null, ReportUtils.getServiceReportsTitle(activity2));
                } catch (Exception e) {
                    ErrorLogger.showError(e, activity2);
                } finally {
                    reportDatabase.releaseHelper();
                }
            }
        };
    }

    /**
     * The adapter may not exist yet. The field keeps the column for the adapter built later.
     */
    private void setCurrentQuery(String str) {
        this.indexColumn = str;
        CursorRowAdapter cursorRowAdapter = this.contactAdapter;
        if (cursorRowAdapter != null) {
            cursorRowAdapter.setIndexColumn(str);
        }
    }

    /**
     * Restarts only when the text changes. searchText must be non-null.
     */
    public void setFilter(String str) {
        if (!this.searchText.equals(str)) {
            this.searchText = str;
            restartLoader();
        }
    }

    public void startCursorQuery(ReportTaskRunner.ReportCallback reportCallback, int i, CharSequence charSequence, CharSequence charSequence2) {
        // Both CharSequences must be Strings, or the cast throws.
        new Thread(buildCursorTask(reportCallback, i, getActivity(), (String) charSequence, (String) charSequence2, this.sortOrder, this.groupId)).start();
    }

    public void restartLoader() {
        initLoader(false, createStateBundle());
    }

    /**
     * The index column changes only with the sort order. The loader always restarts.
     */
    public void updateArgs(String str, String str2, long j) {
        this.groupId = j;
        if (!this.sortOrder.equals(str)) {
            this.sortOrder = str;
            setCurrentQuery(str2);
        }
        restartLoader();
    }

    /**
     * Rebuilding the adapter also rechecks the contacts permission.
     */
    public void refresh() {
        this.contactHelper.clear();
        this.contactAdapter = buildAdapter();
        setAdapter(this.contactAdapter);
    }

    /**
     * Only stores the values. They take effect on the next loader start.
     */
    public void setArgs(String str, String str2, long j, boolean z) {
        this.sortOrder = str;
        this.indexColumn = str2;
        this.groupId = j;
        this.multiSelect = z;
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        return new ContactCursorLoader(this.context, bundle);
    }

    @Override
    public void restoreSubclassState(Bundle bundle) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.fastScroll = true;
        this.contactHelper = new ReportHelper(this.context);
    }

    @Override
    public void onListReady() {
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
        // Clears the helper after the base class has finished.
        this.contactHelper.clear();
    }
}
