/*
 * Hosts a two-tab report screen (history at position 0, summary cards at position 1) for one
 * selected publisher, grouped by month or by year. A background loader builds the navigation
 * drawer's publisher and action entries, and applyLoaderResult picks the current publisher, saves
 * it to the "main" preferences and passes it to the pager adapter. The group selector and the
 * previous/next actions change monthDate or yearDate, and updateSelection sends the date and group
 * to both tab fragments. Results from started activities and from permission requests are routed
 * by request code to fragment refreshes or to a loader restart. The back key restores the grouping
 * and date that beginPendingChange saved in lastState.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.db.DbAdapter;
import navigation.GroupSelector;
import navigation.NavigationItems;
import base.TabPagerAdapter;
import app.list.BaseCursorListFragment;
import util.ErrorLogger;
import util.StringUtils;
import picker.PublisherPicker;
import floatingmenu.FloatingMenu;
import floatingmenu.FloatingMenuItem;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.AppUtils.ModuleType;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.ButtonContact;
import com.service.reports.ReportUtils.PublisherInfo;
import com.service.reports.ReportUtils.TimeSpan;
import com.service.reports.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for the drawer, the history list, the cards fragment, the loader, backup
 * results and the input dialog, so each of those components calls back into this one instance.
 */
public class MainActivity extends SecureActivity implements NavigationDrawerFragment.Callbacks,
        BaseCursorListFragment.ItemEventListener, ReportCardsFragment.ReportListener,
        LoaderManager.LoaderCallbacks, DbAdapter.BackupListener, AppUtils.OkCallback, AppUtils.Finishable {

    /**
     * Null until onCreate fills it from the intent's "publishers" extra or from the "main"
     * preferences; switchPublisher replaces it and persists the new value.
     */
    private PublisherInfo publishers = null;

    private NavigationDrawerFragment drawerFragment;
    /**
     * Set from the "_id" extra of the request 10 result; when positive, applyLoaderResult uses it
     * instead of the current publisher id as the drawer's default selection.
     */
    private long pendingGroupId = 0;
    /**
     * Copied from LoaderResult.hasGroups, which is true when the active-publisher query returned
     * at least one row.
     */
    private boolean hasPublishers = false;
    private ReportsPagerAdapter pagerAdapter;
    private GroupSelector groupSelector;
    private FloatingActionButton addButton;
    /**
     * Set to this in onCreate and passed on each restartPublisherLoader call.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    /**
     * Drawer entry with id -9, created hidden; applyLoaderResult inserts it into every loaded
     * list, and onCheckComplete makes it visible.
     */
    private NavigationItems.Item updateItem;
    /**
     * Used for every group id except 5, including -1 when nothing is selected; yearDate is used
     * only for group 5 (see calendarFor).
     */
    private DateValue monthDate;
    private DateValue yearDate;
    private String fileName;
    /**
     * Set by showNoteDialog before the note dialog opens and read by onOkClicked when the note is
     * saved.
     */
    private TimeSpan pendingReport;
    /**
     * Bundle for the history row that was last clicked or long-pressed; its "Year" and "Month"
     * values drive the context-menu actions and the delete dialog.
     */
    private Bundle selectedDate;

    private List allGroupChoices = null;
    /**
     * Holds the month (1) and year (5) choices given to the selector; onGroupChanged looks up the
     * chosen position in this list.
     */
    private List firstGroupChoices = null;
    /**
     * Records the view that was showing before beginPendingChange switched to the monthly
     * grouping, so the back key can return to it.
     */
    private LastViewState lastState = new LastViewState();
    /**
     * Cached copy of the "learned_detail" preference, so the preference is read or written at most
     * once while it stays true.
     */
    private boolean learnedDetail = false;
    private final int pageCount;

    public MainActivity() {
        pageCount = 2;
    }

    /**
     * The label comes from the date that belongs to the given group; for example, group 5 labels
     * from yearDate and group 1 from monthDate.
     */
    private void showGroupSelector(long group) {
        DateValue value = calendarFor(group);

        String title = getString(R.string.title_activity_report_base);
        String label = CommonUtils.getGroupLabel(this, value, (int) group);
        groupSelector.setGroups(title, label, firstGroupChoices, group);
    }

    /**
     * Changes only the label text. The group list and the selected entry stay as they are.
     */
    private void updateTitle(long group) {
        DateValue value = calendarFor(group);

        String label = CommonUtils.getGroupLabel(this, value, (int) group);
        groupSelector.setTitle(label);
    }

    /**
     * Runs only when requireId returns true. The service detail result comes back under request
     * code 6, and onActivityResult then handles it. A monthly grouping passes both year and month
     * from monthDate, while any other grouping leaves month null and passes yearDate's service
     * year.
     */
    private void addReport() {
        if (publishers.requireId(this)) {
            int currentPage = pagerAdapter.getCurrentPage();

            if(currentPage == 0 || currentPage == 1) {
                int requestId = 6;
                Integer month = null;
                int year;

                if (isMonthlyGroup()) {
                    year = monthDate.year;
                    month = monthDate.month;

                }
                else
                    year = yearDate.getServiceYear();

                ReportUtils.startServiceDetail(this.publishers, this, year, month, requestId);
            }
        }
    }

    /**
     * Returns true after replacing the publisher when none is set yet or the item differs in id or
     * title. Otherwise it returns false, so switchAndRefresh skips the refresh. The null check has
     * to come first because isSamePublisher reads publishers.
     */
    private boolean switchPublisher(NavigationItems.Item item) {
        if (publishers == null || !isSamePublisher(item)) {

            publishers = toPublisherSet(item);
            SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);

            // The new publisher is persisted before the adapter sees it.
            publishers.saveToPreferences(prefs);
            pagerAdapter.setPublisherSet( publishers);

            return true;
        }

        return false;
    }

    private PublisherInfo toPublisherSet(NavigationItems.Item item) {
        return new PublisherInfo(item.getId(), item.getTitle(), true);
    }

    /**
     * With no publishers, the drawer items are just reloaded. Otherwise the drawer selects the
     * current publisher's id and falls back to position 2 when that id is missing or not found. In
     * the list PublisherListLoader builds, that position holds the first publisher read from the
     * cursor.
     */
    private void updateDrawerState() {
        if (!hasPublishers) {
            drawerFragment.reloadItems();
        }
        else if (!publishers.hasId() || !drawerFragment.selectById(publishers.getId(), true))
            drawerFragment.selectByPosition(2, true);

    }

    /**
     * The history and cards tabs are refreshed only when the delete reports success.
     */
    private void deleteAndRefresh() {
        if (tryDeleteSelected())
            pagerAdapter.refreshAll();
    }

    /**
     * calendarFor returns the field itself, so the date is changed in place. For example, a
     * monthly view of March moves to April, and the year view (group 5) moves forward one year.
     * updateSelection then sends the changed date to both tabs.
     */
    private void nextMonth() {
        DateValue value = currentCalendar();
        long group = currentGroupId();

        if ((int) group != 5)
            value.addMonths(1);
        else
            value.addYears(1);

        updateSelection(group);
    }


    /**
     * Same as nextMonth, but it steps back one month, or one year for group 5.
     */
    private void previousMonth() {
        DateValue value = currentCalendar();
        long group = currentGroupId();

        if ((int) group != 5)
            value.addMonths(-1);
        else
            value.addYears(-1);

        updateSelection(group);
    }

    /**
     * pendingReport is stored before the dialog appears because onOkClicked reads it to know which
     * year and month to save. The dialog opens with the existing note, and the database helper is
     * released in finally even if reading the note throws.
     */
    private void showNoteDialog(TimeSpan span) {
        if (publishers.requireId(this)) {
            pendingReport = span;

            ReportDatabase db = new ReportDatabase(MainActivity.this, false, publishers);
            try {
                db.withVersionUpgrade();

                String note = db.noteFor(span);

                AppUtils.showInputDialogNoDrawable(note, span.getLabel(this),
                        getString(R.string.hours_note_message)
                        , this, 0, this);

            } finally {
                db.releaseHelper();
            }
        }
    }

    private void showSupportInfo() {
        AppUtils.startSettings(this);
    }

    /**
     * Request code 4 results cause a refresh of both tabs when they return RESULT_OK.
     */
    private void openInterestedList() {
        if (publishers.requireId(this)) {

            Intent intent = new Intent(this, InterestedListActivity.class);
            publishers.putIntoIntent(intent);

            startActivityForResult(intent, 4);
        }
    }

    /**
     * Shares request code 4 with the interested list, so both are handled the same way on return.
     */
    private void openReturnVisitsList() {
        if (publishers.requireId(this)) {

            Intent intent = new Intent(this, ReturnVisitsListActivity.class);

            publishers.putIntoIntent(intent);
            startActivityForResult(intent, 4);
        }
    }

    private void showPublisherPicker() {
        PublisherPicker picker = new PublisherPicker(this, this);

        picker.show();

    }

    private DateValue currentCalendar() {
        return calendarFor(currentGroupSelection().groupId);
    }

    /**
     * Returns the live field and not a copy. For example, group 1, 2 or 3 gets monthDate and group
     * 5 gets yearDate, and any change the caller makes alters the activity's state.
     */
    private DateValue calendarFor(long group) {
        return ((int) group != 5) ? monthDate : yearDate;
    }

    private boolean isMonthlyGroup() {
        return ReportUtils.isOne((int) currentGroupId());
    }

    /**
     * Writes the preference once per instance; after that the cached flag skips the write.
     */
    private void markLearnedDetail() {
        if (!learnedDetail) {
            SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);

            prefs.edit().putBoolean("learned_detail", true).apply();

            learnedDetail = true;
        }
    }

    /**
     * Returns -1 when the selector has no selection; since -1 is not 5, calendarFor then maps it
     * to monthDate.
     */
    private long currentGroupId() {
        GroupFilter selection = currentGroupSelection();

        return (selection == null) ? -1 : selection.groupId;
    }

    private GroupFilter currentGroupSelection() {
        return groupSelector.getSelected();
    }

    /**
     * Deleting works only on the history tab, because only that tab sets selectedDate through the
     * context menu.
     */
    private void confirmDeleteIfNeeded() {

        if (pagerAdapter.getCurrentPage() == 0)
            showDeleteConfirmDialog();
    }

    /**
     * The dialog message comes from the selected row's bundle, and the delete runs only when the
     * positive button is clicked.
     */
    private void showDeleteConfirmDialog() {

        String message = ReportUtils.buildPublisherTitle(selectedDate, this);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAndRefresh();
            }
        };

        AppUtils.showConfirmDeleteDialog(this, message, listener);
    }

    /**
     * Skipped when notifications can already be posted. Because || short-circuits, the alarm
     * dialog is tried only when the remind-report dialog was not shown, so at most one dialog
     * appears. Returns whether a dialog was shown.
     */
    private boolean maybeShowStartupDialogs() {
        if (AppUtils.canPostNotifications(this))
            return false;
        else
            return maybeShowRemindReport()
                    || maybeShowAlarmDialog()
                    ;
    }

    /**
     * With no pending return visits, the "AlarmReturnVisits" flag is set without a dialog so the
     * check is not repeated. With visits, the flag is set only on the positive button, so choosing
     * cancel means the question comes back on a later start. Returns whether the dialog was shown.
     */
    private boolean maybeShowAlarmDialog() {
        final SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
        final String AlarmFlag = "AlarmReturnVisits";
        boolean shown = false;

        if(!prefs.getBoolean(AlarmFlag, false)) {
            boolean hasReturnVisits = hasReturnVisits();

            if (hasReturnVisits) {
                new AlertDialog.Builder(this).setIcon(AppUtils.getWarningIcon(this)).setTitle(R.string.title_activity_return_visits).setMessage(R.string.want_to_be_notified).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.requestNotificationPermissionWithCode(MainActivity.this, 3728);

                        prefs.edit().putBoolean(AlarmFlag, true).apply();
                    }
                }).setNegativeButton(R.string.cancel, null).show();

                shown = true;
            }
            else
                prefs.edit().putBoolean(AlarmFlag, true).apply();

        }

        return shown;
    }

    /**
     * Shown when the remind-report preference is on and three days have passed since install.
     * Returning true makes maybeShowStartupDialogs skip the alarm dialog.
     */
    private boolean maybeShowRemindReport() {
        if (GeneralPreference.IsRemindReportEnabled(this) && AppUtils.hasDaysPassedSinceInstall(this, 3)) {

            new AlertDialog.Builder(this).setIcon(AppUtils.getWarningIcon(this)).setTitle(R.string.title_remind_report).setMessage(R.string.message_remind_report).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.requestNotificationPermission(MainActivity.this);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();

            return true;
        }

        return false;
    }


    /**
     * Behaves the same as openIfOnHistoryPage: on the history tab it reopens the selected row.
     */
    private void editIfOnHistoryPage() {
        if (pagerAdapter.getCurrentPage() == 0)
            reloadSelectedDate();

    }

    private void openIfOnHistoryPage() {
        if (pagerAdapter.getCurrentPage() == 0)
            reloadSelectedDate();
    }

    /**
     * A null selectedDate is ignored in applySelectedDate.
     */
    private void reloadSelectedDate() {
        applySelectedDate(selectedDate);

    }

    /**
     * A null row does nothing. In the monthly grouping the row's service detail opens with request
     * code 5. In any other grouping, such as the year view, the screen switches to the monthly
     * grouping at day 1 of the row's year and month.
     */
    private void applySelectedDate(Bundle row) {
        if (row != null) {
            if (isMonthlyGroup()) {
                ReportUtils.startServiceDetailFromBundle(this.publishers, this, row, 5);
            } else
                beginPendingChange(new DateValue(row.getInt("Year"), row.getInt("Month"), 1));
        }
    }

    // Switches to the monthly grouping for the given date, remembering the previous view for the back key
    private void beginPendingChange(DateValue dateValue) {
        // The current group and a copy of its date are saved before monthDate is replaced; the
        // copy keeps later in-place steps from nextMonth or previousMonth from changing the saved
        // date.
        lastState.lastChanged = true;
        lastState.lastGroup = currentGroupId();
        lastState.lastDate = currentCalendar().copy();
        // Group 1 is the monthly grouping; onCreate reads this value to choose the group after the
        // activity is recreated.
        lastState.lastGroupChanged = 1L;
        monthDate = dateValue;
        groupSelector.selectGroup(1L, true);

        // Sends the new monthDate and group 1 to both tabs, then scrolls the cards to the top.
        updateSelection(lastState.lastGroupChanged);
        pagerAdapter.scrollCardsToTop();
    }

    /**
     * Refreshes the selector label, then gives both fragments the date that belongs to the group.
     */
    private void updateSelection(long group) {
        updateTitle(group);
        pagerAdapter.applyReportFilter(calendarFor(group), (int) group);
    }

    private boolean isRestoringFile() {
        return LocalBDPreference.RestoringFile(this, getIntent());
    }

    /**
     * Reruns PublisherListLoader; its result rebuilds the drawer and reselects the publisher
     * through applyLoaderResult.
     */
    private void restartPublisherLoader() {
        restartLoader(0, null, loaderCallbacks);
    }

    /**
     * A null item is ignored, and the tabs refresh only when switchPublisher actually changed the
     * publisher.
     */
    private void switchAndRefresh(NavigationItems.Item item) {
        if (item != null && switchPublisher(item)) {
            pagerAdapter.refreshAll();
        }

    }

    /**
     * Reads the preference only while the cached flag is false. If the detail page has still not
     * been seen, the history tab (page 0) is opened, and the tab listener in onCreate then marks
     * it as learned.
     */
    private void checkLearnedDetail() {

        if (!learnedDetail) {

            SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);

            learnedDetail = prefs.getBoolean("learned_detail", false);

        }

        if (!learnedDetail)
            pagerAdapter.selectPage(0);
    }

    /**
     * Any exception is logged and counts as no visits, so maybeShowAlarmDialog then sets its flag
     * without showing the dialog.
     */
    private boolean hasReturnVisits() {
        ReportDatabase db = new ReportDatabase(this, true);

        try {
            db.withVersionUpgrade();

            return db.hasPendingVisits();
        } catch (Exception e) {
            ErrorLogger.logException(e, this);
            return false;
        } finally {
            db.releaseHelper();
        }
    }

    /**
     * Any exception is logged and makes this return false, so deleteAndRefresh skips the refresh.
     */
    private boolean tryDeleteSelected() {
        boolean result = false;

        ReportDatabase db = new ReportDatabase(MainActivity.this, false, this.publishers);
        try {
            db.withVersionUpgrade();

            result = db.deleteServiceFromBundle(selectedDate);

        } catch (Exception e) {
            ErrorLogger.logException(e, this);
        } finally {
            db.releaseHelper();
        }

        return result;
    }

    /**
     * The menu is added to the report_menu frame, which is then made visible. The listener is
     * attached before the items, and it dispatches on the ids 101 to 104 given to addItem below.
     */
    private void setupFloatingMenu() {
        FloatingMenu menu = new FloatingMenu(this, null);
        final FrameLayout frame = (FrameLayout) findViewById(R.id.report_menu);

        frame.addView(menu);
        frame.setVisibility(View.VISIBLE);

        menu.setOnMenuItemSelectedListener(new FloatingMenu.OnMenuItemSelectedListener() {

            @Override
            public void onMenuItemSelected(FloatingMenuItem item) {
                switch (item.getId()) {
                    // In the monthly grouping, the cards fragment is asked to send right away. In
                    // any other grouping, the send is marked pending on the adapter and the cards
                    // fragment, and the view then switches to the monthly grouping on monthDate.
                    case 101:
                        if (isMonthlyGroup())
                            pagerAdapter.requestSend();
                        else {
                            pagerAdapter.markSendPending();
                            beginPendingChange(monthDate);
                        }
                        break;

                    case 102:
                        openInterestedList();
                        break;

                    case 103:
                        openReturnVisitsList();
                        break;

                    case 104:
                        pagerAdapter.refreshCards();
                        break;
                }
            }
        });
        menu.addItem(101, R.string.create_return_visit, R.drawable.ic_note_add_white_24dp);
        menu.addItem(102, R.string.title_activity_interested, R.drawable.ic_supervisor_account_white_24dp);
        menu.addItem(103, R.string.title_activity_return_visits, R.drawable.ic_return_white_24dp);
        menu.addItem(104, R.string.clear_visit_selection, R.drawable.ic_clear_white_24dp);
        menu.setBackgroundColorId(R.color.color_accent);

    }


    /**
     * Flags in a returned intent are checked before the request code, whatever that code is.
     * RESTART_ACTIVITY finishes this activity, starts it again with the same intent and stops
     * here. A null intent is swapped for an empty one so that request 10 reads the default 0 for
     * "_id".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (intent == null)
            intent = new Intent();
        else {
            if (intent.getBooleanExtra("ActionBarRefresh", false))
                restartPublisherLoader();

            if (intent.getBooleanExtra("RefreshService", false))
                pagerAdapter.refreshAll();

            if (intent.getBooleanExtra("RESTART_ACTIVITY", false)) {
                Intent main = getIntent();

                setResult(resultCode, intent);
                finish();
                startActivity(main);

                return;
            }
        }

        // Runs before the result code check, so request codes 0 and 207 are handled, and return,
        // whatever the result is. Request 9243 passes its result code on and then falls through to
        // the RESULT_OK checks.
        switch (requestCode) {
            case 0:
                pagerAdapter.resetHistoryIfReady();
                pagerAdapter.refreshAll();
                restartPublisherLoader();
                return;

            case 207:
                AppUtils.markRatingPromptDone(this);
                return;

            case 9243:
                AppUtils.handleUpdateResult(this, resultCode);
                break;
        }

        // Every case below runs only on RESULT_OK.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 4:
            case 5:
                pagerAdapter.refreshAll();
                break;

            case 6:
                // May switch to the history tab when the detail page has not been seen yet, then
                // refreshes both tabs.
                checkLearnedDetail();
                pagerAdapter.refreshAll();
                break;

            case 1007:
                showPublisherPicker();
                break;

            case 8:
                pagerAdapter.refreshAll();
                restartPublisherLoader();
                break;

            case 9:
                restartPublisherLoader();
                break;

            case 10:
                // When the extra is missing the value stays 0, which is not positive, so
                // applyLoaderResult falls back to the current publisher id.
                pendingGroupId = intent.getLongExtra("_id", 0L);
                restartPublisherLoader();
                break;

            case 11:
                pagerAdapter.refreshAll();
                if (groupSelector.getIdAt(0) == 5L)
                    pagerAdapter.refreshHistoryIfReady();
                break;
        }

    }


    /**
     * The context menu comes from ReportUtils.populateContextMenu in onItemContextMenu, which also
     * sets selectedDate. Items 17 and 18 read "Year" and "Month" from that bundle, and unknown ids
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 18:
                // The goal editor opens on the first day of the selected row's month.
                CardGoal.openGoalEditor( publishers, this,
                        new DateValue(selectedDate.getInt("Year"), selectedDate.getInt("Month"), 1), 1);

                return true;

            case 17:
                showNoteDialog(new TimeSpan(selectedDate.getInt("Year"), selectedDate.getInt("Month")));
                return true;

            case 10:
                openIfOnHistoryPage();
                return true;

            case 11:
                editIfOnHistoryPage();
                return true;

            case 12:
                confirmDeleteIfNeeded();
                return true;

            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Both the id and the title must match, so the same id with a changed title counts as a
     * different publisher and leads to a switch. publishers must not be null here.
     */
    public boolean isSamePublisher(NavigationItems.Item item) {
        return item.getId() == publishers.getId() && StringUtils.isSameText(item.getTitle(), publishers.getName());
    }

    /**
     * Steps in order: load the publisher from the intent extras or the preferences, restore or set
     * the dates, build the group choices, create the pager adapter and selector, and set the
     * adapter fields that getItem reads. The loader starts last, so the drawer is set up after all
     * of these exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivityTitle(this, R.layout.drawer_action_bar, R.string.title_activity_report_base, true);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey("publishers"))
            publishers = new PublisherInfo(bundle);

        if (publishers == null) {
            SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
            publishers = new PublisherInfo(prefs);
        }
        boolean fromNotification;

        // On recreation the dates come from the saved bundle, and fromNotification is false, so
        // the startup dialogs are not shown again.
        if (savedInstanceState != null) {
            monthDate = new DateValue(savedInstanceState, "Month");
            yearDate = new DateValue(savedInstanceState, "Year");
            fileName = savedInstanceState.getString("FileName");
            lastState.restoreFrom(savedInstanceState);
            fromNotification = false;
        } else {
            // Both dates are separate copies of the current date, so stepping one does not move
            // the other.
            DateValue value = CommonUtils.now();

            monthDate = value.copy();
            yearDate = value.copy();

            // opened from the report notification: start on the previous month
            if (bundle != null && bundle.getBoolean("com.service.report.notify", false)) {
                // yearDate also moves back a month, so the year view follows the same date.
                monthDate.addMonths(-1);
                yearDate.addMonths(-1);
                fromNotification = true;
            }
            else {
                // The startup dialogs are tried only when no file is being restored and
                // showOnboardingDialogs returns false, so they do not appear on top of onboarding.
                if (!isRestoringFile() && !AppUtils.showOnboardingDialogs(this, savedInstanceState, false, ModuleType.Territory,
                        ModuleType.MeetingSchedule, ModuleType.Secretary, ModuleType.Toolmaps, ModuleType.WaterMeter)) {
                    maybeShowStartupDialogs();
                }
                fromNotification = false;
            }
        }

        // Ids 1 and 5 match what calendarFor, nextMonth and previousMonth compare against.
        firstGroupChoices = new ArrayList<>();

        firstGroupChoices.add(new GroupFilter(1L, getString(R.string.group_months)));
        firstGroupChoices.add(new GroupFilter(5L, getString(R.string.group_year)));

        allGroupChoices = new ArrayList<>();
        allGroupChoices.add(new GroupFilter(1L, getString(R.string.group_months)));
        allGroupChoices.add(new GroupFilter(2L, getString(R.string.group_weeks)));
        allGroupChoices.add(new GroupFilter(3L, getString(R.string.group_days)));
        allGroupChoices.add(new GroupFilter(5L, getString(R.string.group_year)));

        allGroupChoices.add(new GroupFilter(10L, getString(R.string.group_service_years), true));

        // The history tab is added at position 0 and the cards tab at position 1; getItem and
        // onFragmentInstantiated use these same positions.
        pagerAdapter = new ReportsPagerAdapter(this, (ViewPager) findViewById(R.id.report_view_pager), publishers);

        pagerAdapter.addPage(R.string.title_history, 0);
        pagerAdapter.addPage(R.string.title_summary, 1);

        groupSelector = new GroupSelector(this, pagerAdapter, 1L, "main");
        groupSelector.setOnChangeListener(new GroupSelector.OnChangeListener() {

            @Override
            public void onGroupChanged(int position, long id, boolean initial) {

                // The initial notification is ignored. A user change sends the new group's date to
                // both tabs, and on the cards tab the selector's first slot is also set to the
                // chosen group.
                if (!initial) {
                    updateSelection(id);

                    if (pagerAdapter.getCurrentPage() == 1)
                        groupSelector.setIdAt(0, ((GroupFilter) firstGroupChoices.get(position)).groupId);
                }
            }
        });

        // A notification start forces the monthly group 1. A recreation after a pending change
        // uses lastGroupChanged, which is also 1. Any other start uses the selector's stored
        // choice.
        if (fromNotification)
            pagerAdapter.selectedGroup = 1L;
        else if (lastState.lastChanged)
            pagerAdapter.selectedGroup = lastState.lastGroupChanged;
        else
            pagerAdapter.selectedGroup = groupSelector.getSelectedId();

        // This is the live monthDate or yearDate object and not a copy. getItem passes it to the
        // fragments when they are created.
        pagerAdapter.currentCalendar = calendarFor(pagerAdapter.selectedGroup);

        pagerAdapter.fromNotification = fromNotification;

        // The screen opens on the cards tab.
        pagerAdapter.setCurrentPage(1);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {

            @Override
            public void onTabChanged(int position, int newPosition, boolean byUser, boolean scrolling) {

                // Only a settled switch to the history tab marks the detail as learned; switches
                // that are still scrolling are ignored.
                if (!scrolling) {

                    if (newPosition == 0)
                        markLearnedDetail();

                }
            }
        });

        showGroupSelector(pagerAdapter.selectedGroup);

        addButton = (FloatingActionButton) findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                addReport();
            }
        });

        // Id -9 is handled in onDrawerItemSelected, where it starts the in-app update check.
        updateItem = new NavigationItems.Item(-9, getString(R.string.update_application),
                getResources().getDrawable(R.drawable.ic_action_new));

        updateItem.setVisible(false);

        setupFloatingMenu();

        // applyLoaderResult acts only on loader id 0, the same id used here and by
        // restartPublisherLoader.
        loaderCallbacks = this;
        initLoader(0, null, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Loader 0 is destroyed before the selector and the adapter are released.
        destroyLoader(0);

        if (groupSelector != null)
            groupSelector.clear();

        if (pagerAdapter != null)
            pagerAdapter.release();

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // back restores the grouping and date shown before the last date change
        if (keyCode == KeyEvent.KEYCODE_BACK && lastState.lastChanged) {
            // The saved date is copied field by field into the live monthDate or yearDate object
            // of the saved group.
            DateValue last = calendarFor(lastState.lastGroup);

            last.year = lastState.lastDate.year;
            last.month = lastState.lastDate.month;
            last.day = lastState.lastDate.day;

            // applyTo clears lastChanged, so a second back press goes to the superclass. For
            // example, a year view that went to a month by a row click returns to the year view,
            // and the next back press leaves the screen.
            this.lastState.applyTo(groupSelector);

            updateSelection(this.lastState.lastGroup);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items the superclass handles are not processed again below.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.action_previous:
                previousMonth();
                return true;

            case R.id.action_next:
                nextMonth();
                return true;


            case android.R.id.home:

                // Home finishes the activity only while the drawer is closed.
                if (!drawerFragment.isOpen())
                    finish();

                break;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result is checked once and then used by the cases below that depend on it.
        boolean granted = AppUtils.checkPermissionResult(this, requestCode, grantResults);

        switch (requestCode) {
            case 21:
                // Request 21 is the contacts request from PublisherListLoader; when granted, the
                // loader runs again so contact thumbnails can load.
                if (granted)
                    restartPublisherLoader();

                break;

            case 604:
                pagerAdapter.performActionFor(R.string.permission_phone_message, granted);

                break;

            case 704:
                // The e-mail that asked for storage goes out again, with its files when granted.
                pagerAdapter.performActionFor(R.string.rpt_email, granted);

                break;

            case 8501:
                if (granted)
                    pagerAdapter.repeatLastAction();

                break;

            case 8502:
                // The last cards action is repeated whether or not the permission was granted.
                pagerAdapter.repeatLastAction();

                break;

            case 24219:

                if (granted)
                    ReportUtils.clearAssignments(this);

                // The loader restarts whatever the result is, and assignments are cleared only on
                // a grant.
                restartPublisherLoader();

                break;

            case 1928:
                // A denial turns off the remind-report preference, so that dialog is not offered
                // again.
                if (!granted)
                    GeneralPreference.DisabledRemindReport(this);
                break;
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        AppUtils.doNothing(this);
    }

    /**
     * The keys "Month", "Year" and "FileName" and lastState's keys match what onCreate and
     * LastViewState.restoreFrom read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (monthDate != null)
            monthDate.saveTo(outState, "Month");

        if (yearDate != null)
            yearDate.saveTo(outState, "Year");

        outState.putString("FileName", fileName);
        lastState.saveTo(outState);
    }

    @Override
    public void onDrawerItemSelected(NavigationItems.Item item) {
        // Action entries (negative ids) are highlighted themselves. Tapping a publisher first
        // re-selects the current one, and the default branch then switches and marks the new one.
        drawerFragment.selectById(item.getId() < 0 ?
                item.getId() : publishers.getId(), false);

        // Negative ids are the action entries from PublisherListLoader: -2 opens the publisher
        // list (request 8), -3 creates a publisher (request 10), -8 opens the restore picker, -9
        // checks for an update and -10 opens settings.
        switch (item.getId()) {
            case -2:

                Intent intent = new Intent(this, PublisherListActivity.class);
                startActivityForResult(intent, 8);
                break;

            case -9:
                AppUtils.checkInAppUpdate(this);

                break;

            case -8:
                showPublisherPicker();

                break;

            case -10:
                showSupportInfo();

                break;

            case -3:
                startActivityForResult(new Intent(this, PublisherDetailSave.class), 10);

                break;

            default:
                // any other item is a publisher
                ErrorLogger.showMessage(this, getString(R.string.cannot_find_publisher_codef, item.getTitle()));

                switchAndRefresh(item);
                // After a possible switch, the drawer highlights the publisher that is now
                // current.
                drawerFragment.selectById(publishers.getId(), false);

                break;
        }

    }

    @Override
    public boolean onDrawerItemLongClick(NavigationItems.Item item) {

        // Only publisher entries (id zero or more) open the editor, with request code 9; action
        // entries return false.
        if (item.getId() >= 0) {
            openPublisherEditor(toPublisherSet(item));

            return true;
        }

        return false;
    }

    public void openPublisherEditor(PublisherInfo publisher) {
        // The editor receives the stored bundle for the publisher's id; its RESULT_OK under
        // request 9 restarts the loader.
        ReportUtils.startPublisherDetailSave(ReportUtils.loadPublisherBundle(publisher.getId(), this), this, 9);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // The id and arguments are ignored; every request creates a PublisherListLoader.
        return new PublisherListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {

        applyLoaderResult(loader, (LoaderResult) result);
    }

    public void applyLoaderResult(Loader loader, LoaderResult result) {
        if (loader.getId() == 0) {
            // the hidden update item goes right before the last entry
            result.items.add(result.items.size() - 1, updateItem);

            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // A positive id from the request 10 result wins; otherwise the current publisher stays
            // selected.
            long defaultGroup = pendingGroupId > 0 ? pendingGroupId : publishers.getId();

            drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, result.items, defaultGroup);

            hasPublishers = result.hasGroups;

            NavigationItems.Item current = drawerFragment.getSelectedItem();

            // When nothing is selected, or an action entry is selected, updateDrawerState
            // reselects a publisher or reloads the items.
            if (current == null || current.getId() < 0)
                updateDrawerState();

            if (hasPublishers) {
                drawerFragment.showPublisherItems();

                current = drawerFragment.getSelectedItem();

            } else {
                drawerFragment.hidePublisherItems();

                // Without publishers, this placeholder has id -1 and an empty title.
                // switchAndRefresh therefore replaces the publisher with it unless the current
                // publisher already matches both.
                current = new NavigationItems.Item(-1, "", 0);
            }

            switchAndRefresh(current);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Only the group selector is cleared when the loader resets.
        groupSelector.clear();
    }

    @Override
    public void onCardClick() {
        // Tapping the card opens the editor for the current publisher.
        openPublisherEditor(publishers);
    }

    @Override
    public void onNotesClick(DateValue date, int week) {
        // The note is for a week span of the given date; showNoteDialog records it as
        // pendingReport.
        showNoteDialog(new TimeSpan(date, week));
    }

    @Override
    public void onDataClick(CommonUtils.DataItem item) {
        // A copy is used so that later in-place date steps do not change the clicked item's value.
        beginPendingChange(item.value.copy());
    }

    @Override
    public void onOkClicked(int id, String singleData) {
        ReportDatabase db = new ReportDatabase(MainActivity.this, false, this.publishers);
        try {
            db.withVersionUpgrade();

            // This relies on showNoteDialog having set pendingReport first. The id argument is not
            // used.
            db.saveServiceNote(singleData, pendingReport.year,
                    pendingReport.month);
        } finally {
            db.releaseHelper();
        }

        // Both tabs reload so the saved note appears.
        pagerAdapter.refreshAll();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the history tab builds this menu; the bundle that comes back becomes selectedDate
        // for onContextItemSelected.
        if (pagerAdapter.getCurrentPage() == 0)
            selectedDate = ReportUtils.populateContextMenu(this.publishers, menu, view, menuInfo, isMonthlyGroup(), currentCalendar(), this);
    }

    @Override
    public void onItemClicked(Cursor cursor, View v, int position, boolean longClick) {
        if (pagerAdapter.getCurrentPage() == 0) {
            // Short and long clicks are treated the same: the row is stored and opened through
            // applySelectedDate.
            selectedDate = AppUtils.cursorToBundle(cursor);

            this.reloadSelectedDate();
        }
    }


    @Override
    public void onSuccess() {
        // A success reloads the drawer and both tabs, while onFailure reloads only the drawer.
        restartPublisherLoader();
        pagerAdapter.refreshAll();
    }

    @Override
    public void onFailure() {
        restartPublisherLoader();
    }

    @Override
    public void onChanged() {
        pagerAdapter.refreshAll();
    }


    @Override
    public void onCheckComplete() {

        // updateItem is set in onCreate; refreshDrawer shows the newly visible entry without
        // waiting for the loader.
        if (updateItem != null) {
            updateItem.setVisible(true);
            drawerFragment.refreshDrawer();
        }
    }

    /**
     * Builds the drawer list off the main thread. The new-publisher entry comes first; when any
     * active publisher exists, the all-publishers entry follows with one entry per row, then the
     * action entries -3 and -2, a separator, -8 if restore is enabled, and -10. Any exception is
     * logged and the partly built list is returned; the cursor and database helper are closed in
     * finally.
     */
    public static final class PublisherListLoader extends AsyncTaskLoader {

        private Activity activity;

        public PublisherListLoader(Activity activity) {
            super(activity);

            this.activity = activity;
        }

        @Override
        public LoaderResult loadInBackground() {
            LoaderResult result = new LoaderResult();

            result.items = new ArrayList<NavigationItems.Item>();
            result.hasGroups = false;

            ReportDatabase db = new ReportDatabase(activity, true);
            Cursor cursor = null;

            try {
                db.withVersionUpgrade();

                result.items.add(new NavigationItems.Item(activity.getString(R.string.title_section_new_publisher), true));

                cursor = db.queryActivePublishers();

                if (cursor != null && cursor.moveToFirst()) {
                    result.items.add(new NavigationItems.Item(activity.getString(R.string.section_all_publishers)));
                    result.hasGroups = true;

                    // Column indexes are looked up once, before the loop.
                    int idIndex = cursor.getColumnIndex("_id");
                    int nameIndex = cursor.getColumnIndex("FullName");
                    int thumbnailIndex = cursor.getColumnIndex("thumbnailUri");
                    // -1: not checked yet, 0: no contacts permission, 1: permission granted
                    int permit = -1;

                    do {

                        // The long row id is cast to the int id that drawer items hold.
                        NavigationItems.Item item = new NavigationItems.Item((int) cursor.getLong(idIndex), cursor.getString(nameIndex), R.drawable.ic_person);

                        if (!cursor.isNull(thumbnailIndex)) {

                            // The contacts permission is checked only at the first row that has a
                            // thumbnail, and the answer is reused for the remaining rows.
                            if (permit == -1)
                                permit = AppUtils.hasPermission(activity, "android.permission.READ_CONTACTS") ? 1 : 0;

                            if (permit == 1) {
                                item.setIcon(ButtonContact.loadThumbnail(activity, Uri.parse(cursor.getString(thumbnailIndex))));
                            }
                        }

                        result.items.add(item);
                    } while (cursor.moveToNext());

                    // The request is made once, after the loop, when a thumbnail could not be
                    // shown; its result (code 21) restarts this loader.
                    if (permit == 0) {
                        AppUtils.requestPermissions(activity, 21,
                                "android.permission.READ_CONTACTS");
                    }
                }

                result.items.add(new NavigationItems.Item(-3, activity.getString(R.string.choose_activity, ""), R.drawable.ic_person_add));


                result.items.add(new NavigationItems.Item(-2, activity.getString(R.string.title_activity_publishers), R.drawable.ic_people));

                result.items.add(new NavigationItems.Item());// add separator

                // The restore entry (-8) appears only when online restore is enabled.
                if (AppUtils.isOnlineRestoreEnabled(activity))
                    result.items.add(new NavigationItems.Item(-8, activity.getString(R.string.action_restore), R.drawable.ic_restore));

                result.items.add(new NavigationItems.Item(-10, activity.getString(R.string.title_activity_settings), R.drawable.ic_action_about));

            } catch (Exception e) {
                ErrorLogger.logException(e, activity);
            } finally {
                if (cursor != null)
                    cursor.close();

                db.releaseHelper();
            }

            return result;
        }

    }

    /**
     * beginPendingChange fills this, the back key uses and clears it, and onSaveInstanceState
     * carries it across recreation.
     */
    public static class LastViewState {
        public boolean lastChanged = false;
        public long lastGroup;
        public DateValue lastDate;
        public long lastGroupChanged; // last group when date change

        public void restoreFrom(Bundle savedInstanceState) {
            lastChanged = savedInstanceState.getBoolean("lastChanged", false);
            // When nothing was saved, lastChanged defaults to false and lastGroup to the monthly
            // group 1.
            lastGroup = savedInstanceState.getLong("lastGroup", 1L);
            lastGroupChanged = savedInstanceState.getLong("lastGrouplastChanged");

            lastDate = new DateValue(savedInstanceState, "lastDate");
        }

        public void applyTo(GroupSelector selector) {
            // Clearing the flag first means a single back press restores only once.
            lastChanged = false;

            selector.selectGroup(lastGroup, true);
        }

        public void saveTo(Bundle outState) {
            outState.putBoolean("lastChanged", lastChanged);
            outState.putLong("lastGroup", lastGroup);
            outState.putLong("lastGrouplastChanged", lastGroupChanged);
            // lastDate stays unset until the first beginPendingChange, so it is written only when
            // present.
            if(lastDate != null)
                lastDate.saveTo(outState, "lastDate");
        }
    }

    /**
     * hasGroups is true only when the active-publisher cursor returned at least one row; items is
     * the drawer list in display order.
     */
    public static class LoaderResult {

        boolean hasGroups;
        List items;
    }


    /**
     * Fragments may not exist yet when a refresh is requested. Such requests are stored as pending
     * flags and replayed in onFragmentInstantiated.
     */
    public static class ReportsPagerAdapter extends TabPagerAdapter {

        /**
         * currentCalendar and selectedGroup are read only in getItem, so they must be set before
         * the fragments are created; later filter changes go through applyReportFilter.
         */
        public DateValue currentCalendar;

        private ReportFragment historyFragment = null;
        private ReportCardsFragment cardsFragment = null;

        private PublisherInfo publishers;

        private boolean pendingHistoryRefresh = false;
        private boolean pendingCardsRefresh = false;
        /**
         * Each pending flag is replayed and then cleared in onFragmentInstantiated.
         */
        private boolean pendingHistoryReset = false;

        public boolean fromNotification;

        public long selectedGroup;

        public ReportsPagerAdapter(AppCompatActivity activity, ViewPager pager,
                                   PublisherInfo publishers) {

            super(activity, pager);

            this.publishers = publishers;
        }

        /**
         * Creates a new fragment for the position and keeps a reference to it; any position other
         * than 0 or 1 gets a plain Fragment.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    historyFragment = new ReportFragment();
                    historyFragment.setReportParams(publishers, currentCalendar, (int) selectedGroup);

                    return historyFragment;
                case 1:
                    cardsFragment = new ReportCardsFragment();
                    cardsFragment.setArgsAndPending(publishers, currentCalendar, (int) selectedGroup, fromNotification);

                    return cardsFragment;
            }

            return new Fragment();
        }

        /**
         * Re-binds the reference and the current publisher, then replays pending requests. On the
         * history tab a pending refresh runs before a pending adapter rebuild.
         */
        @Override
        public void onFragmentInstantiated(Fragment fragment, int position) {

            switch (position) {
                case 0:
                    historyFragment = (ReportFragment) fragment;
                    historyFragment.setReportSpec(publishers);

                    if (pendingHistoryRefresh) {
                        historyFragment.reloadReport();
                        pendingHistoryRefresh = false;
                    }

                    if (pendingHistoryReset) {
                        historyFragment.rebuildAdapter();

                        pendingHistoryReset = false;
                    }

                    break;
                case 1:
                    cardsFragment = (ReportCardsFragment) fragment;
                    cardsFragment.setPublisher(publishers);

                    if (pendingCardsRefresh) {
                        cardsFragment.refreshView();
                        pendingCardsRefresh = false;
                    }
                    break;
            }
        }

        public void repeatLastAction() {
            if (cardsFragment != null)
                cardsFragment.repeatLastAction();
        }

        public void refreshAll() {
            refreshHistoryIfReady();
            refreshCardsIfReady();
        }

        /**
         * When the fragment does not exist yet, the refresh is recorded and runs once the fragment
         * is instantiated.
         */
        public void refreshHistoryIfReady() {
            if (historyFragment != null)
                historyFragment.reloadReport();
            else
                pendingHistoryRefresh = true;
        }

        public void refreshCardsIfReady() {
            if (cardsFragment != null)
                cardsFragment.refreshView();
            else
                pendingCardsRefresh = true;
        }

        public void resetHistoryIfReady() {
            if (historyFragment != null)
                historyFragment.rebuildAdapter();
            else
                pendingHistoryReset = true;
        }

        /**
         * Unlike the refresh methods, nothing is recorded when a fragment is absent.
         */
        public void applyReportFilter(DateValue calendar, int groupFilter) {
            if (historyFragment != null)
                historyFragment.setReport(calendar, groupFilter);

            if (cardsFragment != null)
                cardsFragment.applyFilter(calendar, groupFilter);
        }

        public void scrollCardsToTop() {
            if (cardsFragment != null)
                cardsFragment.scrollToTop();
        }

        public void refreshCards() {
            if (cardsFragment != null)
                cardsFragment.invalidateCard();
        }

        public void performActionFor(int actionCode, boolean granted) {

            if (cardsFragment != null)
                cardsFragment.performActionFor(actionCode, granted);
        }

        public void requestSend() {
            if (cardsFragment != null)
                cardsFragment.requestSend();
        }

        public void markSendPending() {
            // Setting fromNotification means a cards fragment created later gets the pending send
            // through setArgsAndPending in getItem.
            fromNotification = true;

            if (cardsFragment != null)
                cardsFragment.sendPending = true;
        }

        /**
         * The publisher is stored for fragments created later and sent to any that already exist.
         */
        public void setPublisherSet(PublisherInfo publishers) {
            this.publishers = publishers;

            if (historyFragment != null)
                historyFragment.setReportSpec(publishers);

            if (cardsFragment != null)
                cardsFragment.setPublisher(publishers);
        }

    }

}
