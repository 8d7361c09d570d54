/*
 * Shows publishers in a single-tab pager and lets the user sort, filter by group, search, open,
 * delete or restore entries, or act as a picker that hands the chosen row back to the caller. Sort
 * and group state kept in the activity reaches the list through reloadList and
 * PublisherPagerAdapter.updateFilter, which pass it on at once if the ContactListFragment is
 * attached, or at its creation otherwise. The sort choice is stored in the "publishers" shared
 * preferences and read back in onCreate before the adapter is built. Changes are reported to the
 * caller through setOkResult and applyResult, and resultCode survives recreation through the
 * "ResultOk" state key. The context menu and the detail, delete and restore actions all work on
 * selectedBundle, so a click or context-menu event must set it first.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.AppUtils.PromptAware;
import com.service.common.CommonUtils.DateValue;
import com.service.common.security.SecureActivity;

import androidx.core.view.MenuItemCompat;
import app.ui.ContactListFragment;
import app.list.BaseCursorListFragment;
import task.ReportTaskRunner.ReportCallback;
import navigation.GroupSelector;
import base.TabPagerAdapter;
import app.db.DbAdapter.OrderBuilder;
import util.ErrorLogger;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PublisherListActivity extends SecureActivity implements BaseCursorListFragment.ItemEventListener, PromptAware {
    private PublisherPagerAdapter pagerAdapter;
    private MenuItem sortFirstNameItem;
    private MenuItem sortLastNameItem;
    private String checkedListIds;
    private GroupSelector groupSelector;
    private List groupFilters = null;
    private boolean refreshService = false;
    /**
     * Starts as cancelled and becomes RESULT_OK after any successful change. onSaveInstanceState
     * and onCreate carry it across recreation, so a caller still sees the change.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * Holds the row being acted on. onItemClicked, onItemContextMenu or a request-code-1 result
     * set it. It stays null until one of those runs.
     */
    private Bundle selectedBundle;
    private MenuItem searchItem = null;
    private SearchView searchView;
    private MenuItem sortMenuItem = null;
    private Boolean sortAscending = true;
    /**
     * Serves as both the sort key and the submenu item id: 6 is first name and 7 is last name,
     * matching the entries added in bindMenu.
     */
    private int sortId = 6;
    private boolean forSelection = false;
    /**
     * onCreate makes multi-selection imply forSelection, so every multi-select launch is also a
     * selection launch.
     */
    private boolean forMultiSelection = false;

    private void openNewPublisher() {
        // Request code 1 makes onActivityResult either return the new publisher to the caller in
        // selection mode or scroll the list to it.
        Intent intent = new Intent(this, PublisherDetailSave.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens a helper, deletes by the selected "_id" and closes the helper in finally. Any
     * exception is logged and reported as false, so the caller does not mark the result OK.
     */
    private boolean deleteSelected() {
        ReportDatabase dbHelper = new ReportDatabase(this, false);
        boolean deleted;
        try {
            dbHelper.withVersionUpgrade();
            deleted = dbHelper.deletePublisher(selectedBundle.getLong("_id"));
        } catch (Exception e) {
            ErrorLogger.logError(e, this);
            deleted = false;
        } finally {
            dbHelper.close();
        }
        return deleted;
    }

    private void confirmDelete() {
        // The positive button runs the delete. Only a successful delete refreshes the list and
        // sets the OK result.
        AppUtils.showMessageDialog(this, selectedBundle.getString("FullName"),
            StringUtils.resolveMessage(this, R.string.warn_delete, R.string.publisher,
                R.string.all_contact_publishers_deleted), (dialog, which) -> {
                if (deleteSelected()) {
                    setOkResult();
                }
            });
    }

    /**
     * Passes the selected "_id" to disablePublisher, using the same open, log-on-failure and close
     * pattern as deleteSelected.
     */
    private boolean restoreSelected() {
        ReportDatabase dbHelper = new ReportDatabase(this, false);
        boolean restored;
        try {
            dbHelper.withVersionUpgrade();
            restored = dbHelper.disablePublisher(selectedBundle.getLong("_id"));
        } catch (Exception e) {
            ErrorLogger.logError(e, this);
            restored = false;
        } finally {
            dbHelper.close();
        }
        return restored;
    }

    private void confirmRestore() {
        AppUtils.showWarningDialog(this, selectedBundle.getString("FullName"),
            (dialog, which) -> {
                if (restoreSelected()) {
                    setOkResult();
                }
            });
    }

    /**
     * Positions in this list must match the adapter's positions, because getSelectedGroup indexes it
     * by the selected position. -2 is the default group, and the same -2 is used in onCreate and
     * in getSelectedGroup's fallback.
     */
    private void initGroupFilters() {
        try {
            groupFilters = new ArrayList();
            groupFilters.add(new GroupFilter(-2L, getString(R.string.all_contact_publishers)));
            groupFilters.add(new GroupFilter(-3L, getString(R.string.inactive), true));
            groupSelector.setGroups(getString(R.string.publishers), groupFilters, -2L);
        } catch (Exception e) {
            ErrorLogger.logError(e, this);
        }
    }

    private String getSortOrder() { return buildSortQuery(this, sortId, sortAscending); }

    /**
     * Builds the ORDER BY text for the "publishers" table, with the direction given by ascending.
     * Id 7 picks addDefaultNameOrderDesc and every other id, 6 included, picks
     * addDefaultNameOrder, both with false.
     */
    public static String buildSortQuery(Context context, int id, Boolean ascending) {
        OrderBuilder builder = new OrderBuilder("publishers", ascending);
        if (id != 7) {
            builder.addDefaultNameOrder(false);
        } else {
            builder.addDefaultNameOrderDesc(false);
        }
        return builder.toString();
    }

    private void runSelectionAction(ReportCallback callback, int menuItemId) {
        // The group selector's checked title and subtitle are passed along as labels for the
        // export.
        pagerAdapter.runFragmentAction(callback, menuItemId, groupSelector.getCheckedTitle(), groupSelector.getCheckedSubtitle());
    }

    /**
     * Reads lastMenuId instead of taking a parameter. This lets onRequestPermissionsResult rerun
     * the same export after a permission prompt, and lastMenuId is saved across recreation for
     * that purpose. Ids other than the two export items return false and do nothing.
     */
    private boolean handleSelectionAction() {
        ReportCallback callback;
        switch (lastMenuId) {
            case R.id.menu_report_export:
                callback = ReportCallback.Export;
                break;
            case R.id.menu_report_export_share:
                callback = ReportCallback.Share;
                break;
            default:
                return false;
        }
        runSelectionAction(callback, lastMenuId);
        return true;
    }

    private void reloadList() {
        // Pushes the current sort order, sort field and group filter to the adapter, which stores
        // them and updates the list if it is attached.
        pagerAdapter.updateFilter(getSortOrder(), getSortField(), getSelectedGroup());
    }

    private void reloadPages() { pagerAdapter.reloadPages(); }

    /**
     * Expects a "ListIds" string of publisher ids and date extras in the same bundle. An empty id
     * string only shows an error. Otherwise goals for the bundle's year and month are saved, and
     * the result is set to OK only if no exception occurs.
     */
    private void addFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String publisherIds = bundle.getString("ListIds");
        if (StringUtils.isEmpty(publisherIds)) {
            ErrorLogger.showError(this, R.string.all_no_records_to_process);
        } else {
            ReportDatabase dbHelper = new ReportDatabase(this, false);
            try {
                DateValue dateValue = new DateValue(bundle);
                dbHelper.withVersionUpgrade();
                dbHelper.saveGoalsFor(dateValue.year, dateValue.month, 1, publisherIds);
                setOkResult();
            } catch (Exception e) {
                ErrorLogger.logError(e, this);
            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * Copies every extra of selectedBundle into the result, returns RESULT_OK and closes, so the
     * caller receives the picked row's columns.
     */
    private void returnSelection() {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(selectedBundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * The direction comes from the item's state. An unchecked item gives ascending. A checked item
     * with no icon, which is the active ascending sort, gives descending. A checked item with the
     * descending icon gives ascending again. So tapping the active option flips its direction, and
     * tapping the other option starts ascending.
     */
    private void applySort(MenuItem item) {
        Drawable icon = item.getIcon();
        sortAscending = icon != null || !item.isChecked();
        sortId = item.getItemId();
        reloadList();
        // onCreate reads these keys back to restore the last sort.
        SharedPreferences.Editor editor = getSharedPreferences("publishers", Context.MODE_PRIVATE).edit();
        editor.putInt("IdMenuSort", sortId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();
        // Redraws the checkmark and icon after sortAscending has changed, because checkSortItem
        // shows the icon based on that value.
        checkSortItem(item);
    }

    private void syncContacts() { AppUtils.startContactsTask(this); }

    /**
     * When the bundle has IsMonthly equal to 1, shows an upgrade dialog whose OK button opens a
     * store page, and returns true so showDetail does not open the editor.
     */
    private boolean showMonthlyWarning(Bundle bundle) {
        boolean isMonthlySync = bundle.getInt("IsMonthly") == 1;
        if (isMonthlySync) {
            new AlertDialog.Builder(this)
                .setIcon(AppUtils.getWarningIcon(this))
                .setTitle(R.string.upgrade)
                .setMessage(StringUtils.resolveMessage(this,
                    R.string.unavailable_in_current_version, R.string.allow_import_publishers))
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                    AppUtils.openStorePage(this, "com.service.secretary"))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            return true;
        }
        return false;
    }

    /**
     * Returns the default -2 group until initGroupFilters has filled groupFilters. After that it
     * indexes the list by the selector's position.
     */
    private GroupFilter getSelectedGroup() {
        if (groupFilters == null) {
            return new GroupFilter(-2L);
        } else {
            return (GroupFilter)groupFilters.get(groupSelector.getSelectedPosition());
        }
    }

    /**
     * Maps sortId to a column name: 6 gives "FullName", 7 gives "LastName", and any other id gives
     * null.
     */
    private String getSortField() {
        switch (sortId) {
            case 6:
                return "FullName";
            case 7:
                return "LastName";
            default:
                return null;
        }
    }

    /**
     * onItemContextMenu uses this to choose which of the remove and restore entries to offer.
     */
    private boolean isCurrentDiscontinued() {
        GroupFilter filter = getSelectedGroup();
        return filter != null ? filter.isAllItems() : false;
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        private void applyQuery(String newText) { pagerAdapter.filterBy(newText); }

        @Override
        public boolean onQueryTextChange(String newText) {
            applyQuery(newText);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            applyQuery(query);
            searchView.clearFocus();
            return true;
        }
    };

    private void bindMenu(Menu menu) {
        searchItem = menu.findItem(R.id.menu_search);
        // The action view may be absent, so the listener is attached only when there is one.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryListener);
            searchView.setIconifiedByDefault(false);
        }
        sortMenuItem = menu.findItem(R.id.menu_sort);
        SubMenu sortMenu = sortMenuItem.getSubMenu();
        // These ids, 6 and 7, match the sortId values and the cases in onOptionsItemSelected. A
        // change here must be made in all three places.
        sortFirstNameItem = sortMenu.add(0, 6, 2, R.string.sort_fname);
        sortLastNameItem = sortMenu.add(0, 7, 3, R.string.sort_lname);
        sortFirstNameItem.setCheckable(true);
        sortLastNameItem.setCheckable(true);
    }

    private void openDetail() {
        openDetailFor(selectedBundle);
    }

    private void openDetailFor(Bundle bundle) {
        showDetail(bundle);
    }

    private void showDetail(Bundle bundle) {
        if (!showMonthlyWarning(bundle)) {
            // Request code 3 makes onActivityResult scroll the list to the returned id.
            ReportUtils.startPublisherDetailSave(bundle, this, 3);
        }
    }

    /**
     * Adds the RefreshService extra only when it was set, and always uses the current resultCode.
     */
    private void applyResult() {
        Intent resultIntent = new Intent();
        if (refreshService) {
            resultIntent.putExtra("RefreshService", refreshService);
        }
        setResult(resultCode, resultIntent);
    }

    private void setOkResult() {
        // Reloads the list before recording the OK result. If the fragment is not attached yet,
        // the reload is deferred.
        pagerAdapter.refreshFragment();
        resultCode = RESULT_OK;
        applyResult();
    }

    /**
     * Clears both checks and icons, then checks the given item. The descending icon appears only
     * when sortAscending is false, and applySort reads that icon on the next tap to decide the
     * direction. A null item is ignored.
     */
    private void checkSortItem(MenuItem item) {
        if (item == null) return;

        sortFirstNameItem.setChecked(false);
        sortLastNameItem.setChecked(false);
        item.setChecked(true);

        sortFirstNameItem.setIcon(null);
        sortLastNameItem.setIcon(null);

        if (!sortAscending) {
            item.setIcon(R.drawable.icon_sort_desc);
        }
    }

    /**
     * The list fragment may not be attached yet when work arrives. Refresh and sync requests are
     * kept as flags and replayed in onFragmentInstantiated. Filter, sort, scroll and search requests
     * made while it is null are dropped.
     */
    public static class PublisherPagerAdapter extends TabPagerAdapter {
        private ContactListFragment currentFragment = null;
        // Work requested before the list fragment is attached is deferred until then
        private boolean pendingRefresh = false;
        private boolean pendingSync = false;
        /**
         * getItem copies these into a new fragment, so onCreate sets them before adding the tab.
         */
        public String sortOrder;
        public String sortField;
        public long selectedId;
        public boolean multiSelect;

        private void refreshFragment() {
            if (currentFragment != null) {
                currentFragment.restartLoader();
            } else {
                pendingRefresh = true;
            }
        }

        private void syncFragment() {
            if (currentFragment != null) {
                currentFragment.refresh();
            } else {
                pendingSync = true;
            }
        }

        public void filterBy(String newText) {
            if (currentFragment != null) {
                currentFragment.setFilter(newText);
            }
        }

        /**
         * Used for the refresh menu item. It calls both refresh and restartLoader on the attached
         * fragment.
         */
        private void sortFragment() {
            if (currentFragment != null) {
                currentFragment.refresh();
                currentFragment.restartLoader();
            }
        }

        private void filterFragment() {
            if (currentFragment != null) {
                currentFragment.restartLoader();
            }
        }

        public void runFragmentAction(ReportCallback callback, int menuItemId,
                CharSequence title, CharSequence subtitle) {
            // Acts only when the current tab position is 1. Any other position does nothing.
            int selectedTab = getCurrentPosition();
            switch (selectedTab) {
                case 1:
                    currentFragment.startCursorQuery(callback, menuItemId, title, subtitle);
                    break;
            }
        }

        private void scrollToItem(long id) {
            if (currentFragment != null) {
                currentFragment.selectId(id);
            }
        }

        /**
         * The stored values also reach a fragment created later, through setArgs in getItem.
         */
        public void updateFilter(String newSortOrder, String newSort, GroupFilter item) {
            sortOrder = newSortOrder;
            sortField = newSort;
            selectedId = item.groupId;
            if (currentFragment != null) {
                currentFragment.updateArgs(sortOrder, sortField, selectedId);
            }
        }

        public void reloadPages() {
            if (currentFragment != null) {
                currentFragment.restartLoader();
            } else {
                pendingRefresh = true;
            }
        }

        public PublisherPagerAdapter(AppCompatActivity activity, ViewPager pager,
                Bundle savedInstanceState) {
            super(activity, pager);
            // Passes the saved state to TabPagerAdapter's restoreState.
            restoreState(savedInstanceState);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 builds the list fragment with the current arguments. Every other
            // position, through the default label placed ahead of case 0, gets an empty Fragment.
            switch (position) {
                default:
                case 0:
                        return new Fragment();
                case 1:
                        currentFragment = new ContactListFragment();
                        currentFragment.setArgs(sortOrder, sortField, selectedId, multiSelect);
                        return currentFragment;
            }
        }

        @Override
        public void onFragmentInstantiated(Fragment fragment, int position) {
            // For position 1, keeps the fragment and replays any deferred reload and then any
            // deferred refresh, clearing each flag once it has run.
            switch (position) {
                case 1:
                    currentFragment = (ContactListFragment)fragment;
                    if (pendingRefresh) {
                        currentFragment.restartLoader();
                        pendingRefresh = false;
                    }
                    if (pendingSync) {
                        currentFragment.refresh();
                        pendingSync = false;
                    }
                    break;
                default:
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A null result is replaced with an empty Intent so that getReturnExtraId and
        // addFromIntent below always get an Intent.
        if (intent == null) {
            intent = new Intent();
        } else {
            if (intent.getBooleanExtra("RefreshService", false)) {
                refreshService = true;
            }
            // On a restart request, passes the child's result up, closes this screen and
            // relaunches it with its original intent.
            if (intent.getBooleanExtra("RESTART_ACTIVITY", false)) {
                Intent restart = getIntent();
                setResult(resultCode, intent);
                finish();
                startActivity(restart);
                return;
            }
        }
        // Request code 0 skips this block and always reloads the pages and marks the result OK,
        // whatever the child returned.
        if (requestCode != 0) {
            // Codes 5 and 6 count as a change even when the child was cancelled.
            if (requestCode == 5 || requestCode == 6) {
                setOkResult();
            }
            if (resultCode == RESULT_OK) {
                long id = getReturnExtraId(intent);
                switch (requestCode) {
                    case 1:
                        // In selection mode a newly created publisher is loaded by id and returned
                        // to the caller at once, without scrolling.
                        if (forSelection) {
                            selectedBundle = ReportUtils.loadPublisherBundle(id, this);
                            returnSelection();
                            return;
                        } else {
                            pagerAdapter.scrollToItem(id);
                            break;
                        }
                    case 2:
                    case 3:
                        pagerAdapter.scrollToItem(id);
                        break;
                    // addFromIntent sets the OK result itself, and only on success, so this case
                    // returns before the setOkResult call below.
                    case 4:
                        addFromIntent(intent);
                        return;
                    case 7:
                        break;
                    // Unlisted codes return without marking the result OK. Code 7 only marks it
                    // OK.
                    default:
                        return;
                }
                setOkResult();
            }
            return;
        }
        reloadPages();
        setOkResult();
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // Ids 11, 12 and 13 are the edit, remove and restore entries that onItemContextMenu adds.
        switch (item.getItemId()) {
            case 11: openDetail();
                return true;
            case 12: confirmDelete();
                return true;
            case 13: confirmRestore();
                return true;
            default: return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        // Selection flags and the theme must be read before super.onCreate, because the theme has
        // to be set before the layout is inflated.
        if (bundle != null) {
            forMultiSelection = bundle.getBoolean("ForMultiSelection", false);
            forSelection = forMultiSelection || bundle.getBoolean("ForSelection", false);
            if (forSelection) {
                setTheme(R.style.Theme_SimpleContent);
            }
        }
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityTitle(this, R.layout.publisher_list_pager, R.string.publishers, false);
        // Restores resultCode and sets it again when it is OK, so a recreated screen still reports
        // the earlier change.
        if (savedInstanceState != null) {
            resultCode = savedInstanceState.getInt("ResultOk");
            if (resultCode == RESULT_OK) {
                setResult(resultCode);
            }
        }
        groupSelector = new GroupSelector(this, "publishers");
        groupSelector.setOnChangeListener(new GroupSelector.OnChangeListener() {
            @Override
            public void onGroupChanged(int position, long groupId, boolean initial) {
                // Skips the initial callback and reloads only on user-made group changes.
                if (!initial) {
                    reloadList();
                }
            }
		});
        // The stored sort is read before the adapter is created, because the getSortOrder and
        // getSortField calls below use it.
        SharedPreferences prefs = getSharedPreferences("publishers", Context.MODE_PRIVATE);
        sortId = prefs.getInt("IdMenuSort", sortId);
        sortAscending = prefs.getBoolean("sortASC", sortAscending);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PublisherPagerAdapter(this, pager, savedInstanceState);
        // -2 is the same default group that initGroupFilters selects.
        pagerAdapter.selectedId = -2L;
        pagerAdapter.sortOrder = getSortOrder();
        pagerAdapter.sortField = getSortField();
        pagerAdapter.multiSelect = forMultiSelection;

		pagerAdapter.addTab("", 1);
        pagerAdapter.setCurrentItem(0, false);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.btn_add);
        fab.setIcon(R.drawable.ic_fab_person);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewPublisher();
            }
        });
        // Runs after the adapter exists. Until it fills groupFilters, getSelectedGroup falls back
        // to the -2 group.
        initGroupFilters();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publisher_list, menu);
        bindMenu(menu);
        // Checks the stored sort entry, or entry 6 when the stored id is not in the submenu.
        MenuItem sortItem = sortMenuItem.getSubMenu().findItem(sortId);
        if (sortItem == null) sortItem = sortMenuItem.getSubMenu().findItem(6);
        checkSortItem(sortItem);
        // In selection mode, shows Cancel and hides the export, share, sync and settings items.
        if (forSelection) {
            MenuItem mi = menu.findItem(R.id.menu_cancel);
            mi.setVisible(true);
            mi = menu.findItem(R.id.menu_report_export_share);
            mi.setVisible(false);
            mi = menu.findItem(R.id.menu_report_export);
            mi.setVisible(false);
            mi = menu.findItem(R.id.menu_sync_contacts);
            mi.setVisible(false);
            mi = menu.findItem(R.id.menu_settings);
            mi.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (groupSelector != null) {
            groupSelector.clear();
        }
        // After this, isPromptAllowed returns false.
        pagerAdapter = null;
        super.onDestroy();
    }

    /**
     * Holds the last unhandled options item id, or -1 when there is none. handleSelectionAction
     * reads it, and it is saved in instance state.
     */
    private int lastMenuId = -1;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // The search key collapses the search view when it is visible. Otherwise, like
                // every other key, it goes to the superclass.
                if (searchItem.isVisible()) {
                    MenuItemCompat.collapseActionView(searchItem);
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance to handle the item.
        if (super.onOptionsItemSelected(item)) return true;
        switch (item.getItemId()) {
            case 6:
            case 7:
                applySort(item);
                return true;
            case R.id.menu_refresh: pagerAdapter.sortFragment();
                return true;
            case R.id.menu_filter: pagerAdapter.filterFragment();
                return true;
            case R.id.menu_search:
                return false;
            case R.id.menu_settings:
                AppUtils.startSettings(this);
                return true;
            case android.R.id.home:
                finish();
                return false;
            case R.id.menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.menu_sync_contacts: syncContacts();
                return true;
            default:
                // The id is stored before the export check so a permission result can rerun the
                // same action later.
                lastMenuId = item.getItemId();
                if (handleSelectionAction()) return true;
                return false;
        }
    }

    @Override
    public void onItemClicked(Cursor cursor, View itemView, int position, boolean selected) {
        // In multi-selection mode, single clicks are ignored.
        if (forMultiSelection) return;
        selectedBundle = AppUtils.cursorToBundle(cursor);
        if (forSelection) {
            returnSelection();
        } else {
            openDetail();
        }
    }

    @Override
    public boolean isPromptAllowed() {
        // Asks the fragment to refresh and reload, deferring both if it is not attached, and
        // returns whether the adapter still exists.
        if (pagerAdapter != null) {
            pagerAdapter.syncFragment();
            pagerAdapter.refreshFragment();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // For example, under a group whose isAllItems is true, the menu has only edit and remove.
        // Under any other group it has edit and restore, plus remove only when the row's IsMonthly
        // is 1.
        if (!forMultiSelection) {
            selectedBundle = ReportUtils.loadPublisherFromMenu(menuInfo, this);
            if (selectedBundle != null) {
                menu.setHeaderTitle(selectedBundle.getString("FullName"));
                String entity = getString(R.string.contact).toLowerCase();
                menu.add(Menu.NONE, 11, Menu.NONE, getString(R.string.edit_entity, entity));
                String message;
                if (isCurrentDiscontinued()) {
                    message = getString(R.string.remove_entity, entity);
                } else {
                    menu.add(Menu.NONE, 13, Menu.NONE, getString(R.string.restore_entity, entity));
                    message = selectedBundle.getInt("IsMonthly") == 1 ? getString(R.string.remove_entity, entity) : null;
                }
                if (message != null) {
                    menu.add(Menu.NONE, 12, Menu.NONE, message);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When granted, request codes 8501 and 8502 rerun the export chosen by lastMenuId, and
        // 24219 refreshes the list and starts the contacts task.
        if (AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 8501:
                case 8502:
                    handleSelectionAction();
                    break;
                case 24219:
                    pagerAdapter.syncFragment();
                    syncContacts();
                    break;
            }

        } else {
            // When denied, 8502 still runs the export, and 24219 only reloads the list.
            switch (requestCode) {
                case 8502:
                    handleSelectionAction();
                    break;
                case 24219:
                    pagerAdapter.refreshFragment();
                    break;
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores lastMenuId so a permission result that arrives after recreation reruns the
        // right export.
        lastMenuId = savedInstanceState.getInt("lastIdMenu");
        checkedListIds = savedInstanceState.getString("listIdsChecked");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        outState.putInt("lastIdMenu", lastMenuId);
        outState.putString("listIdsChecked", checkedListIds);
    }
}
