/*
 * Shows the return visits in a ServiceReportFragment, filtered by a mode picked through a
 * GroupSelector (values 1, 2, 3, 5 and 10) and by the date kept for that mode, and lets the user
 * open, add, delete or export rows. Row clicks, long-press menus, per-row popups and header taps
 * first load the row into selectedBundle, and every action method reads its ids from that bundle.
 * Child screens are started with request code 510, and a RESULT_OK answer reloads the list and
 * makes this activity answer RESULT_OK too. The sort choice lives in the returnVisits2 preferences
 * that the GroupSelector is also given, while the four per-mode dates, the result code and the
 * header navigation state go through the instance state bundle.
 */
package com.service.reports;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;

import navigation.GroupSelector;
import app.db.DbAdapter.OrderBuilder;
import util.ErrorLogger;
import app.list.BaseCursorListFragment;
import task.ReportTaskRunner;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.security.SecureActivity;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

public class ReturnVisitsListActivity extends SecureActivity implements BaseCursorListFragment.ItemEventListener {

    /**
     * Remembers the mode and date in view before a header tap switched to mode 1, so the back key
     * can return to them; it is also written to and read from the instance state.
     */
    private MainActivity.LastViewState savedState = new MainActivity.LastViewState();
    /**
     * Id of the last export menu item chosen, -1 until one is; kept so the export can be rerun
     * after a permission answer.
     */
    private int lastMenuId = -1;
    /**
     * 6 or 7, the id of the chosen sort submenu item; 7 puts FullName ahead of Day and Hour in
     * buildSortOrder.
     */
    private int sortMenuId = 6;
    /**
     * Passed to setResult; becomes RESULT_OK only through markResultOk or a restored state.
     */
    private int resultCode = RESULT_CANCELED;
    private Boolean sortAscending = Boolean.FALSE;
    /**
     * Row the current action works on; replaced by each click, long-press, popup or header tap,
     * and first set to the intent extras.
     */
    private Bundle selectedBundle;

    /**
     * One date per mode group, see getDateByType, so moving through one mode's dates leaves the
     * others untouched.
     */
    private DateValue yearDate;
    private DateValue monthDate;
    private DateValue scheduledDate;
    private DateValue monthsDate;

    private MenuItem searchMenuItem = null;
    private GroupSelector selector;
    private List modeOptions;
    private MenuItem sortAscItem;
    private MenuItem sortDescItem;
    private SearchView searchView;
    /**
     * Built in onCreate only when the extras hold a publishers key, otherwise it stays null;
     * handed to every child screen and to the database.
     */
    private ReportUtils.PublisherInfo publishersFilter = null;
    private ServiceReportFragment listFragment;

    /**
     * Starts the editor with no row data, only the publisher filter, under request code 510.
     */
    private void startNewVisit(){
        Intent intent = new Intent(this, ReturnVisitDetailSave.class);
        this.publishersFilter.putIntoIntent(intent);
        startActivityForResult(intent, 510);
    }

    public void openNewVisit() {
        startNewVisit();
    }

    /**
     * Passes the selected row's interested, visit and service ids to ReportUtils with request code
     * 510.
     */
    private void openVisitDetail() {
        ReportUtils.startReturnVisitFromBundle(this.publishersFilter,this, selectedBundle.getLong("idInterested"), selectedBundle.getLong("_id"), selectedBundle.getLong("idService"), 510,false);
    }

    private void openInterestedDetail() {
        // Nothing is started when requireId returns false.
        if(this.publishersFilter.requireId(this)) {
            ReportUtils.startInterestedDetail(this.publishersFilter,this, selectedBundle.getLong("idInterested"), 510);
        }
    }

    private void openServiceDetail() {
        // A null bundle means the service row could not be loaded; the fallback dialog's click
        // listener then deletes the visit through deleteVisit.
        Bundle bundle = ReportUtils.loadServiceBundle(selectedBundle.getLong("idService"), this);
        if (bundle == null)
            showDeleteDialog(getString(R.string.msg_error_load_interested) + "\n" + getString(R.string.label_interested_unavailable));
        else {
            ReportUtils.startServiceDetailFromBundle(this.publishersFilter,this, bundle, 510);
        }
    }

    private void openVisitForInterested(){
        Intent intent = new Intent(this, ReturnVisitDetailSave.class);
        this.publishersFilter.putIntoIntent(intent);
        // FullName from the interested row is added to selectedBundle in place and the whole
        // bundle goes out as extras, so the editor gets this row's ids and the person's name.
        Bundle bundle = ReportUtils.loadInterestedBundle(selectedBundle.getLong("idInterested"), this);
        selectedBundle.putString("FullName",bundle.getString("FullName"));
        intent.putExtras(selectedBundle);
        startActivityForResult(intent, 510);
    }

    /**
     * Used for context item 12, which appears only when the row has no service id; the dialog's
     * click listener deletes the whole row.
     */
    private void showUnavailableMessage() {
        showDeleteDialog(getString(R.string.label_interested_unavailable));
    }

    private void showDeleteDialog(String message) {
        AppUtils.showMessageDialog(this,
                ReportUtils.formatInterestedLabel(selectedBundle, this,false),
                message
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the whole row, not only the next visit, and reloads only when
                        // the delete reports success.
                        if (deleteVisit()) {
                            refreshList();
                        }
                    }
                });
    }

    /**
     * Full delete of the selected row by its _id.
     */
    private boolean deleteVisit() {
        return deleteVisit(false);
    }

    /**
     * With nextOnly true only the scheduled next visit is cleared, and the row stays. Any
     * exception is logged and reported as false, so the list is not refreshed, and the database is
     * closed on every path.
     */
    private boolean deleteVisit(boolean nextOnly) {
        // withVersionUpgrade is called before either the clear or the delete runs.
        ReportDatabase db = new ReportDatabase(this,false,this.publishersFilter);
        try{
            db.withVersionUpgrade();
            if(nextOnly){
                return db.clearReturnVisitNext(selectedBundle.getLong("_id"));
            }
            return db.deleteReturnVisit(selectedBundle.getLong("_id"));
        }catch (Exception e){
            ErrorLogger.log(e, this);
            return false;
        }finally {
            db.close();
        }
    }

    private void confirmDeleteVisit(){
        AppUtils.showMessageDialogRes(this,
                ReportUtils.formatInterestedLabel(selectedBundle, this,false),
                R.string.msg_confirm_delete_return_visit
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // true clears only the next visit; this dialog is reached from item 19,
                        // which exists only when the row has a next year.
                        if(deleteVisit(true)){
                            refreshList();
                        }
                    }
                });
    }

    private void setupFilterOptions(long defId) {
        // Rebuilt on each call; the ids are the mode values used by getDateByType, the date
        // shifts, getModeTitle and the fragment. Only the mode 10 entry gets the extra true flag.
        modeOptions = new ArrayList();
        modeOptions.add(new AppUtils.GroupFilter(1L, getString(R.string.filter_weekly)));
        modeOptions.add(new AppUtils.GroupFilter(2L, getString(R.string.filter_month_from)));
        modeOptions.add(new AppUtils.GroupFilter(3L, getString(R.string.filter_month)));
        modeOptions.add(new AppUtils.GroupFilter(5L, getString(R.string.filter_yearly)));
        modeOptions.add(new AppUtils.GroupFilter(10L, getString(R.string.menu_filter_scheduled_date), true));
        // defId is both the preselected entry and the mode whose title is shown.
        selector.showSelectionDialog(getString(R.string.title_return_visits), getModeTitle(defId), modeOptions, defId);
    }

    /**
     * Mode 10 shows the label of scheduledDate; every other mode passes its date and number to
     * CommonUtils.formatTitle, for example mode 3 formats monthsDate with type 3.
     */
    private CharSequence getModeTitle(long mode) {
        DateValue date = getDateByType(mode);
        int type = (int) mode;
        if (type != 10) {
            return CommonUtils.formatTitle(this, date, type);
        }
        return date.getLabel(this);
    }

    private String buildSortOrder() {
        OrderBuilder order = new OrderBuilder("", this.sortAscending);

        // Header, Scheduled, HourScheduled, Year, Month and idGroup are added first for both sort
        // choices, so only the tail after idGroup differs; the first three carry their own flag.
        order.addDefaultTermDirection("Header", false);
        order.addDefaultDateTerm("Scheduled", true);
        order.addDefaultTermDirection("HourScheduled", true);
        order.addDefaultTerm("Year");
        order.addDefaultTerm("Month");
        order.addDefaultTermDirection("idGroup", false);

        // Item 7 adds FullName before Day and Hour; any other id, including the default 6, adds
        // Day and Hour first and FullName last.
        if (this.sortMenuId == 7) {
            order.addDefaultTerm("FullName");
            order.addDefaultTerm("Day");
            order.addDefaultTerm("Hour");
        } else {
            order.addDefaultTerm("Day");
            order.addDefaultTerm("Hour");
            order.addDefaultTerm("FullName");
        }

        return order.toString();
    }

    /**
     * Moves the current mode's date in place: mode 5 by a year, mode 10 by a week, every other
     * mode, including 1 and the -1 of no selection, by a month. Modes 2 and 3 share monthsDate, so
     * a shift in mode 2 also changes what mode 3 shows.
     */
    private void shiftDateForward() {
        DateValue selectedDate = getCurrentDateValue();
        long selectedGroup = this.getSelectedItemId();
        switch ((int) selectedGroup) {
            case 5:
                selectedDate.addYears(1);
                break;
            case 10:
                selectedDate.addWeeks(1);
                break;
            default:
                selectedDate.addMonths(1);
        }
        this.updateForDate(selectedGroup);
    }

    /**
     * Mirror of shiftDateForward with negative steps; mode 10 goes back one week.
     */
    private void shiftDateBackward() {
        DateValue selectedDate = getCurrentDateValue();
        long selectedGroup = this.getSelectedItemId();
        switch ((int) selectedGroup) {
            case 5:
                selectedDate.addYears(-1);
                break;
            case 10:
                selectedDate.addWeeks(-1);
                break;
            default:
                selectedDate.addMonths(-1);
        }
        this.updateForDate(selectedGroup);
    }

    /**
     * Does nothing while the fragment is unset; the selector's current text goes along with the
     * callback.
     */
    private void performExport(ReportTaskRunner.ReportCallback action) {
        if (this.listFragment != null) {
            this.listFragment.startReportTask(action, this.selector.getText().toString());
        }
    }

    /**
     * Maps lastMenuId to Share or Export; any other id, including the initial -1, returns false
     * and starts nothing. It reads the field rather than a parameter, so
     * onRequestPermissionsResult can call it again.
     */
    private boolean handleExportMenu() {
        ReportTaskRunner.ReportCallback action = null;
        switch (this.lastMenuId) {
            case R.id.menu_report_csv_share:
                action = ReportTaskRunner.ReportCallback.Share;
                break;
            case R.id.menu_report_csv:
                action = ReportTaskRunner.ReportCallback.Export;
                break;
            default:
                return false;
        }
        performExport(action);
        return true;
    }

    private void refreshList() {
        // A no-op before the fragment exists.
        if(this.listFragment != null){
            this.listFragment.restartLoader();
        }
    }

    /**
     * Builds the same items for the long-press menu and the row popup; the ids 10, 11, 12, 14, 15
     * and 19 are the cases handled in onContextItemSelected.
     */
    private void addContextMenuItems(Menu menu) {
        String nameHeader = getString(R.string.sr_interested_name_format_full);
        // Key YearNext; 0 when the row has no next visit, so item 19 is left out.
        int nextYear = selectedBundle.getInt("Year" + "Next");
        if(nextYear != 0){
            menu.add(Menu.NONE, 19, Menu.NONE, R.string.sr_menu_visit_remove);
        }
        menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.label_edit_return_visit, nameHeader));
        menu.add(Menu.NONE, 11, Menu.NONE, getString(R.string.label_new_return_visit, nameHeader));
        int itemId = 12;
        String title;
        long serviceId = selectedBundle.getLong("idService");
        // Rows without a service id get item 12, the delete path; rows with one get item 14, which
        // opens the service.
        if(serviceId == 0){
            title = getString(R.string.label_delete_return_visit, nameHeader);
        }else{
            itemId = 14;
            title = getString(R.string.label_edit_return_visit, getString(R.string.name_format));
        }
        menu.add(Menu.NONE, itemId, Menu.NONE, title);

        // Item 15 is titled with the person's full name and opens the interested detail.
        menu.add(Menu.NONE, 15, Menu.NONE, ReportUtils.resolveFullName(this.selectedBundle,this));

    }

    private DateValue getCurrentDateValue() {
        long selectedGroup = this.getSelectedItemId();
        return this.getDateByType(selectedGroup);
    }

    /**
     * The returned object is the field itself, so changes made to it change the stored date; -1
     * from an empty selection lands on monthDate.
     */
    private DateValue getDateByType(long mode) {
        switch ((int) mode) {
            case 2:
            case 3:
                return this.monthsDate;
            case 5:
                return this.yearDate;
            case 10:
                return this.scheduledDate;
            default:
                return this.monthDate;
        }
    }

    private void updateForDate(long selectedGroup) {
        // Header text is set first, then the date and mode go to the fragment if it exists.
        this.selector.setText(getModeTitle(selectedGroup));
        if (this.listFragment != null) {
            this.listFragment.updateDateAndSort(this.getDateByType(selectedGroup), (int) selectedGroup);
        }
    }

    private long getSelectedItemId() {
        AppUtils.GroupFilter selection = this.getSelectedItem();
        // -1 when the selector has nothing selected.
        return selection == null ? -1 : selection.groupId;
    }

    private AppUtils.GroupFilter getSelectedItem() {
        return this.selector.getSelected();
    }

    private void applySortOrder(String sort) {
        if (this.listFragment != null) {
            this.listFragment.setQuery(sort);
        }
    }

    /**
     * Filters by name on every keystroke and on submit; only submit consumes the event and clears
     * the search focus.
     */
    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        private void applySearch(String text) {
            if (listFragment != null) {
                listFragment.setNameFilter(text);
            }
        }

        @Override
        public boolean onQueryTextChange(String query) {
            applySearch(query);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            applySearch(query);
            searchView.clearFocus();
            return true;
        }
    };

    private void handleSortItem(MenuItem item) {
        // Tapping the checked item that shows the arrow icon switches to ascending, tapping the
        // checked item without icon switches to descending, and tapping the unchecked item always
        // starts ascending. Example: item 7 checked with icon, getIcon is not null, so
        // sortAscending becomes true.
        this.sortAscending = item.getIcon() != null || !item.isChecked();
        this.sortMenuId = item.getItemId();
        applySortOrder(buildSortOrder());
        // Same preferences file name as the GroupSelector, so the sort choice and the selected mode
        // persist together.
        SharedPreferences.Editor editor = getSharedPreferences("returnVisits2", MODE_PRIVATE).edit();
        editor.putInt("IdMenuSort", this.sortMenuId);
        editor.putBoolean("sortASC", this.sortAscending);
        editor.apply();
        // Must follow the sortAscending update since the icon depends on it, and needs sortAscItem
        // and sortDescItem set by onCreateOptionsMenu.
        updateSortIcons(item);
    }

    /**
     * Runs on a header tap: with no row state it returns; otherwise it stores the current mode and
     * date, then switches to mode 1 with monthDate set to the header's Year and Month on day 1,
     * for example Year Y, Month M gives Y, M, 1.
     */
    private void saveHeaderState() {
        if (this.selectedBundle == null) {
            return;
        }
        this.savedState.lastChanged = true;
        this.savedState.lastGroup = getSelectedItemId();
        // A copy, because the live DateValue is changed in place by the date shifts.
        this.savedState.lastDate = getCurrentDateValue().copy();
        this.savedState.lastGroupChanged = 1L;
        monthDate = new DateValue(selectedBundle.getInt("Year"), selectedBundle.getInt("Month"), 1);
        selector.setSelected(savedState.lastGroupChanged, true);
        updateForDate(savedState.lastGroupChanged);
    }

    private void setResultIntent() {
        // Sends an empty intent; only the code carries meaning.
        Intent intent = new Intent();
        setResult(this.resultCode, intent);
    }

    private void markResultOk() {
        this.resultCode = android.app.Activity.RESULT_OK;
        setResultIntent();
    }

    /**
     * Clears check and icon from both sort items, then checks the given one; the arrow icon is set
     * only while descending, and handleSortItem reads that icon to pick the next direction.
     */
    private void updateSortIcons(MenuItem item) {
        this.sortAscItem.setChecked(false);
        this.sortDescItem.setChecked(false);
        item.setChecked(true);
        this.sortAscItem.setIcon(null);
        this.sortDescItem.setIcon(null);
        if (!this.sortAscending) {
            item.setIcon(R.drawable.ic_upward_arrow_0);
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A null result leaves the menu empty, with no header or items.
        this.selectedBundle = ReportUtils.loadReturnVisitFromMenu(menuInfo,this);
        if (this.selectedBundle != null) {
            menu.setHeaderTitle(ReportUtils.formatInterestedLabel(selectedBundle, this, false));
            addContextMenuItems(menu);
        }
    }

    @Override
    public void onItemClicked(Cursor cursor, View v, int position, boolean checked) {
        // A plain click always opens the visit detail for the clicked row.
        this.selectedBundle = AppUtils.cursorToBundle(cursor);
        openVisitDetail();
    }

    /**
     * Per-row popup with the same items as the long-press menu; its clicks go through
     * onContextItemSelected, so both paths share one handler.
     */
    public void EditClickHandler(View view) {
        if(this.listFragment != null) {
            this.selectedBundle = ReportUtils.loadReturnVisitById(this.listFragment.getItemIdForView(view),this);
            if (this.selectedBundle != null) {
                PopupMenu popup = new PopupMenu(this, view);
                addContextMenuItems(popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return onContextItemSelected(menuItem);
                    }
                });
                popup.show();
            }
        }
    }

    public void HeaderClickHandler(View view) {
        // saveHeaderState returns early when this state is null.
        this.selectedBundle = listFragment.getItemStateForView(view);
        saveHeaderState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 510 is checked, the code every child screen here is started with.
        if(resultCode == RESULT_OK && requestCode == 510){
            refreshList();
            markResultOk();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Ids come from addContextMenuItems; unknown ids go to the superclass.
        switch (menuItem.getItemId()) {
            case 10:
                openVisitDetail();
                return true;
            case 11:
                openVisitForInterested();
                return true;
            case 12:
                showUnavailableMessage();
                return true;
            case 14:
                openServiceDetail();
                return true;
            case 15:
                openInterestedDetail();
                return true;
            case 19:
                confirmDeleteVisit();
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivityTitle(this, R.layout.layout_my_report, R.string.title_return_visits, false);

        // getExtras is dereferenced right away, so the intent must carry extras; they also become
        // the first selectedBundle.
        Bundle extras = getIntent().getExtras();
        this.selectedBundle = extras;
        if(extras.containsKey("publishers")) {
            this.publishersFilter = new ReportUtils.PublisherInfo(this.selectedBundle);
        }

        // Restored dates use the keys onSaveInstanceState writes; on a fresh start each mode gets
        // its own copy of today so they can move independently.
        if (savedInstanceState != null) {
            this.monthDate = new DateValue(savedInstanceState, "Month");
            this.yearDate = new DateValue(savedInstanceState, "Year");
            this.monthsDate = new DateValue(savedInstanceState, "Months");
            this.scheduledDate = new DateValue(savedInstanceState, "Scheduled");
            this.savedState.restoreFrom(savedInstanceState);
        } else {
            DateValue today = CommonUtils.today();
            this.monthDate = today.copy();
            this.yearDate = today.copy();
            this.monthsDate = today.copy();
            this.scheduledDate = today.copy();
        }

        // Default mode 2 and the preference name returnVisits2 are passed to the selector.
        this.selector = new GroupSelector(this, 2L,"returnVisits2");
        this.selector.setOnChangeListener(new GroupSelector.OnChangeListener() {
            @Override
            public void onGroupChanged(int index, long mode, boolean initialize) {
                // Calls with initialize set are ignored, since the fragment receives its mode and
                // date directly below.
                if (!initialize) {
                    updateForDate(mode);
                }
            }
        });

        SharedPreferences preferences = getSharedPreferences("returnVisits2", MODE_PRIVATE);
        // Sort preferences must be read before buildSortOrder below, or the first load uses the
        // defaults 6 and descending.
        this.sortMenuId = preferences.getInt("IdMenuSort", this.sortMenuId);
        this.sortAscending = preferences.getBoolean("sortASC", this.sortAscending);

        long selectedMode;
        // After a header tap the restored state forces mode 1 instead of the selector's stored
        // choice.
        if(this.savedState.lastChanged){
            selectedMode = savedState.lastGroupChanged;
        }else {
            selectedMode = this.selector.getSelectedId();
        }

        this.listFragment = new ServiceReportFragment();
        // Filter, mode, date and sort are handed over before the fragment is added, so its first
        // load already uses them.
        this.listFragment.setSourceWithQuery(this.publishersFilter,(int)selectedMode, getDateByType(selectedMode),buildSortOrder());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container_list, listFragment);
        ft.commit();

        // Shown after the fragment is set up, with selectedMode preselected.
        setupFilterOptions(selectedMode);

        final FloatingActionButton btnAdd = findViewById(R.id.btnAddPublisher);
        btnAdd.setIcon(R.drawable.ic_add_white);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openNewVisit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_service, menu);

        this.searchMenuItem = menu.findItem(R.id.menu_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
        // When no search view is found, search is never wired.
        if (this.searchView != null) {
            this.searchView.setOnQueryTextListener(this.searchListener);
            this.searchView.setIconifiedByDefault(false);
        }

        MenuItem sortMenuItem = menu.findItem(R.id.menu_sort_state);
        Menu sortMenu = sortMenuItem.getSubMenu();
        // Sort items get ids 6 and 7, matching onOptionsItemSelected and the stored IdMenuSort.
        this.sortAscItem = sortMenu.add(Menu.NONE, 6, 2, R.string.menu_sort_state_asc);
        this.sortDescItem = sortMenu.add(Menu.NONE, 7, 2, R.string.menu_sort_state_desc);
        this.sortAscItem.setCheckable(true);
        this.sortDescItem.setCheckable(true);
        MenuItem sortItem = sortMenuItem.getSubMenu().findItem(this.sortMenuId);
        // An unknown stored id falls back to item 6.
        if (sortItem == null) {
            sortItem = this.sortAscItem;
        }
        updateSortIcons(sortItem);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(selector != null){
            selector.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // The search key collapses the search view when it is visible; otherwise default
                // handling runs.
                if (this.searchMenuItem.isVisible()) {
                    MenuItemCompat.collapseActionView(this.searchMenuItem);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // go back to the filter and date that were shown before a header was opened
                if(this.savedState.lastChanged){
                    // Writes the saved fields into the live DateValue of that mode instead of
                    // replacing it, since getDateByType returns the field itself.
                    DateValue value = getDateByType(savedState.lastGroup);
                    value.year = savedState.lastDate.year;
                    value.month = savedState.lastDate.month;
                    value.day = savedState.lastDate.day;
                    this.savedState.applyTo(selector);
                    updateForDate(savedState.lastGroup);
                    // Returns true without calling super, so the default back handling in onKeyUp
                    // is skipped.
                    return true;
                }
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets first chance at every item.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // home finishes but breaks out, so the method returns false.
                finish();
                break;
            case 6:
            case 7:
                handleSortItem(item);
                return true;
            case R.id.menu_next:
                shiftDateForward();
                return true;
            case R.id.menu_back:
                shiftDateBackward();
                return true;
            case R.id.menu_report_csv:
            case R.id.menu_report_csv_share:
                // Stored before the call so a permission answer can rerun the same export.
                this.lastMenuId = item.getItemId();
                handleExportMenu();
                return true;
            case R.id.menu_ok:
                // Keeps RESULT_OK once markResultOk has set it; otherwise the result is cancelled.
                setResultIntent();
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean shouldHandle = false;
        // AppUtils decides whether the grant succeeded for this request code.
        boolean granted = AppUtils.checkPermissionResult(this, requestCode, grantResults);

        // Granted reruns the export for 8501 or 8502; denied reruns it only for 8502.
        if (granted) {
            shouldHandle = requestCode == 8501 || requestCode == 8502;
        } else {
            shouldHandle = requestCode == 8502;
        }

        if (shouldHandle) {
            handleExportMenu();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt gives 0 when the key is missing.
        this.lastMenuId = savedInstanceState.getInt("lastIdMenu");
        this.resultCode = savedInstanceState.getInt("ResultOk");
        // A new instance starts with no result set, so RESULT_OK is set again.
        if (this.resultCode == RESULT_OK) {
            setResultIntent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match onRestoreInstanceState and onCreate; a date still null is skipped.
        outState.putInt("lastIdMenu", this.lastMenuId);
        outState.putInt("ResultOk", this.resultCode);
        if (this.monthDate != null) {
            this.monthDate.saveTo(outState, "Month");
        }
        if (this.yearDate != null) {
            this.yearDate.saveTo(outState, "Year");
        }
        if (this.monthsDate != null) {
            this.monthsDate.saveTo(outState, "Months");
        }
        if (this.scheduledDate != null) {
            this.scheduledDate.saveTo(outState, "Scheduled");
        }
        this.savedState.saveTo(outState);
    }
}
