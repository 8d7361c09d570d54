/*
 * Lists the rows of queryInterestedFiltered, filtered by sort order, search text, group, item
 * index and a student flag. ReportCursorLoader runs that query in loadInBackground with values
 * read from the state bundle. The adapter comes from ReportUtils.buildInterestedAdapter. isStudent
 * is taken from the fragment arguments, and both it and itemIndex are written to saved state. Two
 * exports run on their own threads. buildCursorTask maps the filtered rows into a table for
 * exportTable, and buildReportTask gathers place bounds into a ReportRow for exportPlaces.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import app.db.CursorRowAdapter;
import app.db.ReportHelper;
import app.list.BaseCursorListFragment;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportUtils;
import util.ErrorLogger;
import task.ReportTaskRunner;
import loader.CursorLoaderBase;
import androidx.loader.content.Loader;
import table.CursorColumnMapper;
import maps.ReportRow;
import geo.LatLng;

public class ReportLoaderFragment extends BaseCursorListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * It stays false unless the fragment arguments carry studentKey.
     */
    private boolean isStudent = false;
    /**
     * Saved under itemKey and passed to every query this class runs.
     */
    private int itemIndex;
    private CursorRowAdapter reportAdapter;
    private ReportHelper reportHelper;
    /**
     * Read from both the fragment arguments (onCreate) and the saved-state bundle.
     */
    public static String studentKey = "Student";
    /**
     * This is the key for itemIndex in saved state, and ReportCursorLoader reads the same key from
     * its bundle.
     */
    private static String itemKey = "Item";

    public static final class ReportCursorLoader extends CursorLoaderBase {
        private Context context;
        /**
         * Boxed from the bundle's boolean, which is false when studentKey is absent.
         */
        private Boolean isStudent;
        private int itemIndex;
        private String sortOrder;
        private String searchText;
        private long groupId;

        public ReportCursorLoader(Context context, Bundle bundle) {
            super(context);
            this.context = context;
            this.sortOrder = bundle.getString(BaseCursorListFragment.sortKey);
            this.searchText = bundle.getString(BaseCursorListFragment.searchKey);
            this.isStudent = Boolean.valueOf(bundle.getBoolean(ReportLoaderFragment.studentKey));
            this.groupId = bundle.getLong(BaseCursorListFragment.groupKey);
            this.itemIndex = bundle.getInt(ReportLoaderFragment.itemKey);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor;
            ReportDatabase reportDatabase = new ReportDatabase(this.context, true);
            try {
                reportDatabase.open();
                cursor = reportDatabase.queryInterestedFiltered(this.sortOrder, this.searchText, this.groupId, this.itemIndex, this.isStudent);
                if (cursor != null) {
                    // As in the contact loader, getCount runs the query now, before the finally
                    // block releases the database helper.
                    cursor.getCount();
                }
                return cursor;
            } finally {
                reportDatabase.releaseHelper();
            }
        }
    }

    // Collects the bounds of every listed place and exports them if at least one was added.
    private Runnable buildReportTask(ReportTaskRunner.ReportCallback reportCallback, Activity activity, String search, long groupId, int itemIndex, boolean student) {
        return new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                ReportDatabase reportDatabase = new ReportDatabase(activity, true);
                // These are declared outside the try so that the finally block can release
                // whatever was created.
                ReportRow reportRow = null;
                Cursor cursor = null;
                try {
                    reportDatabase.open();
                    cursor = reportDatabase.queryPlaceBounds(search, groupId, itemIndex, student);
                    // A null or empty cursor skips the export and shows a message instead.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Column positions are looked up once, before the loop.
                        int nameIndex = cursor.getColumnIndex("FullName");
                        int streetIndex = cursor.getColumnIndex("Street");
                        int cityIndex = cursor.getColumnIndex("City");
                        int neLatitudeIndex = cursor.getColumnIndex("dbl_NE_Latitude");
                        int neLongitudeIndex = cursor.getColumnIndex("dbl_NE_Longitude");
                        int swLatitudeIndex = cursor.getColumnIndex("dbl_SW_Latitude");
                        int swLongitudeIndex = cursor.getColumnIndex("dbl_SW_Longitude");
                        reportRow = new ReportRow();
                        // If begin returns false, no rows are read and nothing is exported, and no
                        // message is shown.
                        if (reportRow.begin(reportCallback, activity)) {
                            do {
                                // Each row's four bound columns become a south-west and a
                                // north-east corner, which are added with the row's name, street
                                // and city.
                                LatLng southWest = new LatLng(cursor.getDouble(swLatitudeIndex), cursor.getDouble(swLongitudeIndex));
                                LatLng northEast = new LatLng(cursor.getDouble(neLatitudeIndex), cursor.getDouble(neLongitudeIndex));
                                reportRow.addPlace(cursor.getString(nameIndex), cursor.getString(streetIndex), cursor.getString(cityIndex), southWest, northEast);
                            } while (cursor.moveToNext());
                            if (reportRow.hasPlaces()) {
                                String title = activity.getString(2131755430);
                                String subtitle = activity.getString(2131755474);
                                // The notification id comes from the group, the item index and the
                                // student flag.
                                ReportTaskRunner.exportPlaces(reportCallback, reportRow.getContent(), activity, title, subtitle, ReportUtils.notificationIdForService(groupId, itemIndex, student), 2131230929, null, ReportUtils.getServiceReportsTitle(activity));
                            }
                        }
                    } else {
                        ErrorLogger.showMessage(activity, 2131755098);
                    }
                } catch (Exception e) {
                    ErrorLogger.showError(e, activity);
                } finally {
                    // Cleanup runs in order: the row, then the cursor, then the database helper.
                    // Each step also runs after an exception.
                    if (reportRow != null) {
                        reportRow.release();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    reportDatabase.releaseHelper();
                }
            }
        };
    }

    /**
     * Exports the filtered list as a table on its own thread, using the values captured when the
     * task was built.
     */
    private Runnable buildCursorTask(ReportTaskRunner.ReportCallback reportCallback, int menuItemId, Activity activity, String title, String subtitle, String sortOrder, long groupId, int itemIndex, Boolean student) {
        return new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                ReportDatabase reportDatabase = new ReportDatabase(activity, true);
                try {
                    reportDatabase.open();
                    // The search text is empty here, unlike buildReportTask, which receives the
                    // caller's search.
                    Cursor cursor = reportDatabase.queryInterestedFiltered(sortOrder, "", groupId, itemIndex, student);
                    CursorColumnMapper cursorColumnMapper = new CursorColumnMapper(activity, cursor);
                    // Two menu item ids export only first and last name. Any other id exports nine
                    // columns, from the names through Notes.
                    if (menuItemId != 2131296473 && menuItemId != 2131296485) {
                        cursorColumnMapper.addColumn("FirstName", R.string.lblFirstName, 2.0f);
                        cursorColumnMapper.addColumn("LastName", R.string.lblLastName, 2.0f);
                        cursorColumnMapper.addColumn("PhoneMobile", R.string.lblMobile, 2.0f);
                        cursorColumnMapper.addColumn("PhoneHome", R.string.lblHome, 2.0f);
                        cursorColumnMapper.addColumn("PhoneWork", R.string.lblWork, 2.0f);
                        cursorColumnMapper.addColumn("Email", R.string.lblEmail, 2.5f);
                        cursorColumnMapper.addColumn("Street", R.string.lblStreet, 5.0f);
                        cursorColumnMapper.addColumn("City", R.string.lblCity, 2.5f);
                        cursorColumnMapper.addColumn("Notes", R.string.lblNotes, 6.0f);
                    } else {
                        cursorColumnMapper.addColumn("FirstName", R.string.lblFirstName, 3.0f);
                        cursorColumnMapper.addColumn("LastName", R.string.lblLastName, 3.0f);
                    }
                    // The notification id is derived from the group, item index, student flag and
                    // menu item id.
                    ReportTaskRunner.exportTable(reportCallback, cursor, cursorColumnMapper, activity, title, subtitle, ReportUtils.notificationIdForVisit(groupId, itemIndex, student, menuItemId), 2131230926, null, ReportUtils.getServiceReportsTitle(activity));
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
        CursorRowAdapter cursorRowAdapter = this.reportAdapter;
        // Before onListReady the adapter is null, so only the field is updated.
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
        // isStudent is boxed to match buildCursorTask's Boolean parameter, and all values are
        // captured at this call.
        new Thread(buildCursorTask(reportCallback, menuItemId, getActivity(), (String) title, (String) subtitle, this.sortOrder, this.groupId, this.itemIndex, Boolean.valueOf(this.isStudent))).start();
    }

    public void startReportQuery(ReportTaskRunner.ReportCallback reportCallback, String search) {
        // The export uses the caller's search text, not the list's own searchText.
        new Thread(buildReportTask(reportCallback, getActivity(), search, this.groupId, this.itemIndex, this.isStudent)).start();
    }

    public void restartLoader() {
        initLoader(false, createStateBundle());
    }

    public void updateArgs(String sortOrder, String indexColumn, long groupId, int itemIndex) {
        this.groupId = groupId;
        // The index column changes only together with the sort order. groupId and itemIndex are
        // always taken.
        if (!this.sortOrder.equals(sortOrder)) {
            this.sortOrder = sortOrder;
            setIndexColumn(indexColumn);
        }
        this.itemIndex = itemIndex;
        // itemIndex is assigned before createStateBundle runs. This reload goes through
        // reinitLoader, while setFilter uses restartLoader.
        reinitLoader(false, false, createStateBundle());
    }

    public void initAdapter() {
        // The helper is cleared before the adapter is rebuilt with the current index column.
        this.reportHelper.clear();
        this.reportAdapter = ReportUtils.buildInterestedAdapter(this.context, this.reportHelper, this.indexColumn);
        setAdapter(this.reportAdapter);
    }

    public void setArgs(String sortOrder, String indexColumn, long groupId, int itemIndex, boolean multiSelect) {
        // This only stores values. No adapter or loader change happens here.
        this.sortOrder = sortOrder;
        this.groupId = groupId;
        this.itemIndex = itemIndex;
        this.indexColumn = indexColumn;
        this.multiSelect = multiSelect;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // The loader reads the sort, search and group keys, studentKey and itemKey from this
        // bundle.
        return new ReportCursorLoader(this.context, bundle);
    }

    @Override
    public void restoreSubclassState(Bundle bundle) {
        // Only the item index is restored here. isStudent comes from the arguments in onCreate.
        this.itemIndex = bundle.getInt(itemKey);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.fastScroll = true;
        this.reportHelper = new ReportHelper(this.context);
        Bundle arguments = getArguments();
        // Arguments without studentKey leave isStudent at its default of false.
        if (arguments != null && arguments.containsKey(studentKey)) {
            this.isStudent = arguments.getBoolean(studentKey);
        }
    }

    @Override
    public void onListReady() {
        // The adapter is set before the first load starts.
        this.reportAdapter = ReportUtils.buildInterestedAdapter(this.context, this.reportHelper, this.indexColumn);
        setAdapter(this.reportAdapter);
        startLoaderOnce(createStateBundle());
    }

    @Override
    public void saveSubclassState(Bundle bundle) {
        // These are the same keys that ReportCursorLoader reads.
        bundle.putBoolean(studentKey, this.isStudent);
        bundle.putInt(itemKey, this.itemIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is cleared after the base class has run its own onDestroy.
        this.reportHelper.clear();
    }
}
