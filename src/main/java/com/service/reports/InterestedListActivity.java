/*
 * Shows interested people and students in tabbed lists. The lists can be filtered by group, drawer
 * entry and search text and sorted by a chosen column, and the screen can also act as a single or
 * multi-row picker that returns its choice to the caller. onCreate reads the intent extras,
 * restores the saved sort and builds the drawer, pager and group selector. It then starts loader
 * 0, whose GroupsLoader reads the groups in the background and hands them to setItems and
 * updateForSection. Sort, group and drawer changes all go through updateListQuery, which pushes
 * one order string, sort column, group id and drawer id to both list fragments. Edits, deletes and
 * favorite toggles write through ReportDatabase and then refresh the lists, and
 * InterestedPagerAdapter holds back refreshes for pages it has not created yet.
 */
package com.service.reports;

import android.content.Context;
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
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import navigation.GroupSelector;
import navigation.NavigationItems;
import app.db.DbAdapter;
import base.TabPagerAdapter;
import app.list.BaseCursorListFragment;
import app.ui.ReportLoaderFragment;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.security.SecureActivity;
import com.service.reports.preferences.GeneralPreference;

import androidx.core.view.MenuItemCompat;

import task.ReportTaskRunner;

import util.ErrorLogger;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class InterestedListActivity extends SecureActivity implements NavigationDrawerFragment.Callbacks, BaseCursorListFragment.ItemEventListener, LoaderManager.LoaderCallbacks, AppUtils.Refreshable, AppUtils.PromptAware {

    /**
     * True when either the ForSelection or the ForMultiSelection extra is set. In that mode a
     * tapped row, or a row just created, is handed back through setResult and the activity
     * finishes instead of opening detail screens.
     */
    private boolean forSelection;
    private boolean forMultiSelection;
    private boolean interested;
    private boolean student;
    private boolean returnVisits;
    /**
     * Filled in onCreate only when the intent extras contain "publishers". It is passed to every
     * detail intent and ReportDatabase this class opens.
     */
    private ReportUtils.PublisherInfo publisherFilter = null;
    /**
     * Group rows from loader 0; null until the first load finishes or after a failed load.
     * getSelectedItem indexes this list with the group selector's position.
     */
    private List items = null;
    private MenuItem sortMenuItem = null;
    private MenuItem searchMenuItem;
    /**
     * Together with sortId, this is overwritten in onCreate from the "interested" preferences and
     * rewritten by changeSort. These are the only sort state that buildSortOrder and sortColumnFor
     * read.
     */
    private Boolean sortAscending = true;
    /**
     * Holds one of the sort submenu ids 6, 7, 8 or 11 to 14 added in setupSearchAndSortMenu.
     */
    private int sortId = 6;//sortFullName
    private GroupSelector groupSelector;
    /**
     * Starts as the intent extras, then holds the row last tapped, long-pressed or hit by a row
     * button. openDetail, editInterested, both delete paths and finishWithResult all read the row
     * from here, so each action works on whatever row was stored last.
     */
    private Bundle extras;
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Set to this in onCreate so that restartListLoader can restart loader 0 with the same
     * callbacks.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    private AddFloatingActionButton addButton;
    private MenuItem sortByStreet;
    private MenuItem sortByCity;
    private MenuItem sortByName;
    private MenuItem sortByLastName;
    private MenuItem sortByPhone;
    private MenuItem sortByNextVisit;
    private MenuItem sortByReturnVisits;
    /**
     * Built from the intent extras. Its label heads the report tab, and it is copied into the
     * pager so the report fragment and buildSelectionArgs receive it.
     */
    private CommonUtils.DateValue listSettings;
    /**
     * Copied from the IdParent extra when present, otherwise 0, and sent back unchanged next to
     * ListIds when a multi-selection is confirmed.
     */
    private long idParent;

    // search
    private SearchView searchView;
    /**
     * Every keystroke and every submit goes to pagerAdapter.setSearchQuery, which filters only the
     * list on the current tab. Tab 0 ignores the text.
     */
    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String searchText) {
            submitQuery(searchText);
            // Returning false leaves the SearchView to do its default handling of a text change.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String searchText) {
            submitQuery(searchText);
            // Takes focus off the query field after a submit. Returning true marks the submit as
            // handled, so the SearchView does not start its own search.
            searchView.clearFocus();
            return true;
        }

        private void submitQuery(String searchText) {
            pagerAdapter.setSearchQuery(searchText);
        }
    };
    /**
     * Id of the last option item that no case in onOptionsItemSelected handled. It is kept across
     * recreation through onSaveInstanceState so that handleExportShare can repeat the export or
     * share once a permission result arrives.
     */
    private int lastMenuId = -1;
    /**
     * Decides whether the drawer selection is saved as IdItem and reused when the activity is
     * recreated. Nothing in this class assigns it after this line.
     */
    private boolean restoreSelection = true;
    private InterestedPagerAdapter pagerAdapter;

    /**
     * Also called again from onRequestPermissionsResult once request 24219 is granted.
     */
    private void syncContacts() {
        AppUtils.startContactsTask(this);
    }

    /**
     * On tab 1, opens InterestedDetailSave with request code 1. On tab 2, adds Student=1 and uses
     * request code 2. Both pass the selected group's id so the new entry can be filed there. Other
     * tabs start nothing. onActivityResult then selects the new row, or returns it to the caller
     * in selection mode.
     */
    private void addInterested() {
        int currentTab = pagerAdapter.getCurrentTab();

        switch (currentTab) {
            case 1:
                Intent newIntent = new Intent(this, InterestedDetailSave.class);
                publisherFilter.putIntoIntent(newIntent);
                newIntent.putExtra("idGroup", getSelectedItem().getIdOrZero());
                startActivityForResult(newIntent, 1);
                break;
            case 2:
                Intent studentIntent = new Intent(this, InterestedDetailSave.class);
                publisherFilter.putIntoIntent(studentIntent);
                studentIntent.putExtra("Student", 1);
                studentIntent.putExtra("idGroup", getSelectedItem().getIdOrZero());
                startActivityForResult(studentIntent, 2);
                break;
        }
    }

    /**
     * Read by updateListQuery, addInterested, runExportAction and isAllGroupsSelected, so each of
     * them depends on the selector position matching items.
     */
    private AppUtils.GroupFilter getSelectedItem() {
        // Before the groups have loaded, a filter with id -2 stands in for the selection.
        // Otherwise the selector's selected position must be a valid index into items.
        return items == null ? new AppUtils.GroupFilter(-2L) : (AppUtils.GroupFilter) items.get(groupSelector.getSelectedPosition());
    }

    /**
     * The next order is worked out from the tapped item's current marks. An item that is
     * unchecked, or that shows the descending icon, becomes ascending. An item that is checked
     * with no icon flips to descending. Example: Name is checked and ascending, and the user taps
     * Name, so there is no icon and the item is checked, giving false (descending) and a triangle
     * icon. Tapping Name again gives true, because the icon is now set. Tapping City in between
     * always gives ascending.
     */
    private void changeSort(MenuItem item) {
        int itemId = item.getItemId();
        boolean newSortAsc = item.getIcon() != null || !item.isChecked();
        sortAscending = newSortAsc;
        sortId = itemId;
        updateListQuery();

        // Save options
        SharedPreferences.Editor editor = getSharedPreferences("interested", MODE_PRIVATE).edit();
        // Persisted so that the next onCreate restores both the column and the direction.
        editor.putInt("IdMenuSort", itemId);
        editor.putBoolean("sortASC", newSortAsc);
        editor.apply();

        // Runs after the query update, and leaves the checked state and icon that the next tap on
        // this item will read.
        checkSortItem(item, newSortAsc);
    }

    private void runAction(ReportTaskRunner.ReportCallback mode) {
        pagerAdapter.runActionWithText(mode, null);
    }

    /**
     * Unlike runAction, this passes the menu id and the selected group, so the report's subtitle
     * comes from the group filter.
     */
    private void runExportAction(ReportTaskRunner.ReportCallback mode, int menuId) {
        pagerAdapter.runReportAction(mode, menuId, getSelectedItem());
    }

    private void openGroups() {
        GeneralPreference.OpenListGroupsInterested(this);
    }

    /**
     * Tab 0 shows the report header with the listSettings label and turns the drawer on. Tabs 1
     * and 2 turn the drawer off and show the group list, or clear the selector while groups are
     * still unloaded. Called on every tab change and whenever setItems receives new groups.
     */
    private void updateForSection(int pageIndex) {
        switch (pageIndex) {
            case 0:
                groupSelector.addHeader(getString(R.string.title_reports),
                        listSettings.getLabel(this), null);
                navigationDrawer.setDrawerVisible(true);
                break;

            case 1:
            case 2:
                navigationDrawer.setDrawerVisible(false);
                if (items != null) {
                    groupSelector.setData(getSelectedNavLabel(), items);
                } else {
                    groupSelector.clear();
                }
                break;
        }
    }

    /**
     * Before the groups load, the group id is that of the -2 placeholder filter. The drawer's
     * selected id goes in as the last argument. Fragments not yet created keep the values they
     * were built with.
     */
    private void updateListQuery() {
        pagerAdapter.updateQuery(getSortOrder(), getSortColumn(), getSelectedItem().groupId, getSelectedNavIndex());
    }

    // show the label of the selected drawer item
    private void applyNavItem(NavigationItems.Item item) {
        groupSelector.setFooterText(getLabel(item));
    }

    /**
     * The drawer entry with id 0 is labelled with the favorites string instead of its own title,
     * and every other entry uses its title.
     */
    private String getLabel(NavigationItems.Item item) {
        return item != null && item.getId() == 0 ? getString(R.string.action_favorites) : item.getTitle();
    }

    // update menu items visibility
    private void updateMenuVisibility(int pageIndex) {
        // Sort, search and the add button exist only for list tabs, so tab 0 hides all three. Any
        // other index shows them and re-marks the current sort. This needs onCreateOptionsMenu to
        // have set sortMenuItem and searchMenuItem first.
        switch (pageIndex) {
            case 0:
                sortMenuItem.setVisible(false);
                searchMenuItem.setVisible(false);
                addButton.setVisibility(View.GONE);
                break;

            default:
                sortMenuItem.setVisible(true);
                searchMenuItem.setVisible(true);
                addButton.setVisibility(View.VISIBLE);

                // When sortId is not in the submenu, this call returns without changing any marks,
                // and the next lines fall back to marking id 6.
                checkSortItem(sortMenuItem.getSubMenu().findItem(sortId), sortAscending);

                MenuItem sortMenuSubItem = sortMenuItem.getSubMenu().findItem(sortId);
                checkSortItem((sortMenuSubItem == null) ? sortMenuItem.getSubMenu().findItem(6) : sortMenuSubItem, sortAscending);
                break;
        }
    }

    /**
     * A null item returns early and keeps the previous marks. Otherwise all seven sort items lose
     * their check and icon, so exactly one ends up checked. The triangle icon set here is what
     * changeSort later reads to decide the next direction.
     */
    private void checkSortItem(MenuItem sortMenuSubItem, boolean sortAscending) {
        if (sortMenuSubItem == null) {
            return;
        }

        sortByName.setChecked(false);
        sortByLastName.setChecked(false);
        sortByPhone.setChecked(false);
        sortByStreet.setChecked(false);
        sortByCity.setChecked(false);
        sortByReturnVisits.setChecked(false);
        sortByNextVisit.setChecked(false);

        sortMenuSubItem.setChecked(true);
        sortByName.setIcon(null);
        sortByLastName.setIcon(null);
        sortByPhone.setIcon(null);
        sortByStreet.setIcon(null);
        sortByCity.setIcon(null);
        sortByReturnVisits.setIcon(null);
        sortByNextVisit.setIcon(null);

        // descending order is marked with an icon
        if (!sortAscending) {
            sortMenuSubItem.setIcon(R.drawable.ic_triangle_24dp);
        }
    }

    /**
     * The direction goes into the OrderBuilder constructor, and each case adds its terms in
     * priority order. Every case except 6 and 7 ends with the default name term as a tie-breaker.
     * Case 14 orders by the next visit's date and hour, then by the hour term, then by name. Any
     * id not listed falls into default and sorts like 6.
     */
    private String buildSortOrder(int sortId, boolean ascending) {
        String tableName = "interested";
        DbAdapter.OrderBuilder orderBuilder = new DbAdapter.OrderBuilder(tableName, ascending);

        switch (sortId) {
            default:
            case 6:
                orderBuilder.addDefaultNameOrder(false);
                break;
            case 7:
                orderBuilder.addDefaultNameOrderDesc(false);
                break;
            case 8:
                orderBuilder.addDefaultTerm("PhoneMobile");
                orderBuilder.addDefaultNameTerm(this, false);
                break;
            case 11:
                orderBuilder.addCollatedTerm("Street");
                orderBuilder.addDefaultNameTerm(this, false);
                break;
            case 12:
                orderBuilder.addCollatedTerm("City");
                orderBuilder.addDefaultNameTerm(this, false);
                break;
            case 13:
                orderBuilder.addHourTerm("returnvisits");
                orderBuilder.addDefaultNameTerm(this, false);
                break;
            case 14:
                orderBuilder.addDateHourTerms("returnvisits", "Next");
                orderBuilder.addHourTerm("returnvisits");
                orderBuilder.addDefaultNameTerm(this, false);
                break;
        }

        // This string becomes pagerAdapter.query and the first argument of updateQuery.
        return orderBuilder.toString();
    }

    private String getSortOrder() {
        return buildSortOrder(sortId, sortAscending);
    }

    private String getSortColumn() {
        return sortColumnFor(sortId);
    }

    /**
     * Only ids 6, 7, 11 and 12 name a column. Ids 8, 13, 14 and any unknown id return null. For
     * example, phone sort (8) orders by PhoneMobile but sends a null sortField.
     */
    private String sortColumnFor(int sortId) {

        String sortColumn;

        switch (sortId) {
            default:
                return null;
            case 6:
                sortColumn = "FullName";
                break;
            case 7:
                sortColumn = "LastName";
                break;
            case 11:
                sortColumn = "Street";
                break;
            case 12:
                sortColumn = "City";
                break;
        }

        return sortColumn;
    }

    private NavigationItems.Item getSelectedNavItem() {
        return navigationDrawer.getSelectedItem();
    }

    private String getSelectedNavLabel() {
        return getLabel(getSelectedNavItem());
    }

    /**
     * The drawer's selected item id is narrowed to int. It is saved as IdItem and passed to the
     * fragments as their start item.
     */
    private int getSelectedNavIndex() {
        return (int) navigationDrawer.getSelectedItemId();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the selector, because the group list it showed belongs to the loader being
        // reset.
        groupSelector.clear();
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public void onLoadFinished(Loader loader, Object data) {
        // data is null when loadInBackground caught an exception. setItems then stores null and
        // updateForSection clears the group selector.
        onGroupsLoaded(loader, (List) data);
    }

    /**
     * Any exception thrown while the current section is updated is logged here and not passed on
     * to the loader.
     */
    private void setItems(List items) {
        try {
            this.items = items;
            updateForSection(pagerAdapter.getCurrentTab());
        } catch (Exception ex) {
            ErrorLogger.logError(ex, this);
        }
    }

    /**
     * Reads _id, FullName, Student and Favorite from the stored row. Request code 3 makes
     * onActivityResult reselect the row in both lists afterwards. Does nothing while extras is
     * null.
     */
    private void openDetail() {
        if (extras != null) {
            ReportUtils.startInterestedDetailWith(publisherFilter, this, extras.getLong("_id"), extras.getString("FullName"), extras.getInt("Student"), extras.getInt("Favorite"), 3);
        }
    }

    @Override
    public void onItemClicked(Cursor cursor, View v, int position, boolean isCheck) {
        // The row is stored before any branch, so a later context or button action can reuse it.
        extras = AppUtils.cursorToBundle(cursor);

        // In multi-selection a tap returns nothing here. Single selection returns the row at once,
        // and the normal list opens its detail.
        if (!forMultiSelection) {
            if (forSelection) {
                finishWithResult(false);
            } else {
                openDetail();
            }
        }
    }

    /**
     * The menu holds details (10), edit (11) and either delete (12) when all groups are shown or
     * remove from group (13) otherwise. onContextItemSelected handles these ids. When no row can
     * be read from menuInfo, extras becomes null and no items are added.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Bundle bundle = ReportUtils.loadInterestedFromMenu(menuInfo, this);
        extras = bundle;
        if (bundle != null) {
            menu.setHeaderTitle(bundle.getString("FullName"));
            String itemName = getString(R.string.title_interested_person).toLowerCase();
            menu.add(0, 10, 0, getString(R.string.menu_details_format, itemName));
            menu.add(0, 11, 0, getString(R.string.menu_edit_format, itemName));
            String title;
            int menuId;
            if (isAllGroupsSelected()) {
                title = getString(R.string.menu_delete_format, itemName);
                menuId = 12;
            } else {
                title = getString(R.string.menu_remove_format, itemName);
                menuId = 13;
            }
            menu.add(0, menuId, 0, title);
        }
    }

    @Override
    public boolean onDrawerItemLongClick(NavigationItems.Item navItem) {
        // Returning false leaves long presses on drawer entries unhandled.
        return false;
    }

    @Override
    public void onDrawerItemSelected(NavigationItems.Item navItem) {
        // Entries with a negative id, such as headers, are not kept as the selection: the drawer
        // moves to position 1 instead, while the label and query below still use the item that was
        // passed in.
        if (navItem.getId() < 0) {
            navigationDrawer.selectByPosition(1, true);
        }

        applyNavItem(navItem);

        updateListQuery();
    }

    /**
     * The edit button of a report-tab row: in this selection list it picks the row, as a tap on
     * the row does.
     */
    public void EditClickHandler(View view) {
        // Returns without action when the current tab's fragment does not exist or has no state
        // for the view.
        Bundle args = pagerAdapter.getItemArgs(view);
        if (args != null) {
            extras = args;
            finishWithResult(false);
        }
    }

    /**
     * Every extra of the stored row goes back to the caller with RESULT_OK. isNew does not change
     * the result.
     */
    private void finishWithResult(boolean isNew) {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(extras);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Only loader id 0 carries groups. Other ids are ignored.
     */
    public void onGroupsLoaded(Loader loader, List data) {
        int loaderId = loader.getId();
        if (loaderId == 0) {
            setItems(data);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Every loader id gets a GroupsLoader, and the args bundle is not read by it.
        return new GroupsLoader(this, args);
    }

    // loads the interested groups in the background
    public static final class GroupsLoader extends AsyncTaskLoader {

        /**
         * Holds the Context given to the constructor so loadInBackground can open the database off
         * the main thread.
         */
        private Context context;

        public GroupsLoader(Context context, Bundle extras) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onStartLoading() {
            // Loads again every time the loader starts, instead of delivering an earlier result.
            forceLoad();
        }

        @Override
        public List loadInBackground() {
            // The database helper is released in finally, so it is freed after success and after
            // failure. On failure the error is logged and null is returned to onLoadFinished.
            ReportDatabase db = new ReportDatabase(context, true);
            try {
                db.withVersionUpgrade();
                return db.getItemListAll("interested_groups");
            } catch (Exception ex) {
                ErrorLogger.logBackgroundError(ex, getContext());
                return null;
            } finally {
                db.releaseHelper();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Read before the result code is checked, so ActionBarRefresh reloads the groups even when
        // the child activity did not return RESULT_OK.
        Bundle arguments = getReturnExtras(data);

        if (arguments.getBoolean("ActionBarRefresh", false)) {
            restartListLoader();
        }

        if (resultCode == RESULT_OK) {
            long itemId = arguments.getLong("_id");

            // Requests 1 and 2 come from addInterested and select the new row, except in selection
            // mode where they fall through to return it. Request 3 comes from openDetail and
            // editInterested and reselects the row in both lists. Request 1015 is handled by
            // ReportUtils.handleGroupListResult and then refreshes both lists. Any other code
            // stops here.
            switch (requestCode) {
                case 1:
                    if (!forSelection) {
                        pagerAdapter.selectInterested(itemId);
                        return;
                    }
                    break;

                case 2:
                    if (!forSelection) {
                        pagerAdapter.selectStudent(itemId);
                        return;
                    }
                    break;

                case 3:
                    pagerAdapter.selectInterested(itemId);
                    pagerAdapter.selectStudent(itemId);
                    return;

                case 1015:
                    ReportUtils.handleGroupListResult(requestCode, resultCode, data, this);
                    pagerAdapter.refreshInterestedWithResult();
                    pagerAdapter.refreshStudentsWithResult();
                    return;

                default:
                    return;
            }

            // selection mode: return the new item to the caller
            extras = ReportUtils.loadInterestedBundle(itemId, this);
            // Reached only for requests 1 and 2 in selection mode, with extras now reloaded from
            // the database by the new id.
            finishWithResult(true);
        }
    }

    /**
     * Despite its name, this restarts loader 0, so it reloads the group list and not the rows.
     */
    private void restartListLoader() {
        restartLoader(0, null, loaderCallbacks);
    }

    @Override
    public void refreshData() {
        restartListLoader();
    }

    @Override
    public boolean isPromptAllowed() {

        if (pagerAdapter != null) {
            pagerAdapter.reloadInterested();
            pagerAdapter.refreshInterestedWithResult();
            pagerAdapter.reloadStudents();
            pagerAdapter.refreshStudentsWithResult();
            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids match the items added in onItemContextMenu. Any other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case 11:
                editInterested();
                return true;
            case 10:
                openDetail();
                return true;
            case 12:
                confirmDeleteInterested();
                return true;
            case 13:
                confirmRemoveFromGroup();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Opens InterestedDetailSave with every extra of the stored row. Request code 3 makes
     * onActivityResult reselect the row in both lists. Does nothing while extras is null.
     */
    private void editInterested() {
        if (extras != null) {
            Intent updateIntent = new Intent(this, InterestedDetailSave.class);
            publisherFilter.putIntoIntent(updateIntent);
            updateIntent.putExtras(extras);
            startActivityForResult(updateIntent, 3);
        }
    }

    /**
     * Runs only when a row is stored. After the user confirms and the delete succeeds, tab 1
     * refreshes the interested list and any other tab refreshes the student list.
     */
    private void confirmDeleteInterested() {
        if (extras != null) {
            AppUtils.showConfirmDeleteDialog(this, extras.getString("FullName"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    if (deleteInterested()) {
                        if (pagerAdapter.getCurrentTab() == 1) {
                            pagerAdapter.refreshInterestedWithResult();
                        } else {
                            pagerAdapter.refreshStudentsWithResult();
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens a writable ReportDatabase for the stored row's _id. Any exception is logged and
     * reported as false, and the helper is always released.
     */
    private boolean deleteInterested() {
        ReportDatabase db = new ReportDatabase(this, false, publisherFilter);
        try {
            db.withVersionUpgrade();
            return db.deleteInterested(extras.getLong("_id"));
        } catch (Exception ex) {
            ErrorLogger.logError(ex, this);
            return false;
        } finally {
            db.releaseHelper();
        }
    }

    /**
     * Same flow as confirmDeleteInterested, but it shows a warning dialog and calls
     * deleteFromGroup, which is what the context menu offers when a single group is shown.
     */
    private void confirmRemoveFromGroup() {
        if (extras != null) {
            AppUtils.showWarningDialog(this, extras.getString("FullName"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    if (deleteFromGroup()) {
                        if (pagerAdapter.getCurrentTab() == 1) {
                            pagerAdapter.refreshInterestedWithResult();
                        } else {
                            pagerAdapter.refreshStudentsWithResult();
                        }
                    }
                }
            });
        }
    }

    /**
     * Calls disableInterested for the stored row's _id and handles errors and release exactly like
     * deleteInterested.
     */
    private boolean deleteFromGroup() {
        ReportDatabase db = new ReportDatabase(this, false, publisherFilter);
        try {
            db.withVersionUpgrade();
            return db.disableInterested(extras.getLong("_id"));
        } catch (Exception ex) {
            ErrorLogger.logError(ex, this);
            return false;
        } finally {
            db.releaseHelper();
        }
    }

    /**
     * Flips the Favorite value of the row behind the tapped view: 0 becomes 1 and any other value
     * becomes 0. Example: Favorite=0 gives newFavorite=1, the database update, a filled star and a
     * refresh of both lists. The view must be an ImageView because of the cast below. A failed
     * update leaves the icon and the lists unchanged.
     */
    public void ClickFavoriteHandler(View v) {
        Bundle args = pagerAdapter.getItemArgs(v);
        extras = args;
        if (extras != null) {

            int newFavorite = 0;
            ReportDatabase db = new ReportDatabase(this, false, publisherFilter);
            try {
                db.withVersionUpgrade();
                if (extras.getInt("Favorite") == 0) {
                    newFavorite = 1;
                }

                if (db.setFavorite(extras.getLong("_id"), newFavorite)) {
                    // Update image
                    ((ImageView) v).setImageResource(newFavorite == 0 ? R.drawable.ic_star_outline_black_24dp : R.drawable.ic_star_black_24dp);

                    // reload interested list
                    pagerAdapter.refreshInterestedWithResult();
                    // student list
                    pagerAdapter.refreshStudentsWithResult();
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex, this);
            } finally {
                db.releaseHelper();
            }
        }
    }

    /**
     * Decides whether the context menu offers delete (all groups) or remove-from-group.
     */
    private boolean isAllGroupsSelected() {
        AppUtils.GroupFilter item = getSelectedItem();
        if (item == null) {
            return false;
        }

        return item.isAllItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry extras, since they are read without a null check.
        Bundle args = getIntent().getExtras();
        extras = args;
        if (args.containsKey("publishers")) publisherFilter = new ReportUtils.PublisherInfo(extras);

        forMultiSelection = args.getBoolean("ForMultiSelection", false);
        boolean forSelectionExtra = args.getBoolean("ForSelection", false);
        forSelection = forMultiSelection || forSelectionExtra;
        interested = args.getBoolean("Interested", false);
        student = args.getBoolean("Student", false);
        returnVisits = args.getBoolean("ReturnVisits", false);
        listSettings = new CommonUtils.DateValue(args);

        if (extras.containsKey("IdParent")) idParent = extras.getLong("IdParent");

        // Ranges from 0 to 2: 1 for ReturnVisits plus 1 for BibleStudy. Example: both extras true
        // gives 2, and only BibleStudy gives 1. The pager receives it through setSectionMask.
        int sectionMask = returnVisits ? 1 : 0;
        if (extras.getBoolean("BibleStudy", false)) {
            sectionMask++;
        }

        // A theme has to be set before super.onCreate, which is why the extras are all read before
        // that call.
        if (forMultiSelection) {
            setTheme(R.style.ProjectTheme_FloatDialog);
        }

        super.onCreate(savedInstanceState);

        AppUtils.setupActivityTitle(this, R.layout.activity_interested_list, R.string.title_activity_interested, true);

        // Restore sort option
        SharedPreferences sharedPreferences = getSharedPreferences("interested", MODE_PRIVATE);
        // The saved values replace the field defaults, which stay in place on a first run.
        sortId = sharedPreferences.getInt("IdMenuSort", sortId);
        sortAscending = sharedPreferences.getBoolean("sortASC", sortAscending);

        int selected;
        // The drawer item id saved as IdItem in onSaveInstanceState is reused on recreation. A
        // fresh start selects id 0.
        if (restoreSelection && savedInstanceState != null) {
            selected = savedInstanceState.getInt("IdItem");
        } else {
            selected = 0;
        }

        // The drawer is built before the pager because both take the same selected id.
        setupDrawer(selected);

        pagerAdapter = new InterestedPagerAdapter(this, (ViewPager) findViewById(R.id.pager), publisherFilter, selected);

        // A picker shows only the tabs its caller asked for, with the pager told about
        // multi-selection and the date settings first. The normal screen always shows the
        // interested and student tabs.
        if (forSelection) {
            pagerAdapter.multiSelection = forMultiSelection;
            pagerAdapter.listSettings = listSettings;

            if (returnVisits) {
                pagerAdapter.addTab(R.string.title_reports, 0);
            }
            if (interested) {
                pagerAdapter.addTab(R.string.action_interested, 1);
            }
            if (student) {
                pagerAdapter.addTab(R.string.type_student, 2);
            }

        } else {
            pagerAdapter.addTab(R.string.action_interested, 1);
            pagerAdapter.addTab(R.string.type_student, 2);
        }

        // The selector is given the pager and the "interested" key when it is created.
        groupSelector = new GroupSelector(this, pagerAdapter, "interested");
        groupSelector.setOnChangeListener(new GroupSelector.OnChangeListener() {
            @Override
            public void onGroupChanged(int position, long id, boolean initial) {
                // Only a choice the user made reacts: the query is reapplied and the group id is
                // stored in the other tab's slot.
                if (!initial) {
                    updateListQuery();
                    switch (pagerAdapter.getCurrentTab()) {
                        case 1:
                            groupSelector.setItemState(2, id);
                            break;
                        case 2:
                            groupSelector.setItemState(1, id);
                            break;
                    }
                }
            }
        });

        // Must run after the group selector exists and before the pager creates any page, because
        // getItem copies query, sortField and groupId into each new fragment.
        applyQueryState();

        // The mask is handed to the pager after its tabs are added.
        pagerAdapter.setSectionMask(sectionMask);
        pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int oldIndex, int newIndex, boolean byUser, boolean scrolling) {
                // sortMenuItem stays null until onCreateOptionsMenu runs, so menu updates are
                // skipped for tab changes that happen before that. The section update below always
                // runs.
                if (sortMenuItem != null) {
                    updateMenuVisibility(newIndex);

                    // collapse the search view
                    if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }
                }

                updateForSection(newIndex);
            }
        });

        // The add_button view must be an AddFloatingActionButton because of the cast. addButton is
        // what updateMenuVisibility shows and hides.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_button);
        addButton = (AddFloatingActionButton) fab;

        View.OnClickListener listener;

        // Multi-selection replaces the add button with the confirm button. Confirming returns the
        // comma-joined checked ids from both lists as ListIds, together with IdParent.
        if (forMultiSelection) {
            fab.setVisibility(View.GONE);

            fab = (FloatingActionButton) findViewById(R.id.selection_confirm_button);
            fab.setVisibility(View.VISIBLE);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();

                    resultIntent.putExtra("ListIds", pagerAdapter.getSelectedIds());
                    resultIntent.putExtra("IdParent", idParent);

                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            };

        } else {

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addInterested();
                }
            };
        }

        fab.setOnClickListener(listener);

        // Loader 0 starts here and delivers the groups to onLoadFinished.
        loaderCallbacks = this;
        initLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // lastMenuId is saved every time, and onRestoreInstanceState reads it back.
        outState.putInt("lastIdMenu", lastMenuId);
        // Save the selected drawer item
        if (restoreSelection) {
            outState.putInt("IdItem", getSelectedNavIndex());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lastMenuId = savedInstanceState.getInt("lastIdMenu");
    }

    private void applyQueryState() {
        // apply last state
        pagerAdapter.groupId = groupSelector.getIdAt(1);
        pagerAdapter.query = getSortOrder();
        pagerAdapter.sortField = getSortColumn();
    }

    /**
     * Entries with ids 0 to 3 can be selected: all, without group, options and rebuild table.
     * selectedId is one of these ids, and onSaveInstanceState saves the selection the same way.
     */
    private void setupDrawer(int selectedId) {
        List<NavigationItems.Item> items = new ArrayList<>();

        // The drawer keeps header and separator entries apart from the id items 0 to 3. The
        // selected value passed in is one of these ids.
        NavigationItems.Item header = new NavigationItems.Item(getString(R.string.action_favorites), true);
        items.add(header);

        items.add(new NavigationItems.Item(0, getString(R.string.title_all)));
        items.add(new NavigationItems.Item(1, getString(R.string.interested_without_group)));
        items.add(new NavigationItems.Item());

        items.add(new NavigationItems.Item(getString(R.string.title_reports)));
        items.add(new NavigationItems.Item(2, getString(R.string.action_options)));
        items.add(new NavigationItems.Item(3, getString(R.string.action_rebuild_table)));

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Navigation fragment init
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, items, selectedId);

        // restoreSelection keeps its initial true value in this class, so this block runs only if
        // that field is changed.
        if (restoreSelection == false) {
            navigationDrawer.setDrawerVisible(true);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(navigationDrawer);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_interested, menu);

        // Must run before updateMenuVisibility, which uses the sort and search items this sets.
        setupSearchAndSortMenu(menu);

        // Update visibility
        updateMenuVisibility(pagerAdapter.getCurrentTab());

        // A picker shows a close action and hides share, export, groups and contact sync.
        if (forSelection) {
            MenuItem item = menu.findItem(R.id.action_select_close);
            item.setVisible(true);

            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_export).setVisible(false);
            menu.findItem(R.id.action_groups).setVisible(false);
            menu.findItem(R.id.action_groups).setVisible(false);
            menu.findItem(R.id.action_sync_contacts).setVisible(false);
        }

        // Select all and select none are offered only in multi-selection, and they act on the
        // current tab.
        if (forMultiSelection) {
            MenuItem item = menu.findItem(R.id.action_select_all);
            item.setVisible(true);

            item = menu.findItem(R.id.action_select_none);
            item.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void setupSearchAndSortMenu(Menu menu) {

        // search
        MenuItem item = menu.findItem(R.id.action_search);
        // Kept in a field so onKeyUp and the tab listener can expand or collapse the search view.
        searchMenuItem = item;

        searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView != null) {
            searchView.setOnQueryTextListener(searchListener);
            // Keeps the query field open inside the action view instead of showing only the search
            // icon.
            searchView.setIconifiedByDefault(false);
        }

        // Sort submenu
        item = menu.findItem(R.id.option_menu_sort_by);
        sortMenuItem = item;
        // The sort items are added in code rather than from the menu resource, and the third
        // argument sets their display order.
        Menu sortMenu = item.getSubMenu();
        // These ids (6, 7, 8, 11–14) must match buildSortOrder, sortColumnFor and the sort cases in
        // onOptionsItemSelected.
        sortByName = sortMenu.add(0, 6, 2, R.string.menu_title_sort_order);

        sortByLastName = sortMenu.add(0, 7, 3, R.string.menu_title_sort_order_last_name);
        sortByPhone = sortMenu.add(0, 8, 4, R.string.title_phone);

        sortByStreet = sortMenu.add(0, 11, 5, R.string.street_address);
        sortByCity = sortMenu.add(0, 12, 6, R.string.title_city);

        sortByReturnVisits = sortMenu.add(0, 13, 7, R.string.return_visits);
        sortByNextVisit = sortMenu.add(0, 14, 8, R.string.next_return_visit);

        // Only checkable items can show the check mark that changeSort reads to decide the next
        // direction.
        sortByName.setCheckable(true);
        sortByLastName.setCheckable(true);
        sortByPhone.setCheckable(true);
        sortByStreet.setCheckable(true);
        sortByCity.setCheckable(true);
        sortByReturnVisits.setCheckable(true);
        sortByNextVisit.setCheckable(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The search key opens search only while the search item is visible, which is only on list
        // tabs. Otherwise the key goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && searchMenuItem.isVisible()) {
            MenuItemCompat.expandActionView(searchMenuItem);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Loader 0 is destroyed and the selector and pager released before the superclass tears
        // the activity down.
        destroyLoader(0);

        if (groupSelector != null) {
            groupSelector.clear();
        }

        if (pagerAdapter != null) {
            pagerAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at every item, so the cases below see only items it
        // did not handle.
        if (super.onOptionsItemSelected(item))
            return true;

        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:

                // Home first closes an open drawer and then falls through to return false. With
                // the drawer already closed, it cancels and finishes.
                if (!navigationDrawer.closeDrawerIfOpen()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                break;

            case R.id.action_select_none:
                pagerAdapter.deselectAll();
                return true;

            case R.id.action_select_all:
                pagerAdapter.selectAll();
                return true;

            // close the selection
            case R.id.action_select_close:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.action_sync_contacts:
                syncContacts();
                return true;

            // Returning false here leaves the search action view to expand normally.
            case R.id.action_search:
                break;

            case R.id.action_groups:
                openGroups();
                return true;

            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
                changeSort(item);
                return true;

            default:
                // Stored before the attempt, so a permission prompt raised during export or share
                // can be followed by a retry in onRequestPermissionsResult.
                lastMenuId = itemId;

                // Ids that handleExportShare does not know reach the final return false.
                if (handleExportShare())
                    return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant for 8501 or 8502 repeats the last export or share. A grant for 24219 reloads
        // both lists and starts the contact sync.
        if (AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {

                case 8501:
                case 8502:
                    handleExportShare();
                    break;

                case 24219:
                    pagerAdapter.reloadInterested();
                    pagerAdapter.reloadStudents();
                    syncContacts();
                    break;
            }

        } else {

            switch (requestCode) {

                // Only 8502 repeats the export or share even after the permission was denied.
                case 8502:
                    handleExportShare();
                    break;
            }
        }
    }

    /**
     * Handle last Sharing/Exports events
     *
     * @return boolean
     */
    private boolean handleExportShare() {

        // Plain export and share run the current tab's report query with no text. Full export, CSV
        // export, CSV share and send-mobile run a cursor query that also carries the menu id and
        // the selected group's subtitle. Any other id returns false.
        switch (lastMenuId) {

            case R.id.action_export:
                runAction(ReportTaskRunner.ReportCallback.Export);
                return true;

            case R.id.action_export_full:
            case R.id.action_export_csv:
                runExportAction(ReportTaskRunner.ReportCallback.Export, lastMenuId);
                return true;

            case R.id.action_share:
                runAction(ReportTaskRunner.ReportCallback.Share);
                return true;

            case R.id.action_send_mobile:
            case R.id.action_share_csv:
                runExportAction(ReportTaskRunner.ReportCallback.Share, lastMenuId);
                return true;
        }

        return false;
    }

    // pager with the report, interested and student pages
    public static class InterestedPagerAdapter extends TabPagerAdapter {

        /**
         * getItem copies query, sortField and groupId into each list fragment it creates.
         * updateQuery sends new values to fragments that already exist without writing them back
         * to these fields.
         */
        public String query;
        public long groupId;
        public String sortField;
        /**
         * The drawer id selected at creation time, given to each list fragment as its start item.
         */
        private int startItem;
        private ServiceReportFragment listFragment = null;
        private ReportLoaderFragment interestedFragment = null;
        private ReportLoaderFragment studentFragment = null;
        /**
         * The four pending flags record a refresh or reset asked for before the matching fragment
         * existed. onFragmentInstantiated acts on them once and clears them.
         */
        private boolean pendingInterestedRefresh = false;
        private boolean pendingStudentRefresh = false;
        private boolean pendingInterestedReset = false;
        private boolean pendingStudentReset = false;

        /**
         * The activity sets these two fields before adding tabs so that getItem can pass them to
         * new fragments.
         */
        public boolean multiSelection = false;
        public CommonUtils.DateValue listSettings;

        private ReportUtils.PublisherInfo publisherFilter;

        public InterestedPagerAdapter(AppCompatActivity activity, ViewPager pager, ReportUtils.PublisherInfo publisherInfo, int initialItem) {
            super(activity, pager);
            publisherFilter = publisherInfo;
            startItem = initialItem;
        }

        /**
         * Joins the checked ids with the students first: interested "3,5" and students "9" give
         * "9,3,5". When one side is empty the other side is returned alone, and when both are
         * empty the student value is returned as it is.
         */
        private String getSelectedIds() {
            String interestedIds = null, studentIds = null;
            if (interestedFragment != null) {
                interestedIds = interestedFragment.getCheckedIds();
            }
            if (studentFragment != null) {
                studentIds = studentFragment.getCheckedIds();
            }

            if (StringUtils.isEmpty(interestedIds)) {
                return studentIds;
            }
            return StringUtils.isEmpty(studentIds) ? interestedIds : studentIds.concat(",").concat(interestedIds);
        }

        /**
         * Rebuilds the adapter of an existing interested fragment, or marks the reset pending
         * until the fragment is created. reloadStudents works the same way for students.
         */
        private void reloadInterested() {
            if (interestedFragment != null) {
                interestedFragment.initAdapter();
            } else {
                pendingInterestedReset = true;
            }
        }

        private void reloadStudents() {
            if (studentFragment != null) {
                studentFragment.initAdapter();
            } else {
                pendingStudentReset = true;
            }
        }

        /**
         * Acts only on the list of the current tab, and tab 0 is ignored. deselectAll follows the
         * same rule.
         */
        private void selectAll() {
            switch (getCurrentTab()) {
                case 1:
                    interestedFragment.checkAll();
                    break;
                case 2:
                    studentFragment.checkAll();
                    break;
            }
        }

        private void deselectAll() {
            switch (getCurrentTab()) {
                case 1:
                    interestedFragment.uncheckAll();
                    break;
                case 2:
                    studentFragment.uncheckAll();
                    break;
            }
        }

        /**
         * Returns null on tab 0 before the report fragment exists, on a list tab whose fragment is
         * missing, and on any other tab.
         */
        private Bundle getItemArgs(View v) {

            BaseCursorListFragment fragment = null;
            switch (getCurrentTab()) {
                case 0:
                    fragment = listFragment;
                    break;
                case 1:
                    fragment = interestedFragment;
                    break;
                case 2:
                    fragment = studentFragment;
                    break;
            }

            if (fragment == null) return null;

            // The row state comes from the fragment that owns the view, so a button press is read
            // from the list that is showing.
            return fragment.getItemStateForView(v);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a fresh fragment and stores it as the current reference for its
            // position. The student fragment differs from the interested one only by the
            // studentKey argument. A position outside 0 to 2 gets an empty Fragment.
            switch (position) {

                case 0:
                    listFragment = new ServiceReportFragment();
                    listFragment.initFromBundleAndDate(publisherFilter, buildSelectionArgs(), listSettings);
                    return listFragment;

                case 1:
                    interestedFragment = new ReportLoaderFragment();
                    interestedFragment.setArgs(query, sortField, groupId, startItem, multiSelection);
                    return interestedFragment;

                case 2:
                    Bundle args = new Bundle();
                    args.putBoolean(ReportLoaderFragment.studentKey, true);

                    studentFragment = new ReportLoaderFragment();
                    studentFragment.setArguments(args);
                    studentFragment.setArgs(query, sortField, groupId, startItem, multiSelection);

                    return studentFragment;
            }

            return new Fragment();
        }

        @Override
        public void onFragmentInstantiated(Fragment fragment, int position) {
            // Saves the fragment the pager reports for each position. Any pending work is then
            // applied, with the loader restarted before the adapter is rebuilt.
            switch (position) {
                case 0:
                    listFragment = (ServiceReportFragment) fragment;
                    break;

                case 1:
                    interestedFragment = (ReportLoaderFragment) fragment;
                    if (pendingInterestedRefresh) {
                        interestedFragment.restartLoader();
                        pendingInterestedRefresh = false;
                    }
                    if (pendingInterestedReset) {
                        interestedFragment.initAdapter();
                        pendingInterestedReset = false;
                    }
                    break;
                case 2:
                    studentFragment = (ReportLoaderFragment) fragment;
                    if (pendingStudentRefresh) {
                        studentFragment.restartLoader();
                        pendingStudentRefresh = false;
                    }
                    if (pendingStudentReset) {
                        studentFragment.initAdapter();
                        pendingStudentReset = false;
                    }
                    break;
            }
        }

        /**
         * The report fragment always gets ForSelection=true plus the publisher and date settings.
         */
        private Bundle buildSelectionArgs() {
            Bundle args = new Bundle();
            publisherFilter.putIntoBundle(args);
            args.putBoolean("ForSelection", true);

            listSettings.writeTo(args);

            return args;
        }

        /**
         * Only the list on the current tab gets the filter, and tab 0 ignores it.
         */
        public void setSearchQuery(String searchText) {
            switch (getCurrentTab()) {
                case 1:
                    interestedFragment.setFilter(searchText);
                    break;
                case 2:
                    studentFragment.setFilter(searchText);
                    break;
            }
        }

        /**
         * Only the current list tab runs the query, using the tab title and the group's subtitle.
         * Tab 0 does nothing.
         */
        public void runReportAction(ReportTaskRunner.ReportCallback callback, int menuId, AppUtils.GroupFilter item) {
            switch (getCurrentTab()) {
                case 1:
                    interestedFragment.startCursorQuery(callback, menuId, getTitle(), item.getSubtitle());
                    break;
                case 2:
                    studentFragment.startCursorQuery(callback, menuId, getTitle(), item.getSubtitle());
                    break;
            }
        }

        public void runActionWithText(ReportTaskRunner.ReportCallback callback, String text) {
            switch (getCurrentTab()) {
                case 1:
                    interestedFragment.startReportQuery(callback, text);
                    break;
                case 2:
                    studentFragment.startReportQuery(callback, text);
                    break;
            }
        }

        /**
         * Both existing list fragments get the same values, so the hidden tab is up to date when
         * the user switches to it.
         */
        public void updateQuery(String query, String sortField, long groupId, int startItem) {

            if (studentFragment != null) {
                studentFragment.updateArgs(query, sortField, groupId, startItem);
            }

            if (interestedFragment != null) {
                interestedFragment.updateArgs(query, sortField, groupId, startItem);
            }
        }

        /**
         * Restarts the loader now, or marks the refresh pending. The activity result becomes OK so
         * the caller sees that data changed, unless a later setResult replaces it.
         */
        public void refreshInterestedWithResult() {
            if (interestedFragment != null) {
                interestedFragment.restartLoader();
            } else {
                pendingInterestedRefresh = true;
            }
            activity.setResult(RESULT_OK);
        }

        /**
         * Selects the id in an existing fragment and then refreshes it. When the fragment is
         * missing, only the pending refresh is recorded.
         */
        public void selectInterested(long itemId) {
            if (interestedFragment != null) {
                interestedFragment.selectId(itemId);
            }
            refreshInterestedWithResult();
        }

        public void refreshStudentsWithResult() {
            if (studentFragment != null) {
                studentFragment.restartLoader();
            } else {
                pendingStudentRefresh = true;
            }
            activity.setResult(RESULT_OK);
        }

        /**
         * Same as selectInterested but for the student fragment: select if present, then refresh
         * or mark the refresh pending.
         */
        public void selectStudent(long itemId) {
            if (studentFragment != null) {
                studentFragment.selectId(itemId);
            }
            refreshStudentsWithResult();
        }
    }
}
