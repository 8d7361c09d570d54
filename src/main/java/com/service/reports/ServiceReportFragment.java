/*
 * A list screen of service-visit reports that loads rows in the background and also exports them
 * to a table document. ReportLoader picks one of four queries from the ids, selection flag, date,
 * sort mode and text filters in its argument bundle, and buildAdapter binds the resulting rows
 * with a layout that matches the same mode. Setters store the date, sort mode, source and query in
 * fields, then restart the loader with a state bundle rebuilt from those fields. startReportTask
 * passes a snapshot of the same fields to a background thread, which runs the scheduled-visits or
 * visit-history query and lays out the report columns.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import adapters.CursorAdapterBase;
import adapters.CursorAdapterBase.RowViewBinder;
import app.db.ContactsAdapter;
import app.db.ReportHelper;
import com.service.common.AppUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.reports.ReportUtils.PublisherInfo;
import task.ReportTaskRunner;
import app.list.BaseCursorListFragment;
import loader.CursorLoaderBase;
import table.CellFormatter;
import table.CursorColumnMapper;
import table.TableDocument;
import table.TableDocument.TableView;
import table.TableDocument.TableView.CellBuilder;
import table.TableDocument.TableView.ColumnSpec;
import util.ErrorLogger;
import util.StringUtils;

/**
 * The list mode is fixed by interestedId, serviceId and forSelection, which are read from the
 * arguments in onCreate. The date, sort mode and query change at run time and restart the loader.
 */
public class ServiceReportFragment extends BaseCursorListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Captures all query inputs in its constructor, so a changed filter only takes effect through
     * a new loader built from a fresh bundle.
     */
    public static final class ReportLoader extends CursorLoaderBase {
        private Context context;

        private String filterText;
        private String searchText;
        public long interestedId;
        public long serviceId;
        private boolean forSelection;
        private DateValue date;
        private int sortMode;
        private PublisherInfo source;

        /**
         * The first non-zero or true input wins: interested history, then return visits of one
         * service, then unscheduled visits for selection, else scheduled visits. For example, a
         * bundle with both idInterested and idService set loads only the history.
         */
        @Override
        public Cursor loadInBackground() {
            ReportDatabase db = new ReportDatabase(context, true, source);
            try {
                // Runs before any query, so every query sees an upgraded database.
                db.withVersionUpgrade();
                Cursor c;
                if (interestedId != 0)
                    c = db.queryVisitHistory(interestedId);
                else if (serviceId != 0)
                    c = db.queryReturnVisitsOf(serviceId);
                else if (forSelection) {
                    c = db.queryUnscheduled(date);
                } else
                    c = db.queryScheduledVisits(date, sortMode, filterText, searchText);
                // A null query result is passed on as null, and any other cursor is wrapped.
                return c == null ? null : new PlaceholderCursor(c);
            } finally {
                // Runs even when a query throws, so the database is closed on every path out of
                // this method.
                db.close();
            }
        }

        /**
         * args must not be null. Bundle.getLong and getBoolean return 0 and false for missing
         * keys, which leaves those modes off, so an empty bundle gives the scheduled-visits query.
         */
        public ReportLoader(Context context, PublisherInfo source, Bundle args) {
            super(context);
            this.context = context;
            this.source = source;
            interestedId = args.getLong("idInterested");
            serviceId = args.getLong("idService");
            forSelection = args.getBoolean("ForSelection");
            // The date is read from the same bundle the fragment fills in saveSubclassState.
            date = new DateValue(args);
            sortMode = args.getInt(ReportUtils.DEFAULT_OPTION_KEY);
            filterText = args.getString(sortKey);
            searchText = args.getString(searchKey);
        }
    }
    /**
     * Created in onCreate, used by the row binder to load contact thumbnails, and stopped in
     * onDestroy.
     */
    private ReportHelper thumbnailLoader;
    /**
     * Must be set through setSourceAndDate or restoreSubclassState before the loader is created or
     * state is saved. onCreateLoader, saveSubclassState and the report task all use it.
     */
    private PublisherInfo sourceKey;
    public long interestedId = 0;
    public long serviceId = 0;
    private boolean forSelection = false;

    /**
     * Stays null until a date is set, and updateDateAndSort treats null as always different.
     */
    private DateValue selectedDate = null;
    private int sortMode;

    /**
     * Every input is passed in as a final parameter rather than read from fields, so the thread
     * works on values captured when the task was built. Any exception is logged, not thrown.
     */
    private Runnable buildReportTask(final PublisherInfo source,
                                     final ReportTaskRunner.ReportCallback report, final Activity context, final String fileName,
                                     final long idInterested, final DateValue selectedDate,
                                     final int optionChoice,
                                     final String nameFilter) {
        return new Runnable() {

            @Override
            public void run() {
                // Opened inside run, so all database work happens on the report thread, and closed
                // in the finally block below.
                ReportDatabase db = new ReportDatabase(context, true, source);
                try {
                    String title = context.getString(R.string.ServiceReports);
                    db.withVersionUpgrade();
                    CellFormatter format = new CellFormatter() {
                        // Created only when Description is prepared and then reused for
                        // DescriptionNext. Description must therefore stay ahead of
                        // DescriptionNext in the column order, or applyStyle
                        // receives null.
                        TableDocument.Style style;

                        @Override
                        public void afterCell(TableView table, Cursor c, int col,
                                              int row, CellBuilder headerCell) {
                        }

                        // Only the Description and DescriptionNext columns are written here, as
                        // text cells with the shared wrap style, and true marks the cell as
                        // handled. Cursor.getColumnIndex returns -1 for an absent column, which
                        // never equals a real index, so every other column returns false.
                        @Override
                        public boolean writeCell(TableView table, Cursor c, int col, int row,
                                                 CellBuilder cell) {
                            if (col == c.getColumnIndex("Description") || col ==
                                    c.getColumnIndex("DescriptionNext")) {
                                cell.textCell(row, c.getString(col)).setStyle(
                                        style);
                                return true;
                            } else
                                return false;
                        }

                        // Columns other than the two descriptions return early, so only those two
                        // receive the wrap style through applyStyle.
                        @Override
                        public void prepareColumn(TableView table, Cursor c,
                                                  int col, ColumnSpec spec, CellBuilder header) {
                            if (col == c.getColumnIndex("Description")) {
                                style = table.newStyle();
                                style.format = new TableDocument.CellFormat();
                                // A wrap mode of 1 is set on the description style so long
                                // descriptions wrap inside their column.
                                style.format.wrapMode = 1;
                            } else if (col == c.getColumnIndex("DescriptionNext"))
                                // the "Next" heading spans the three columns of the next visit
                                table.mergeCells(spec.index - 2, header.rowIndex, spec.index, header.rowIndex);
                            else
                                return;
                            table.getColumn(spec.index).applyStyle(style);
                        }
                    };

                    Cursor c;
                    int notificationId;
                    Bitmap img;
                    // An interested's history leaves out the name column (FullName) and adds the
                    // contact photo. Otherwise there is no image.
                    if (idInterested != 0) {
                        c = db.queryVisitHistory(idInterested);
                        // The notification id is derived from the interested id, while scheduled
                        // reports derive it from source, date and sort option, so different
                        // reports get different ids.
                        notificationId = ReportUtils.visitHistoryNotificationId(idInterested);
                        img = InterestedDetailActivity.loadContactPhoto(idInterested, context);
                    } else {
                        // The null argument means the export uses no search text, only nameFilter.
                        c = db.queryScheduledVisits(selectedDate, optionChoice, nameFilter, null);
                        notificationId = ReportUtils.notificationIdForCountable(source.getId(), selectedDate, optionChoice);
                        img = null;
                    }
                    // Columns appear in the order added here. The three Next columns share the
                    // Next heading, which prepareColumn merges.
                    CursorColumnMapper cm = new CursorColumnMapper(context, c);
                    cm.addColumn("Year", R.string.Year, 1.5f);
                    final float hourWidth = 1.0f;
                    cm.addColumn("Hour", R.string.Hour, hourWidth);
                    if (idInterested == 0)
                        cm.addColumn("FullName", R.string.Name, 3f);
                    final float descriptionWidth = 6.0f;
                    cm.addColumn("Description", R.string.Description, descriptionWidth);
                    cm.addColumn("YearNext", R.string.Next, 1.5f);
                    cm.addColumn("HourNext", R.string.Next, hourWidth);
                    cm.addColumn("DescriptionNext", R.string.Next, descriptionWidth);
                    cm.addColumn("Notes", R.string.Notes, 4f);

                    // The mapper, the formatter and the optional contact photo all feed into one
                    // call that writes the file and posts the notification.
                    ReportTaskRunner.createReport(report, c, cm, null, format, context, title, fileName, notificationId, R.drawable.default_contact, img,
                                    ReportUtils.getServiceReportsTitle(context));
                } catch (Exception ex) {
                    ErrorLogger.log(ex, context);
                } finally {
                    db.close();
                }
            }
        };
    }

    /**
     * Indents only the first line by 26 dp and leaves wrapped lines at the margin.
     */
    public static SpannableString createIndentedText(Context context,
                                                     String text) {
        return applyIndent(text, AppUtils.dpToPxByContext(context, 26), 0);

    }

    /**
     * LeadingMarginSpan.Standard indents the first line by col1Indent pixels and later lines by
     * col2Indent. The span covers the whole text, so an empty string gets a span from 0 to 0.
     */
    private static SpannableString applyIndent(String text, int col1Indent,
                                               int col2Indent) {
        SpannableString sb = new SpannableString(text);
        LeadingMarginSpan.Standard indent = new LeadingMarginSpan.Standard(
                col1Indent, col2Indent);

        sb.setSpan(indent,
                0,
                text.length(),
                0);
        return sb;
    }

    /**
     * A null date keeps the previous one. A non-null date is copied, so later changes to the
     * caller's object do not reach this fragment.
     */
    private void setDateAndSort(DateValue selected, int optionChoice) {
        sortMode = optionChoice;
        if (selected != null)
            selectedDate = selected.copy();
    }

    /**
     * searchText must be non-null here because equals is called on it. An equal value skips the
     * restart.
     */
    public void setNameFilter(String nameFilter) {
        // if the same, no need to even call init loader
        if (!searchText.equals(nameFilter)) {
            searchText = nameFilter;
            restartLoader();
        }
    }

    public CursorAdapterBase buildAdapter() {
        String[] from;
        int to[];
        // The default layout is kept for the service and selection modes, and only the interested
        // history swaps it.
        int rowLayout = R.layout.service_report_row_byinterested;
        // lists with a month column use the adapter with month headers
        boolean withMonthHeaders = true;
        // from and to are parallel arrays: the column at each position is bound to the view id at
        // the same position, so an edit to one needs a matching edit to the other.
        if (interestedId != 0) {
            from = new String[]{"Month", "Day", "BibleStudy",
                    "Description", "Notes",
                    "DescriptionNext", "Day" + "Next"};
            rowLayout = R.layout.service_report_row_byname_interested;
            to = new int[]{R.id.service_report_month,
                    R.id.service_report_row_day,
                    R.id.service_report_row_bible_study,
                    R.id.service_report_row_description,
                    R.id.service_report_row_notes,
                    R.id.service_report_row_description_next,
                    R.id.service_report_row_day_next};
        } else if (serviceId != 0 || forSelection) {
            from = new String[]{"IdContact",
                    "Day", "BibleStudy", "FullName",
                    "Description", "Notes",
                    "DescriptionNext", "Day" + "Next"};
            to = new int[]{

                    R.id.service_report_row_photo,
                    R.id.service_report_row_day,
                    R.id.service_report_row_bible_study,
                    R.id.service_report_row_name,
                    R.id.service_report_row_description,
                    R.id.service_report_row_notes,
                    R.id.service_report_row_description_next,
                    R.id.service_report_row_day_next};

            // The service and selection lists have no Month column, so they use the flat adapter.
            withMonthHeaders = false;
        } else {
            from = new String[]{"Month", "IdContact",
                    "Day", "BibleStudy", "FullName",
                    "Description", "Notes",
                    "DescriptionNext", "Day" + "Next"};
            to = new int[]{R.id.service_report_month,
                    R.id.service_report_row_photo,
                    R.id.service_report_row_day,
                    R.id.service_report_row_bible_study,
                    R.id.service_report_row_name,
                    R.id.service_report_row_description,
                    R.id.service_report_row_notes,
                    R.id.service_report_row_description_next,
                    R.id.service_report_row_day_next};
        }

        CursorAdapterBase adapter;
        // Checked once when the adapter is built. A permission granted later takes effect only
        // after the adapter is rebuilt, for example by updateDateAndSort.
        boolean hasContactPermission = AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
        // ContactsAdapter also takes the month header layout. The cursor starts as null in both
        // adapters.
        if (withMonthHeaders)
            adapter = new ContactsAdapter(context, rowLayout,
                    R.layout.service_report_month, null, from, to);
        else
            adapter = new CursorAdapterBase(context, rowLayout, null, from, to, 0);

        adapter.setViewBinder(new RowViewBinder() {
            @Override
            public boolean setViewValue(View view,
                                        Cursor cursor, int columnIndex) {
                // Returns true even without permission, so the photo view is never bound here in
                // that case.
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    if (hasContactPermission) {
                        int thumbnailColumn = cursor
                                .getColumnIndexOrThrow("thumbnailUri");
                        thumbnailLoader.loadThumbnail(view,
                                cursor.getString(columnIndex),
                                cursor.getString(thumbnailColumn));
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Month")) {
                    // A Header value of 2 marks the unscheduled group. Any other value builds a
                    // month name from the row's Year and Month on day 1.
                    int type = cursor.getInt(cursor
                            .getColumnIndexOrThrow("Header"));
                    String monthName;

                    if (type == 2)
                        monthName = context
                                .getString(R.string.Unscheduled);
                    else {
                        int year = cursor.getInt(cursor
                                .getColumnIndexOrThrow("Year"));

                        int month = cursor.getInt(columnIndex);
                        monthName = new DateValue(year, month, 1).getMonthName(context);
                    }
                    TextView txt = (TextView) view;

                    txt.setText(monthName);
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Day")) {

                    // The date is read from the current row. An empty date or the single-service
                    // mode leaves only the hour.
                    DateValue date = new DateValue(cursor);
                    String dayOfWeek = "";
                    // the day is left out of the list for one service
                    if (serviceId == 0 && !date.isEmpty()) {
                        dayOfWeek = date.getDayOfWeek(context) + " " + date.getShortDate(context);
                    }
                    String dayAndHour = StringUtils.join(dayOfWeek, cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("Hour")));
                    // When both the date part and the hour are empty, the view is hidden instead
                    // of showing blank text.
                    if (StringUtils.isNullOrEmpty(dayAndHour))
                        view.setVisibility(View.GONE);
                    else {
                        view.setVisibility(View.VISIBLE);
                        TextView txt = (TextView) view;
                        txt.setText(dayAndHour);
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Day"
                        + "Next")) {
                    // Same as Day but with the Next-suffixed columns, and with no serviceId check,
                    // so the next visit's day is always shown when it is set.
                    DateValue date = new DateValue(cursor, "Next");
                    String text;
                    if (date.isEmpty())
                        text = "";
                    else
                        text = date.getDayOfWeek(context) + " "
                                + date.getShortDate(context);
                    String dayAndHour = StringUtils.join(text, cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("Hour"
                                            + "Next")));
                    if (StringUtils.isNullOrEmpty(dayAndHour))
                        view.setVisibility(View.GONE);
                    else {
                        view.setVisibility(View.VISIBLE);
                        TextView txt = (TextView) view;
                        txt.setText(dayAndHour);
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Description")) {

                    // A null or empty description hides the view and counts as handled.
                    if (cursor.isNull(columnIndex)
                            || cursor.getString(columnIndex)
                            .length() == 0) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        view.setVisibility(View.VISIBLE);
                        // indent the bible studies in an interested's history
                        if (interestedId != 0
                                && cursor.getInt(cursor
                                .getColumnIndexOrThrow("BibleStudy")) == 1) {
                            String description = cursor
                                    .getString(columnIndex);
                            TextView txt = (TextView) view;
                            txt.setText(createIndentedText(context, description));
                            return true;
                        }
                    }
                    return false;
                } else if (columnIndex == cursor.getColumnIndex("DescriptionNext")
                        || columnIndex == cursor.getColumnIndex("Notes")) {
                    // These columns follow the same hide-when-empty rule as Description, with no
                    // indent case.
                    if (cursor.isNull(columnIndex)
                            || cursor.getString(columnIndex)
                            .length() == 0) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        view.setVisibility(View.VISIBLE);

                    }
                    return false;
                } else if (columnIndex == cursor.getColumnIndex("BibleStudy")) {
                    // A BibleStudy value of 1 shows the marker view, and any other value hides it.
                    view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE
                            : View.GONE);
                    return true;
                }
                return false;
            }
        });
        return adapter;
    }

    /**
     * subtitle must be a String, or the cast throws. Each call starts a new thread, and the report
     * uses the field values as they are at call time.
     */
    public void startReportTask(ReportTaskRunner.ReportCallback report, CharSequence subtitle) {
        // The subtitle also names the file, and the name filter comes from sortOrder as set
        // by setQuery or setSourceWithQuery.
        new Thread(buildReportTask(sourceKey, report, getActivity(),
                (String) subtitle, interestedId, selectedDate,
                sortMode, sortOrder)).start();
    }

    /**
     * Rebuilds the state bundle from the current fields, so the loader sees the latest filters.
     */
    public void restartLoader() {
        initLoader(false, createStateBundle());
    }

    /**
     * Besides reloading, this rebuilds the adapter so the row binder uses the new state. When
     * nothing changed, neither step runs.
     */
    public void updateDateAndSort(DateValue selected,
                                  int optionChoice) {
        // ignore same values
        if (sortMode != optionChoice || selectedDate == null || !selectedDate.isSameAs(selected)) {
            setDateAndSort(selected, optionChoice);

            reinitLoader(false, false,
                    this.createStateBundle());
            setAdapter(buildAdapter());
        }
    }

    public void setQuery(String query) {
        // An unchanged query skips the reload.
        if (!StringUtils.areEqual(sortOrder, query)) {
            sortOrder = query;
            restartLoader();
        }
    }

    /**
     * Only stores values and starts no reload. onListReady or a later setter does the loading.
     */
    public void setSourceAndDate(PublisherInfo info, int optionChoice, DateValue selected) {
        sourceKey = info;

        setDateAndSort(selected, optionChoice);
    }

    /**
     * The query goes straight into sortOrder without a reload. It is also the name filter that
     * startReportTask passes to the export.
     */
    public void setSourceWithQuery(PublisherInfo info, int optionChoice, DateValue selected,
                                   String query) {
        setSourceAndDate(info, optionChoice, selected);
        sortOrder = query;
    }

    /**
     * Keeps the current selectedDate, which may still be null.
     */
    public void initFromBundle(PublisherInfo info, Bundle savedInstance) {
        initFromBundleAndDate(info, savedInstance, selectedDate);
    }

    /**
     * Keeps the current sortMode and replaces the fragment's arguments with the given bundle.
     */
    public void initFromBundleAndDate(PublisherInfo info, Bundle savedInstance, DateValue selected) {
        setArguments(savedInstance);

        setSourceAndDate(info, sortMode, selected);
    }

    /**
     * The loader id is not used. Every loader gets the current sourceKey and the bundle passed in.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ReportLoader(context, sourceKey, args);
    }

    @Override
    public void restoreSubclassState(Bundle inState) {
        // The source is always rebuilt from the bundle, while the date is read only when a Day key
        // is present. Otherwise the current selectedDate stays.
        sourceKey = new PublisherInfo(inState);
        String key = "Day";
        if (inState.containsKey(key)) {
            selectedDate = new DateValue(inState);
        }
        // getInt returns 0 when the key is missing.
        sortMode = inState.getInt(ReportUtils.DEFAULT_OPTION_KEY);
    }

    /**
     * The thumbnail loader is created before the arguments are read, so it exists before
     * buildAdapter can run.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        thumbnailLoader = new ReportHelper(context);
        Bundle args = getArguments();
        // Without arguments the ids stay 0 and forSelection stays false, which gives the default
        // scheduled-visits mode.
        if (args != null) {
            interestedId = args.getLong("idInterested", 0);
            serviceId = args.getLong("idService", 0);
            forSelection = args.getBoolean("ForSelection", false);
        }
    }

    /**
     * The adapter is set before the loader starts, so the first cursor has an adapter to fill.
     */
    @Override
    public void onListReady() {
        setAdapter(buildAdapter());
        startLoaderOnce(createStateBundle());
    }

    @Override
    public void saveSubclassState(Bundle toSave) {
        // Keys mirror those read by ReportLoader and restoreSubclassState.
        toSave.putLong("idInterested", interestedId);
        // Written under the same keys ReportLoader reads, so a saved bundle can also serve as
        // loader arguments.
        toSave.putLong("idService", serviceId);
        toSave.putBoolean("ForSelection", forSelection);
        // sourceKey must be non-null when state is saved.
        sourceKey.putIntoBundle(toSave);
        // selectedDate is written only when it is set, and restoreSubclassState reads a date back
        // only when a Day key is present.
        if (selectedDate != null)
            selectedDate.saveTo(toSave);
        // Saved last, under the same key ReportLoader reads for its sort mode.
        toSave.putInt(ReportUtils.DEFAULT_OPTION_KEY, sortMode);
    }

    @Override
    public void onDestroy() {
        // The base class is torn down first, and the thumbnail loader is stopped after it.
        super.onDestroy();
        // The thumbnail loader created in onCreate is stopped here.
        thumbnailLoader.stop();
    }
}
