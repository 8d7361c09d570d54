/*
 * Hosts the screen for adding or editing an interested person, with a detail tab and, only when
 * adding, a second tab for planning a return visit. Menu save and exit requests go to
 * InterestedPagerAdapter, which holds both fragments, validates them and saves the details before
 * the plan. The activity keeps the favorite flag and the refreshActionBar flag, restores them
 * after recreation, and returns refreshActionBar to the caller in the result intent. Activity
 * results and permission grants are routed by request code to the detail fragment through the
 * adapter. On creation it may also show a region-dependent data-protection notice.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import base.TabPagerAdapter;

import com.service.common.AppUtils;

import androidx.core.view.MenuItemCompat;

import consent.GdprChecker;

import util.ErrorLogger;
import util.StringUtils;

public class InterestedDetailSave extends AppCompatActivity implements AppUtils.GroupDialogListener {
    private InterestedPagerAdapter pagerAdapter;
    private MenuItem favoriteMenuItem;
    private ReportUtils.PublisherInfo publisherInfo;
    /**
     * Set once a group is created. It is written into every result intent under ActionBarRefresh
     * and kept across recreation.
     */
    public boolean refreshActionBar = false;
    /**
     * Toggled by the menu item with id 2. It comes from the launching extras on first creation and
     * from saved state afterwards, stored as an int in both.
     */
    public boolean favorite;

    /**
     * When the detail fragment reports no unsaved changes, closes at once with a cancelled result
     * and returns true. Otherwise it shows a confirmation dialog whose exit button closes the
     * screen, and returns false without closing.
     */
    private boolean confirmExit() {
        if (pagerAdapter.hasChanges()) {
            new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(AppUtils.getDefaultIcon(this)).setMessage(R.string.message_confirm_exit_changes)
                    .setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeWithResult();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
            return false;
        }
        else {
            closeWithResult();
            return true;
        }
    }

    private void closeWithResult() {
        setCancelledResult();
        finish();
    }

    /**
     * Shows the favorite item only on tab 0 and hides it on tab 1; any other index leaves its
     * visibility as it was. Nothing happens before onCreateOptionsMenu has created the item.
     */
    private void updateMenuVisibility(int currentFragmentIndex) {
        if (favoriteMenuItem == null) { // item does not exist
            return;
        }

        switch (currentFragmentIndex)
        {
            case 0:
                favoriteMenuItem.setVisible(true);
                break;
            case 1:
                favoriteMenuItem.setVisible(false);
                break;
        }
    }

    private void restoreFavorite(Bundle bundleSource)
    {
        favorite = AppUtils.intToBoolean(bundleSource.getInt("Favorite"));
    }

    /**
     * Every result, cancelled or not, carries the current refreshActionBar value under
     * ActionBarRefresh.
     */
    public Intent buildResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("ActionBarRefresh", refreshActionBar);

        return intent;
    }

    public void setCancelledResult() {
        setResult(RESULT_CANCELED, buildResultIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Favorite", AppUtils.booleanToInt(favorite));
        outState.putBoolean("ActionBarRefresh", refreshActionBar);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreFavorite(savedInstanceState);
            refreshActionBar = savedInstanceState.getBoolean("ActionBarRefresh", false);
        }
    }

    /**
     * Skipped entirely once GDPR_DontShowAgain is set. A stored ISTRUE shows the notice with only
     * an OK button, a stored ISFALSE shows nothing, and any other stored value runs region
     * detection. If detection gives neither ISTRUE nor ISFALSE, the notice gets an extra
     * disclosure paragraph, and its two buttons store ISTRUE or ISFALSE so later launches skip
     * detection.
     */
    private void showGdprConsent() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // only show if not disabled from alert dialog
        if (!settings.getBoolean("GDPR_DontShowAgain", false)) {
            int storedRegion = settings.getInt("GDPR_Europe", 0);
            GdprChecker.State isEurope = GdprChecker.State.ISTRUE;

            if (storedRegion != GdprChecker.State.ISTRUE.ordinal()) {
                // stored value unknown: detect the region
                if (storedRegion != GdprChecker.State.ISFALSE.ordinal()) {
                    GdprChecker gdpr = new GdprChecker();
                    isEurope = gdpr.checkRegion(this);
                } else {
                    isEurope = GdprChecker.State.ISFALSE;
                }
            }

            if (isEurope != GdprChecker.State.ISFALSE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(AppUtils.getDefaultIcon(this))
                        .setTitle(R.string.warning_dialog_title);
                final String strMessage = getString(R.string.message_gdpr_area);
                String strMessageGdpr;

                if (isEurope == GdprChecker.State.ISTRUE) {
                    strMessageGdpr = strMessage.concat(" ").concat(getString(R.string.message_gdpr));
                    builder.setPositiveButton(android.R.string.ok, null);
                }
                else {
                    strMessageGdpr = StringUtils.joinParagraphs(strMessage.concat(" ").concat(getString(R.string.message_gdpr)), getString(R.string.message_gdpr_disclosure));

                    builder.setPositiveButton(R.string.button_exit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InterestedDetailSave.this);

                                    settings.edit().putInt("GDPR_Europe", GdprChecker.State.ISTRUE.ordinal()).apply();
                                }
                            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InterestedDetailSave.this);

                                    settings.edit().putInt("GDPR_Europe", GdprChecker.State.ISFALSE.ordinal()).apply();
                                }
                            });
                }

                // The don't-ask-again view writes GDPR_DontShowAgain. setCancelable(false) means
                // the dialog can only be closed with one of its buttons.
                builder.setView(AppUtils.createDontAskAgainView(this, strMessageGdpr, settings, "GDPR_DontShowAgain")).setCancelable(false).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();

        publisherInfo = new ReportUtils.PublisherInfo(extras);
        // The dialog theme is set before super.onCreate and before the layout is inflated,
        // otherwise it would not apply to this window.
        if (!publisherInfo.isFromMain()) {
            setTheme(R.style.AppBaseThemeDialog);
        }

        // A record id in the extras means an existing person is being edited. Without one, the
        // plan tab is added and the subtitle reads as an add.
        boolean isNewInterested = !extras.containsKey("_id");

        super.onCreate(savedInstanceState);
        AppUtils.setupActivityTitle(this, R.layout.activity_return_visit_detail_browse, R.string.title_interested, isNewInterested);

        findViewById(R.id.publisher_list_panel).setVisibility(View.GONE);

        ViewPager viewPager = findViewById(R.id.pagerViewVisits);

        pagerAdapter = new InterestedPagerAdapter(this, viewPager, extras);
        // Tab indexes 0 and 1 must match the positions in getItem and the cases in
        // updateMenuVisibility.
        pagerAdapter.addTab(R.string.tab_title_detail, 0);
        if (isNewInterested) {
            pagerAdapter.addTab(R.string.tab_title_return_visit_plan, 1);
        }

        pagerAdapter.initTabs(0);
        // Keeps the favorite item's visibility in step with whichever tab becomes current, whether
        // the user or the pager changed it.
        pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int oldTabId, int newTabId, boolean byUser, boolean scrolling) {
                updateMenuVisibility(newTabId);
            }
        });

        // On recreation the favorite flag comes from onRestoreInstanceState instead, which runs
        // after onCreate.
        if (savedInstanceState == null) {
            restoreFavorite(extras);
        }

        ActionBar actionBar = getSupportActionBar();
        if (isNewInterested) {
            actionBar.setSubtitle(R.string.button_add);
        }
        else {
            actionBar.setSubtitle(getResources().getString(R.string.format_return_visit, ""));
        }

        showGdprConsent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.interested_simple_manage, menu);

        // Added in code with item id 2, which onOptionsItemSelected matches to toggle the
        // favorite. The item exists only from this point, so updateFavoriteIcon must not run
        // earlier.
        favoriteMenuItem = menu.add(0, 2, 0, R.string.button_favorite);
        MenuItemCompat.setShowAsAction(favoriteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        updateFavoriteIcon();
        updateMenuVisibility(pagerAdapter.getCurrentTab());

        return true;
    }

    private void updateFavoriteIcon() {
        favoriteMenuItem.setIcon(favorite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case 2131296389:
                confirmExit();
                return true;
            case R.id.item_save:
                // When validation fails, canSave switches to the first tab with invalid input and
                // nothing is saved.
                if (pagerAdapter.canSave()) {
                    pagerAdapter.performSave();
                }
                return true;
            case 2:
                // The toggle only flips the field and redraws the icon.
                favorite = !favorite;
                updateFavoriteIcon();
                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes through the same unsaved-changes check as the exit menu item. The
                // return value is true only when the activity closed straight away.
                return confirmExit();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 78 passes a picked contact and 627 a browse result to the detail fragment.
        // Nothing happens while that fragment is not set.
        switch (requestCode) {
            case 78:
                pagerAdapter.onContactPicked(resultCode, data);
                break;
            case 627:
                pagerAdapter.onBrowseResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing is routed unless checkPermissionResult accepts the grant results.
        if (!AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
            return;
        }

        // 780 reloads the detail fragment's data. 78 starts contact picking; it is the same code
        // used for the contact result in onActivityResult.
        switch(requestCode)
        {
            case 780:
                pagerAdapter.reloadDetails();
                break;
            case 78:
                pagerAdapter.onPickContactGranted();
                break;
        }
    }

    @Override
    public long onNewGroup(String groupName, View clickedPanelRow)
    {
        // Setting refreshActionBar and a cancelled result together means the caller learns of the
        // new group even if the user then leaves without saving. Returns the new group id, or -1
        // when the detail fragment is absent.
        refreshActionBar = true;
        setCancelledResult();

        return pagerAdapter.saveNewGroup(groupName);
    }

    /**
     * Keeps references to both tab fragments. They are set on creation, or by onFragmentInstantiated when
     * the pager reattaches existing fragments after recreation.
     */
    public static class InterestedPagerAdapter extends TabPagerAdapter {
        /**
         * Both stay null until getItem or onFragmentInstantiated sets them. planFragment stays
         * null when only the detail tab exists, and performSave and canSave use that to skip the
         * plan.
         */
        private InterestedDetailFragment interestedFragment = null;
        private ReturnVisitEditFragment planFragment = null;

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            switch (position) {
                case 0:
                    interestedFragment = new InterestedDetailFragment();
                    interestedFragment.setArguments(arguments);
                    result = interestedFragment;
                    break;
                case 1:
                    // The flag is written into arguments before that bundle is handed to
                    // the plan fragment.
                    arguments.putBoolean("InterestedNew", true);
                    planFragment = new ReturnVisitEditFragment();
                    planFragment.setArguments(arguments);
                    result = planFragment;
                    break;
                default:
                    result = new Fragment();
            }

            return result;
        }

        @Override
        public void onFragmentInstantiated(Fragment fragment, int position) {
            switch (position) {
                case 0:
                    interestedFragment = (InterestedDetailFragment)fragment;
                    break;
                case 1:
                    planFragment = (ReturnVisitEditFragment)fragment;
                    break;
            }
        }

        /**
         * This and the forwarding methods below do nothing while the detail fragment is not set.
         */
        public void reloadDetails() {
            if (interestedFragment != null) {
                interestedFragment.refreshData();
            }
        }

        public boolean hasChanges() {
            return interestedFragment.hasUnsavedChanges();
        }

        public void onPickContactGranted() {
            if (interestedFragment != null) {
                interestedFragment.pickContact();
            }
        }

        public void onContactPicked(int resultCode, Intent data) {
            if (interestedFragment != null) {
                interestedFragment.onContactResult(resultCode, data);
            }
        }

        public void onBrowseResult(int resultCode, Intent data) {
            if (interestedFragment != null) {
                interestedFragment.onPlaceResult(resultCode, data);
            }
        }

        /**
         * Details are saved first because the plan needs the resulting record id. finishWithResult
         * runs only after both saves. A failed detail save shows an error and skips the plan.
         */
        public void performSave() {
            if (interestedFragment.saveInterested()) {
                if (planFragment != null)
                {
                    planFragment.setInterestedAndSave(interestedFragment.recordId);
                }

                interestedFragment.finishWithResult();
            }
            else {
                ErrorLogger.showSaveError(activity);
            }
        }

        /**
         * Details are checked before the plan. When both are invalid, tab 0 is selected and the
         * plan is not validated at all.
         */
        public boolean canSave() {
            if (!interestedFragment.isValid()) {
                selectTab(0);
                return false;
            }
            else if (planFragment != null && !planFragment.validateInputs()) {
                selectTab(1);
                return false;
            }

            return true;
        }

        public long saveNewGroup(String groupName)
        {
            // -1 is returned when there is no detail fragment to create the group.
            return interestedFragment != null ? interestedFragment.createGroup(groupName) : -1L;
        }

        /**
         * Stores the launch extras through setFragmentArguments; getItem hands its arguments
         * bundle to each new fragment.
         */
        public InterestedPagerAdapter(AppCompatActivity activity, ViewPager viewPager, Bundle arguments) {
            super(activity, viewPager);
            setFragmentArguments(arguments);
        }
    }
}
