/*
 * Shows one interested person and their return visits as pages of a ViewPager, and routes menu,
 * fab and list actions to whichever page is current. The nested adapter builds the page fragments
 * and keeps a reference to each, so the activity can forward refreshes and report actions to them.
 * The activity keeps the shown ids, name and favorite flag in fields, restores them from saved
 * state or launch extras, and rebuilds its result intent after every change so the caller sees the
 * latest values. Editors and other detail screens are started with request codes 0 to 4, and
 * onActivityResult reloads the affected pages for each code.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.ButtonContact;
import com.service.reports.ReportUtils.PublisherInfo;

import androidx.core.view.MenuItemCompat;
import base.TabPagerAdapter;
import app.list.BaseCursorListFragment;
import task.ReportTaskRunner;
import app.ui.ContactDetailFragment;
import app.ui.ReminderDetailFragment;
import util.ErrorLogger;
import util.StringUtils;

/**
 * Implements the list item listener so taps and long presses on return visit rows in the list page
 * reach onItemClicked and onItemContextMenu.
 */
public class InterestedDetailActivity extends SecureActivity implements BaseCursorListFragment.ItemEventListener {

    /**
     * The page fields are assigned in getItem and again in onFragmentInstantiated, so they point
     * at whichever instance the base adapter last reported for each position.
     */
    public static class InterestedPagerAdapter extends TabPagerAdapter {
        /**
         * Each field stays null until its page is built; the refresh and lookup methods below
         * check for null before using it.
         */
        private ContactDetailFragment interestedFragment = null;
        private ServiceReportFragment visitListFragment = null;
        private ReminderDetailFragment visitDetailFragment = null;

        /**
         * Public ids that the activity sets right after construction; getItem reads them only when
         * a page is built, so they must be set before that.
         */
        public long interestedId;
        public long returnVisitId;
        private PublisherInfo publisher;

        /**
         * The id is written after the publisher, which goes under its own key.
         */
        private Bundle buildReturnVisitArgs() {
            Bundle args = new Bundle();
            publisher.putIntoBundle(args);
            args.putLong("_id", returnVisitId);
            return args;
        }

        /**
         * Carries only the contact id; the publisher goes to the list page as a separate argument
         * of initFromBundle.
         */
        private Bundle buildInterestedArgs() {
            Bundle args = new Bundle();
            args.putLong("idInterested", interestedId);
            return args;
        }

        public InterestedPagerAdapter(androidx.appcompat.app.AppCompatActivity activity, ViewPager pager, PublisherInfo args, Bundle state) {
            super(activity, pager);

            // The activity passes its launch extras here, not its saved instance state, and the
            // publisher is stored after the base adapter has read them.
            restoreAdapterState(state);
            publisher = args;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    interestedFragment = new ContactDetailFragment();
                    // arguments is not declared in this class, so it comes from TabPagerAdapter.
                    interestedFragment.applyArguments(arguments);
                    return interestedFragment;

                case 1:
                    visitListFragment = new ServiceReportFragment();
                    visitListFragment.initFromBundle(
                            publisher, buildInterestedArgs());
                    return visitListFragment;

                case 2:
                    visitDetailFragment = new ReminderDetailFragment();
                    visitDetailFragment.applyArguments(buildReturnVisitArgs());
                    return visitDetailFragment;

                default:
                    // Any other position gets an empty Fragment, so getItem never returns null.
                    return new Fragment();
            }
        }

        @Override
        public void onFragmentInstantiated(Fragment fragment, int position) {
            switch (position) {
                case 0:
                    interestedFragment = (ContactDetailFragment) fragment;
                    break;

                case 1:
                    visitListFragment = (ServiceReportFragment) fragment;
                    break;

                case 2:
                    visitDetailFragment = (ReminderDetailFragment) fragment;
                    break;
            }
        }

        /**
         * Sends one callback to the current page, each of which treats it its own way: the contact
         * page shows actions, the list starts a report task and the detail page shows a dialog,
         * all labelled with name.
         */
        public void performAction(ReportTaskRunner.ReportCallback action, String name) {
            switch (currentPosition()) {
                case 0:
                    interestedFragment.showActions(action, name);
                    break;

                case 1:
                    visitListFragment.startReportTask(action, name);
                    break;

                case 2:
                    visitDetailFragment.showDetailsDialog(action, name);
                    break;
            }
        }

        /**
         * No-op when the contact page has not been built yet; the same holds for the two methods
         * below.
         */
        public void refreshInterested(long interestedId) {
            if (interestedFragment != null)
                interestedFragment.refreshById(interestedId);
        }

        public void refreshReturnVisit(long returnVisitId) {
            if (visitDetailFragment != null)
                visitDetailFragment.refreshById(returnVisitId);
        }

        public void reloadList() {
            if (visitListFragment != null)
                visitListFragment.restartLoader();
        }

        /**
         * Returns 0 when the list page does not exist; EditClickHandler then loads a return visit
         * by that id.
         */
        public long getReturnVisitIdFromView(View view) {
            if (visitListFragment == null)
                return 0;

            return visitListFragment.getItemIdForView(view);
        }
    }

    /**
     * Flags copied into the result extras when true, and kept across recreation through
     * onSaveInstanceState.
     */
    private boolean returnVisitRefresh = false;
    private boolean actionBarRefresh = false;

    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK through finishWithResult; it is saved under
     * "ResultOk" so recreation keeps it.
     */
    private int resultCode = RESULT_CANCELED;
    private InterestedPagerAdapter pagerAdapter;
    private PublisherInfo publisher;

    private String title;
    /**
     * From the launch extras; hides the service menu item on page 2 and is passed on to the return
     * visit editor.
     */
    private boolean recordService;
    private int student;

    /**
     * Service linked to the shown return visit, 0 when none; it decides whether delete is enabled
     * on page 2.
     */
    private long serviceId;

    /**
     * The return visit row chosen by the last tap, context menu or popup; the context item
     * handlers act on it.
     */
    private Bundle currentBundle;
    private MenuItem serviceMenuItem;
    private MenuItem interestedMenuItem;
    FloatingActionButton fab;
    private MenuItem editMenuItem = null;
    private MenuItem favoriteMenuItem;
    private MenuItem deleteMenuItem = null;
    private MenuItem sendMenuItem = null;
    private MenuItem shareMenuItem = null;

    private androidx.appcompat.app.ActionBar actionBar;

    private String fullName;
    private boolean favorite;
    private long interestedId;
    private long returnVisitId;
    /**
     * Opened on first use by getInterestedDb and closed in onDestroy.
     */
    private ReportDatabase interestedDb;

    /**
     * Position 0 opens InterestedDetailSave carrying only the Student and idGroup values of the
     * loaded contact, with request 1, whose result launches a detail screen for the returned
     * contact; positions 1 and 2 open the return visit editor for this contact with request 3.
     */
    private void openEditor() {
        switch(pagerAdapter.currentPosition()) {
            case 0:
                Bundle args = getEditBundle();
                Intent saveIntent = new Intent(this, InterestedDetailSave.class);
                publisher.putIntoIntent(saveIntent);
                saveIntent.putExtra(
                        "Student",
                        args.getInt("Student"));
                saveIntent.putExtra(
                        "idGroup",
                        args.getLong("idGroup"));

                startActivityForResult(saveIntent, 1);
                break;

            case 1:
            case 2:
                saveIntent = new Intent(this, ReturnVisitDetailSave.class);
                publisher.putIntoIntent(saveIntent);
                saveIntent.putExtra("idInterested", interestedId);
                saveIntent.putExtra("FullName", fullName);

                startActivityForResult(saveIntent, 3);
                break;
        }
    }

    /**
     * Uses its own database instance rather than the shared one, closes it in finally, and returns
     * false after logging any exception.
     */
    private boolean deleteRecord() {
        ReportDatabase db = new ReportDatabase(this, false);
        try {
            db.withVersionUpgrade();
            return db.deleteInterested(interestedId);

        }
        catch (Exception er) {
            ErrorLogger.logError(er, this);
        }
        finally {
            db.close();
        }

        return false;
    }

    /**
     * Deletes the return visit whose "_id" is in the bundle through the shared database; an
     * exception is logged and gives false.
     */
    private boolean deleteByBundle(final Bundle args) {
        try {
            return getInterestedDb().deleteReturnVisit(args.getLong("_id"));
        }
        catch (Exception er) {
            ErrorLogger.logError(er, this);
        }

        return false;
    }

    /**
     * On a confirmed, successful delete the result is marked OK before finishing, so the caller
     * learns the contact is gone.
     */
    private void confirmDelete() {
        AppUtils.showMessageDialog(this,
                fullName,
                StringUtils.buildMessage(this, 2131755160, 2131755428, 2131755429, 2131755205),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteRecord()) {
                            finishWithResult();
                            finish();
                        }
                    }
                });
    }

    /**
     * Position 1 has no case, so delete does nothing there; updateMenuState also hides the delete
     * item on that page.
     */
    private void onDeleteClick() {
        switch(pagerAdapter.currentPosition()) {
            case 0:
                confirmDelete();
                break;

            case 2:
                final Bundle args = getReturnVisitBundle();
                confirmDeleteBundle(args);
                break;
        }
    }

    /**
     * After a successful delete the activity finishes only if the deleted visit is the one it
     * shows. Example: with returnVisitId 7, deleting id 9 reloads the list, while deleting id 7
     * closes the screen.
     */
    private void confirmDeleteBundle(final Bundle args) {
        AppUtils.showConfirmDeleteDialog(this,
                ReportUtils.formatInterestedLabel(args, this, false),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteByBundle(args)) {
                            finishWithResult();
                            if (args.getLong("_id") == returnVisitId)
                                finish();
                            else
                                pagerAdapter.reloadList();
                        }
                    }
                });
    }

    /**
     * On page 0 the loaded bundle is passed as extras with request 0, and a null bundle opens
     * nothing. Page 2 edits the shown return visit.
     */
    private void onEditClick() {
        // Position 1 has no case; on that page the edit item is hidden, so the fab calls
        // openEditor instead.
        switch(pagerAdapter.currentPosition()) {
            case 0:
                Bundle args = getEditBundle();
                if (args != null) {
                    Intent intent = new Intent(this, InterestedDetailSave.class);
                    publisher.putIntoIntent(intent);
                    intent.putExtras(args);

                    startActivityForResult(intent, 0);
                }
                break;

            case 2:
                args = getReturnVisitBundle();
                editReturnVisit(args);
                break;
        }
    }

    /**
     * Request code 2, handled in onActivityResult by the branch shared with codes 3 and 4.
     */
    private void editReturnVisit(Bundle args) {
        ReportUtils.startReturnVisitDetail(
                publisher, this, fullName, args, 2, recordService);
    }

    private void performAction(ReportTaskRunner.ReportCallback action) {
        pagerAdapter.performAction(action, fullName);
    }

    /**
     * The caller has already flipped favorite; the new value is written as an int, and the result
     * is set only when the write reports success.
     */
    private void toggleFavorite() {
        if (getInterestedDb().setFavorite(interestedId, AppUtils.booleanToInt(favorite))) {
            finishWithResult();
        }
    }

    /**
     * Reads "_id", "FullName" and "Favorite" (1 means true); launch extras, saved state and result
     * extras all use these keys. A null bundle leaves the fields as they are but still refreshes
     * the icon.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            interestedId = savedInstanceState.getLong("_id");
            fullName = savedInstanceState.getString("FullName");
            favorite = savedInstanceState.getInt("Favorite") == 1;
        }

        updateFavoriteIcon();
    }

    /**
     * No null check, so callers must pass a bundle; missing keys give 0.
     */
    private void restoreIds(Bundle savedInstanceState) {
        returnVisitId = savedInstanceState.getLong("idReturnVisit");
        serviceId = savedInstanceState.getLong("idService");
    }

    /**
     * The first item (11) edits the return visit and its title is cut to 22 characters. The second
     * is 12, delete, when the visit has no service, or 14, open the service, when it has one;
     * onContextItemSelected handles all three ids.
     */
    private void buildContextMenu(Menu menu) {
        String returnVisit = getString(2131755439);

        menu.add(Menu.NONE, 11, Menu.NONE,
                StringUtils.truncate(getString(2131755270, returnVisit), 22));

        int secondItemId;
        String secondItemTitle;
        if (currentBundle.getLong("idService") == 0) {
            secondItemId = 12;
            secondItemTitle = getString(2131755268, returnVisit);
        }
        else {
            secondItemId = 14;
            secondItemTitle = getString(2131755273, getString(2131755509));
        }

        menu.add(Menu.NONE, secondItemId, Menu.NONE, secondItemTitle);
    }

    /**
     * onEditClick treats a null result as nothing to edit.
     */
    private Bundle getEditBundle() {
        return ReportUtils.loadInterestedBundle(interestedId, this);
    }

    private Bundle getReturnVisitBundle() {
        return ReportUtils.loadReturnVisitById(returnVisitId, this);
    }

    /**
     * Opens its own database for the lookup and closes it in finally; there is no catch, so
     * exceptions reach the caller.
     */
    public static Bitmap loadContactPhoto(long interestedId, Activity context) {
        ReportDatabase db = new ReportDatabase(context, true );
        try
        {
            db.withVersionUpgrade();
            return loadContactPhotoWith(interestedId, db, context);
        }
        finally {
            db.close();
        }
    }

    public static Bitmap loadContactPhotoWith(long interestedId, ReportDatabase db, Activity context) {
        // Without READ_CONTACTS the database is not queried and null is returned.
        if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS )) {
            Uri uri = db.getInterestedThumbnail(interestedId);

            return ButtonContact.loadThumbnail(context, uri);
        }

        return null;
    }

    /**
     * Created once with the publisher and version-upgraded before first use, then reused until
     * onDestroy.
     */
    private ReportDatabase getInterestedDb() {
        if (interestedDb == null) {
            interestedDb = new ReportDatabase(this, false, publisher);
            interestedDb.withVersionUpgrade();
        }
        return interestedDb;
    }

    /**
     * Shows an error when no service is found. A service owned by another publisher id gets a
     * PublisherInfo for that id, built from the current one; otherwise the current publisher is
     * reused. Request code 4 goes to the shared refresh branch.
     */
    private void openService(long serviceId) {
        final Bundle service = ReportUtils.loadServiceBundle(serviceId, this);
        if (service == null)
            ErrorLogger.showError(this, 2131755098);
        else {
            PublisherInfo args = service.getLong("idPublisher") != publisher.getId()
                    ? new PublisherInfo(this, service.getLong("idPublisher"), publisher)
                    : publisher;

            ReportUtils.startServiceDetailFromBundle(args, this, service, 4);
        }
    }

    private void updateFavoriteIcon() {
        // Null until onCreateOptionsMenu runs, which calls this method again.
        if (favoriteMenuItem != null) {
            favoriteMenuItem.setIcon(favorite ? 2131230936 : 2131230934);
        }
    }

    /**
     * Does nothing before onCreateOptionsMenu sets editMenuItem, and that method calls it once the
     * items exist. Page 0 uses the contact title with favorite shown, page 1 switches to send
     * mode, and page 2 enables delete only without a linked service. Example: serviceId 5 with
     * recordService false disables delete and shows the service item.
     */
    private void updateMenuState(int index) {
        if (editMenuItem != null) {
            switch (index) {
                case 0:
                    applyActionMenu(title, false);
                    serviceMenuItem.setVisible(false);
                    interestedMenuItem.setVisible(false);
                    favoriteMenuItem.setVisible(true);
                    break;

                case 1:
                    setActionTitle(2131755439, true);
                    sendMenuItem.setVisible(true);
                    serviceMenuItem.setVisible(false);
                    interestedMenuItem.setVisible(false);
                    favoriteMenuItem.setVisible(false);
                    break;

                case 2:
                    setActionTitle(2131755439, false);
                    favoriteMenuItem.setVisible(false);
                    interestedMenuItem.setVisible(true);
                    if (serviceId == 0) {
                        deleteMenuItem.setEnabled(true);
                        serviceMenuItem.setVisible(false);
                    }
                    else {
                        deleteMenuItem.setEnabled(false);
                        serviceMenuItem.setVisible(!recordService);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a fresh result from the current fields on each call; the refresh flags and
     * idReturnVisit are added only when set, and the code is whatever resultCode holds at that
     * moment.
     */
    private void setResultData() {
        Intent data = new Intent();
        data.putExtra("_id", interestedId);
        data.putExtra("FullName", fullName);
        data.putExtra("Favorite", AppUtils.booleanToInt(favorite));

        if (returnVisitRefresh)
            data.putExtra("ReturnVisitRefresh", returnVisitRefresh);

        if (actionBarRefresh)
            data.putExtra("ActionBarRefresh", actionBarRefresh);

        if (returnVisitId != 0)
            data.putExtra("idReturnVisit", returnVisitId);

        setResult(resultCode, data);
    }

    /**
     * Does not finish; callers that close the screen call finish() themselves.
     */
    private void finishWithResult() {
        resultCode = RESULT_OK;
        setResultData();
    }

    private void setActionTitle(int id, boolean showSend) {
        String target = getString(id);
        applyActionMenu(target, showSend);
    }

    /**
     * showSend switches between send mode, with only send visible, and edit mode, with edit,
     * delete and share visible; target goes into the edit and delete titles and the fab icon
     * follows the mode.
     */
    private void applyActionMenu(String target, boolean showSend) {
        editMenuItem.setTitle(getResources().getString(2131755266, target));
        deleteMenuItem.setTitle(getResources().getString(2131755268, target));
        deleteMenuItem.setVisible(!showSend);
        editMenuItem.setVisible(!showSend);
        sendMenuItem.setVisible(showSend);
        shareMenuItem.setVisible(!showSend);
        fab.setIcon(showSend ? 2131230866 : 2131230863);
    }

    //region Event handlers
    @Override
    public void onItemClicked(Cursor cursor, View view, int position, boolean isChecked) {
        // The tapped row becomes currentBundle and opens the return visit editor with request 2.
        currentBundle = AppUtils.cursorToBundle(cursor);
        editReturnVisit(currentBundle);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // A null bundle from the menu info adds neither a header nor items.
        currentBundle = ReportUtils.loadReturnVisitFromMenu(menuInfo, this);
        if (currentBundle != null) {
            menu.setHeaderTitle(ReportUtils.formatInterestedLabel(currentBundle, this, false));

            buildContextMenu(menu);
        }
    }

    public void HeaderClickHandler(View view) {
    }

    /**
     * Finds the return visit for the row holding the view and shows the same items as the context
     * menu in a popup; its clicks go through onContextItemSelected, so both menus behave alike.
     * Nothing is shown when the load yields null.
     */
    public void EditClickHandler(View view) {
        long idReturnVisit = pagerAdapter.getReturnVisitIdFromView(view);
        currentBundle = ReportUtils.loadReturnVisitById(idReturnVisit, this);
        if (currentBundle != null) {
            PopupMenu popup = new PopupMenu(this, view);
            Menu menu = popup.getMenu();
            buildContextMenu(menu);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return InterestedDetailActivity.this.onContextItemSelected(item);
                }
            });

            popup.show();
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ActionBarRefresh flag is taken from any returned extras whatever the result code,
        // stays set once seen, and is put into the result at once.
        super.onActivityResult(requestCode, resultCode, data);

        Bundle args = null;
        if (data != null) {
            args = data.getExtras();
            if (args != null) {
                boolean refreshActionBar = args.getBoolean("ActionBarRefresh", false);
                if (refreshActionBar) {
                    actionBarRefresh = true;

                    setResultData();
                }
            }
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 0 is an edit of this contact: the returned extras replace the fields,
                // the subtitle and contact page are refreshed and the result is marked OK.
                case 0:
                    restoreState(args);
                    updateFavoriteIcon();
                    actionBar.setSubtitle(fullName);
                    pagerAdapter.refreshInterested(interestedId);

                    finishWithResult();
                    break;

                // Request 1 opens a detail screen for the contact in the returned extras, passing
                // the student value from this activity's launch extras, and then closes this
                // screen.
                case 1:
                    restoreState(args);

                    ReportUtils.startInterestedDetailWith(
                            publisher,
                            this,
                            interestedId,
                            fullName,
                            student,
                            AppUtils.booleanToInt(favorite),
                            0);

                    finishWithResult();
                    finish();
                    break;

                // When this screen shows a return visit, it switches to the id in the returned
                // extras and drops the service link, then falls through to the refresh shared with
                // codes 2 and 4.
                case 3:
                    if (returnVisitId != 0) {
                        returnVisitId = args.getLong("_id");
                        serviceId = 0;
                    }

                case 2:
                case 4:
                    // Refreshes the detail page and the list, then reloads the contact from the
                    // database because a visit change can alter its name or favorite flag.
                    returnVisitRefresh = true;
                    pagerAdapter.refreshReturnVisit(returnVisitId);
                    pagerAdapter.reloadList();
                    restoreState(ReportUtils.loadInterestedBundle(interestedId, this));
                    actionBar.setSubtitle(fullName);

                    finishWithResult();
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids come from buildContextMenu and act on currentBundle; id 14 here opens the row's
        // service, not the serviceId of the shown visit.
        switch (item.getItemId()) {
            case 12:
                confirmDeleteBundle(currentBundle);
                return true;

            case 11:
                editReturnVisit(currentBundle);
                return true;

            case 14:
                openService(currentBundle.getLong("idService"));
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Publisher, recordService and student are read from the launch extras before
        // super.onCreate.
        Bundle args = getIntent().getExtras();
        publisher = new PublisherInfo(args);
        recordService = args.getBoolean("RecordService", false);
        student = args.getInt("Student");

        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the launch extras; both use the same keys, so
        // restoreState and restoreIds can read either.
        if (savedInstanceState != null) {
            returnVisitRefresh = savedInstanceState.getBoolean("ReturnVisitRefresh");
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            resultCode = savedInstanceState.getInt("ResultOk");

            restoreState(savedInstanceState);
            restoreIds(savedInstanceState);
        }
        else {
            restoreState(args);
            restoreIds(args);
        }

        if (returnVisitId != 0) {
            // Android applies setTheme only to views created after the call, so it comes before
            // setupActivityTitle and the findViewById calls.
            setTheme(2131820972);
        }

        AppUtils.setupActivityTitle(this, 2131492909, 2131755423, true);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Student 0 in the launch extras selects the first title string; any other value selects
        // the second.
        title = args.getInt("Student") == 0 ? getString(2131755423) : getString(2131755448);
        actionBar.setTitle(title);
        actionBar.setSubtitle(fullName);

        // Setup the fab
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit item is visible on pages 0 and 2, where the fab edits the shown record;
                // on page 1 it calls openEditor and adds a return visit with request 3.
                if (editMenuItem.isVisible()) {
                    onEditClick();
                } else {
                    openEditor();
                }
            }
        });

        ViewPager viewPager = findViewById(R.id.container);

        pagerAdapter = new InterestedPagerAdapter(this, viewPager, publisher, args);
        // The ids are set after construction and before any page is built, since getItem reads
        // them lazily.
        pagerAdapter.returnVisitId = returnVisitId;
        pagerAdapter.interestedId = interestedId;

        // Either page 2 or page 0 is added first, then page 1, so the pager holds two of the three
        // pages the adapter can build.
        if (returnVisitId != 0)
            pagerAdapter.addTab(2131755439, 2);
        else
            pagerAdapter.addTab(2131755075, 0);

        pagerAdapter.addTab(2131755444, 1);
        pagerAdapter.selectTab(0);

        // Sets a result right away, so the caller gets current data even if nothing changes.
        setResultData();

        // Registered after selectTab(0), so the first menu state comes from the updateMenuState
        // call in onCreateOptionsMenu.
        pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int oldTabId, int newTabId, boolean byUser, boolean scrolling) {
                updateMenuState(newTabId);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Four items come from the menu resource; three are added here: 15 opens a detail screen
        // for the contact, 14 opens the linked service, and 2 toggles favorite.
        getMenuInflater().inflate(2131558403, menu);

        editMenuItem = menu.findItem(R.id.edit_menu_item);
        deleteMenuItem = menu.findItem(R.id.delete_menu_item);
        sendMenuItem = menu.findItem(R.id.send_menu_item);
        shareMenuItem = menu.findItem(R.id.share_menu_item);

        interestedMenuItem = menu.add(Menu.NONE, 15, Menu.NONE, 2131755423);
        interestedMenuItem.setIcon(2131230908);
        MenuItemCompat.setShowAsAction(interestedMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Its order is one past the delete item's, so it sits directly after delete.
        serviceMenuItem = menu.add(Menu.NONE, 14, deleteMenuItem.getOrder() + 1, getString(2131755273, getString(2131755509)));
        MenuItemCompat.setShowAsAction(serviceMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);

        favoriteMenuItem = menu.add(Menu.NONE, 2, Menu.NONE, 2131755223);
        MenuItemCompat.setShowAsAction(favoriteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        updateFavoriteIcon();
        updateMenuState(pagerAdapter.currentPosition());
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the database opened by getInterestedDb and clears the field so it is not reused.
        if (interestedDb != null) {
            interestedDb.close();
            interestedDb = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance; only items it does not consume reach the switch.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch(item.getItemId()) {
            case R.id.delete_menu_item:
                onDeleteClick();
                break;

            case R.id.edit_menu_item:
                openEditor();
                break;

            case 15:
                ReportUtils.startInterestedDetailWith(
                        publisher,
                        this,
                        interestedId,
                        fullName,
                        student,
                        AppUtils.booleanToInt(favorite),
                        0);
                break;

            case 2:
                // The flag and icon change before the database write in toggleFavorite.
                favorite = !favorite;
                updateFavoriteIcon();
                toggleFavorite();
                break;

            case R.id.send_menu_item:
                // The send, share and share-text items pass Export, Send and Share to the current
                // page through the adapter.
                performAction(ReportTaskRunner.ReportCallback.Export);
                break;

            case R.id.share_menu_item:
                performAction(ReportTaskRunner.ReportCallback.Send);
                break;

            case 14:
                // Uses the service linked to the shown return visit, unlike context id 14, which
                // uses the selected row.
                openService(serviceId);
                break;

            case R.id.share_text_menu_item:
                performAction(ReportTaskRunner.ReportCallback.Share);
                break;

            case android.R.id.home:
                // Finishes with the result last set by setResultData.
                finish();
                return true;

            default:
                // Unknown ids return false, so other handlers may still process them.
                return false;
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys match what onCreate, restoreState and restoreIds read back.
        savedInstanceState.putInt("ResultOk", resultCode);
        savedInstanceState.putBoolean("ReturnVisitRefresh", returnVisitRefresh);
        savedInstanceState.putBoolean("ActionBarRefresh", actionBarRefresh);
        savedInstanceState.putLong("_id", interestedId);
        savedInstanceState.putString("FullName", fullName);
        savedInstanceState.putInt("Favorite", AppUtils.booleanToInt(favorite));
        savedInstanceState.putLong("idReturnVisit", returnVisitId);
        savedInstanceState.putLong("idService", serviceId);
    }
}
