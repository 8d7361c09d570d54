/*
 * Activity for editing goals on two pager pages, each a PioneerHoursFragment built with option 1
 * or 5, plus a month selector that lists twelve months of the service year from the launch extras.
 * Picking a month pushes the new date to the first page and updates the first time span and the
 * action bar subtitle. The OK menu item first validates, then saves every page that has been
 * created and finishes with RESULT_OK. Back and home finish with RESULT_CANCELED, and refresh
 * resets the visible page. A month-mode flag, set when a page reports option 1 goals, turns off
 * month selection on the first page's title and is kept across recreation in the saved state.
 */
package com.service.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import navigation.GroupSelector;
import base.TabPagerAdapter;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class GoalSaveActivity extends AppCompatActivity implements PioneerHoursFragment.GoalsChangedListener {
    /**
     * Becomes true once a page reports option 1 goals and is reset only by state restore; while
     * true, the first page's title does not offer month selection.
     */
    private boolean monthMode;
    private Bundle extras;

    /**
     * Raw list of GroupFilter month entries shared with goalHelper; it is filled once in onCreate
     * and cleared in onDestroy.
     */
    private List items;

    /**
     * Time spans for the two pages, built with options 1 and 5; firstSlot's month and year follow
     * the selector.
     */
    private ReportUtils.TimeSpan firstSlot;
    private ReportUtils.TimeSpan secondSlot;

    private ReportUtils.PublisherInfo reportParams;

    private ActionBar actionBar;
    private GroupSelector goalHelper;
    private GoalPagerAdapter pagerAdapter;

    /**
     * Fragments are built lazily. A field stays null until its page is created or restored through
     * onFragmentInstantiated.
     */
    public static class GoalPagerAdapter extends TabPagerAdapter {
        /**
         * The date given to every page that getItem builds; setGoal does not change it.
         */
        private CommonUtils.DateValue detail;

        private PioneerHoursFragment firstFragment = null;
        private PioneerHoursFragment secondFragment = null;

        private ReportUtils.PublisherInfo reportParams;

        /**
         * Every page gets the same report parameters and date; only the option key differs, 1 for
         * page 0 and 5 for page 1.
         */
        private Bundle buildArgs(int option) {
            Bundle args = new Bundle();
            this.reportParams.putIntoBundle(args);
            this.detail.saveToBundle(args);
            args.putInt(ReportUtils.DEFAULT_OPTION_KEY, option);

            return args;
        }

        private boolean areFragmentsReady() {
            // Skip hidden (non-created/non-shown) fragments.
            return (this.firstFragment == null || this.firstFragment.validateForm())
                    && (this.secondFragment == null || this.secondFragment.validateForm());
        }

        @Override
        public Fragment getItem(int page) {
            switch (page) {
                case 0:
                    this.firstFragment = new PioneerHoursFragment();
                    this.firstFragment.setArguments(buildArgs(1));
                    return this.firstFragment;
                case 1:
                    this.secondFragment = new PioneerHoursFragment();
                    this.secondFragment.setArguments(buildArgs(5));
                    return this.secondFragment;
                default:
                    return new Fragment();
            }
        }

        @Override
        public void onFragmentInstantiated(Fragment f, int position) {
            switch (position) {
                case 0:
                    this.firstFragment = (PioneerHoursFragment) f;
                    break;
                case 1:
                    this.secondFragment = (PioneerHoursFragment) f;
                    break;
            }
        }

        public void refreshCurrent() {
            PioneerHoursFragment f;
            switch (getCurrentPage()) {
                case 0:
                    f = this.firstFragment;
                    break;
                case 1:
                    f = this.secondFragment;
                    break;
                default:
                    return;
            }
            // A page that has not been created yet has nothing to reset.
            if (f != null)
                f.resetFormWithNotify();
        }

        /**
         * Validation runs on all created pages before any save, so a form error on either page
         * stops both saves. The &= does not short-circuit: page 1 is still saved when page 0's
         * save fails, and the result is false if either save failed.
         */
        public boolean canSave() {
            if (!areFragmentsReady())
                return false;

            boolean isOK = (this.firstFragment == null || this.firstFragment.saveHours());
            isOK &= (this.secondFragment == null || this.secondFragment.saveHours());

            return isOK;
        }

        public void setGoal(CommonUtils.DateValue detail) {
            // Only the first page follows the selected month; the second keeps its date.
            if (this.firstFragment != null)
                this.firstFragment.loadForDate(detail);
        }

        public GoalPagerAdapter(AppCompatActivity host, ViewPager viewPager, ReportUtils.PublisherInfo report
                , CommonUtils.DateValue detail) {
            super(host, viewPager);

            this.reportParams = report;
            this.detail = detail;
        }
    }

    private static String formatLabel(Context context, int month, String year) {
        return CommonUtils.getMonthLabel(context, month, year).toString();
    }

    /**
     * Builds 12 months from month 8 of the given year through month 7 of the next. The separator
     * flag is set only on the first month of the next year. Returns the index of detail.month: 8
     * gives 0, 0 gives 4, 7 gives 11. A range outside 0..11 leaves 0.
     */
    private static int populateItems(Context context, CommonUtils.DateValue detail, List items) {
        int ndx = 0;
        String year = String.valueOf(detail.getServiceYear());
        int position = 0;
        for (int i = 8; i < 12; i++) {
            items.add(new AppUtils.GroupFilter(i, formatLabel(context, i, year)));
            if (i == detail.month)
                position = ndx;
            ++ndx;
        }
        year = String.valueOf(detail.getServiceYear() + 1);
        boolean hasSeparation = true;
        for (int i = 0; i < 8; i++) {
            items.add(new AppUtils.GroupFilter(i, formatLabel(context, i, year), hasSeparation));
            if (i == detail.month)
                position = ndx;
            ++ndx;
            hasSeparation = false;
        }

        return position;
    }

    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void updateTitle(int currentPage) {
        boolean allowMonthSelect;
        String title;

        // Page 0 shows firstSlot's label and allows month selection unless monthMode is set; page
        // 1 shows secondSlot's label and never allows it.
        if (currentPage == 0) {
            title = this.firstSlot.getLabel(this);
            allowMonthSelect = (!this.monthMode);
        } else {
            title = this.secondSlot.getLabel(this);
            allowMonthSelect = false;
        }

        this.goalHelper.updateLabel(allowMonthSelect, title);
    }

    @Override
    public void onGoalsChanged(int option) {
        // Only option 1 turns month mode on; every call refreshes the selector.
        if (option == 1)
            this.monthMode = true;
        this.goalHelper.refresh(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.extras = getIntent().getExtras();
        this.reportParams = new ReportUtils.PublisherInfo(this.extras);
        // The theme must be set before super.onCreate so that the layout inflated next uses it.
        if (!this.reportParams.isFromMain())
            setTheme(R.style.Theme_YellowLight);
        super.onCreate(savedInstanceState);

        AppUtils.setupActivityTitle(this, R.layout.activity_report, R.string.pioneer_goals, true);
        View v = findViewById(R.id.btn_report);
        // The shared activity_report layout has a report button that this screen does not show.
        v.setVisibility(View.GONE);

        final CommonUtils.DateValue detail = new CommonUtils.DateValue(this.extras);
        this.firstSlot = new ReportUtils.TimeSpan(detail, 1);
        this.secondSlot = new ReportUtils.TimeSpan(detail, 5);

        // Option 5 opens on the second page; any other value, including a missing key read as 0,
        // opens the first.
        int option = this.extras.getInt(ReportUtils.DEFAULT_OPTION_KEY);
        int pageNum = 0;
        this.actionBar = this.getSupportActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(false);

        this.goalHelper = new GroupSelector(this, "goal");
        // pagerAdapter is assigned later in onCreate, so a non-initial change must not reach this
        // listener before then.
        this.goalHelper.setOnChangeListener(new GroupSelector.OnChangeListener() {
            @Override
            public void onGroupChanged(int itemId, long month, boolean initial) {
                // Only a month the user picks changes the goal; the preset selection does not.
                if (!initial) {
                    // The picked month is combined with the service year of the launch date to
                    // form the new date.
                    CommonUtils.DateValue date = ServiceDetailSave.buildReportDate(month, detail.getServiceYear());
                    pagerAdapter.setGoal(date);

                    firstSlot.month = date.month;
                    firstSlot.year = date.year;
                    actionBar.setSubtitle(firstSlot.getLabel(GoalSaveActivity.this));
                }
            }
        });

        this.items = new ArrayList();
        int position = populateItems(this, detail, this.items);

        this.goalHelper.setItems(getString(R.string.pioneer_goals), this.items);
        // Preselects the launch month at the index that populateItems returns.
        this.goalHelper.setSelectedPosition(position, true);
        if (option == 5)
            pageNum = 1;

        ViewPager vp = (ViewPager) findViewById(R.id.view_pager);
        this.pagerAdapter = new GoalPagerAdapter(this, vp, this.reportParams, detail);
        this.pagerAdapter.addTab(R.string.pioneer_hours, 0);
        this.pagerAdapter.addTab(R.string.goal_time, 1);
        this.pagerAdapter.setCurrentPage(pageNum);
        // The title follows the visible page.
        this.pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int oldPage, int newPage, boolean byUser, boolean scrolling) {
                updateTitle(newPage);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.service_detail, menu);
        // The title is set here as well as on tab changes, so the opening page has its label
        // before any swipe.
        updateTitle(this.pagerAdapter.getCurrentPage());
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the selector and empties the month list shared with it.
        if (this.goalHelper != null)
            this.goalHelper.clear();
        this.items.clear();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back cancels without saving, the same as home.
            case KeyEvent.KEYCODE_BACK:
                finishWithCancel();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at each item; only ids it leaves unclaimed are
        // checked here.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.menu_ok:
                // The pages save their own data inside canSave, and the result intent carries no
                // extras.
                if (this.pagerAdapter.canSave()) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else
                    ErrorLogger.showSaveError(this);
                return true;
            case R.id.menu_home:
                finishWithCancel();
                return true;
            case R.id.menu_refresh:
                this.pagerAdapter.refreshCurrent();
                return true;
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag saved under the same "Month" key in onSaveInstanceState.
        this.monthMode = savedInstanceState.getBoolean("Month");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("Month", this.monthMode);
    }
}
