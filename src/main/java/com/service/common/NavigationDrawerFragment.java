/*
 * Builds a navigation drawer's list in code and ties it to the host's DrawerLayout and action bar.
 * The host must call setUp after the fragment is attached to an AppCompatActivity. setUp stores
 * the item list, and ItemAdapter reads that same list, showing only the items that are visible at
 * that moment. Taps, setUp and the select methods all go through select, which stores
 * selectedItem, re-marks its row and can report it through Callbacks. Positions in the ListView
 * count visible rows only, while selectByPosition counts every entry given to setUp.
 */
package com.service.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import navigation.NavigationItems;

import java.util.ArrayList;
import java.util.List;

/**
 * The list in a screen's navigation drawer: headers, separators and items with an id. A tap
 * selects an item and reports it to the host activity, which implements Callbacks; a long press
 * is reported as well. Items are found by id (the host keeps ids, not positions) or by their
 * position in the list given to setUp.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * The host activity implements this; onDrawerItemLongClick is asked only for selectable items,
     * and its result decides whether the long press is consumed.
     */
    public interface Callbacks {
        void onDrawerItemSelected(NavigationItems.Item item);

        boolean onDrawerItemLongClick(NavigationItems.Item item);
    }

    /**
     * Null when the host does not implement Callbacks or after onDetach; every use checks for
     * null, so selection still works without reports.
     */
    private Callbacks callbacks;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView listView;
    /**
     * The adapter reads the items field directly, so replacing the list in setUp changes what it
     * shows after the next notifyDataSetChanged.
     */
    private final ItemAdapter adapter = new ItemAdapter();
    /**
     * Starts empty, so lookups and the adapter find nothing before setUp rather than failing.
     */
    private List<NavigationItems.Item> items = new ArrayList<>();
    private NavigationItems.Item selectedItem;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts visible rows only, because the adapter lists nothing else.
                NavigationItems.Item item = adapter.getItem(position);
                select(item, true);
                // Called after the report, so the host handles the selection while the drawer is
                // still closing.
                closeDrawerIfOpen();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                NavigationItems.Item item = adapter.getItem(position);
                // Headers and separators return false, as does a missing host, so the press is not
                // consumed and the list's default handling applies.
                return item.isSelectable() && callbacks != null && callbacks.onDrawerItemLongClick(item);
            }
        });
        return listView;
    }

    /**
     * Fills the drawer and selects the item with selectedId without reporting it. Calling it again
     * replaces the items and keeps the toggle.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, List<NavigationItems.Item> items, long selectedId) {
        this.items = items;
        // The toggle is built once per DrawerLayout; rebuilding it on every setUp would add
        // another drawer listener to the same layout each time.
        if (this.drawerLayout != drawerLayout || drawerToggle == null) {
            this.drawerLayout = drawerLayout;
            // Throws if the fragment is not attached or the host is not an AppCompatActivity.
            AppCompatActivity activity = (AppCompatActivity) requireActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout,
                    R.string.com_navigation_drawer_open, R.string.com_navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // Posted so syncState runs after setUp returns, and the indicator then matches the
            // drawer's open or closed state.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });
        }
        // Cleared because selectById leaves the selection alone on a miss; an unknown selectedId
        // therefore ends setUp with nothing selected instead of an item from the old list.
        selectedItem = null;
        // Needed even when selectById finds nothing, since only a match reaches refreshDrawer.
        adapter.notifyDataSetChanged();
        selectById(selectedId, false);
    }

    public NavigationItems.Item getSelectedItem() {
        return selectedItem;
    }

    /**
     * -1 while nothing is selected.
     */
    public long getSelectedItemId() {
        return selectedItem != null ? selectedItem.getId() : -1;
    }

    /**
     * False when no selectable item has this id; the selection is then left as it is.
     */
    public boolean selectById(long id, boolean notify) {
        // The first match wins when ids repeat. Hidden items can be selected too; they then get no
        // checked row.
        for (NavigationItems.Item item : items) {
            if (item.isSelectable() && item.getId() == id) {
                select(item, notify);
                return true;
            }
        }
        return false;
    }

    /**
     * The position counts every entry given to setUp, headers and separators included. A
     * position that holds no selectable item changes nothing.
     */
    public void selectByPosition(int position, boolean notify) {
        // With entries [header, A, separator, B], position 3 selects B, even if a hidden entry
        // above B gives it a different row in the list.
        if (position >= 0 && position < items.size() && items.get(position).isSelectable()) {
            select(items.get(position), notify);
        }
    }

    private void select(NavigationItems.Item item, boolean notify) {
        if (!item.isSelectable()) {
            return;
        }
        selectedItem = item;
        // The row is checked before the host is told, so the host already sees the new selection
        // marked.
        refreshDrawer();
        if (notify && callbacks != null) {
            callbacks.onDrawerItemSelected(item);
        }
    }

    public boolean isOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public boolean closeDrawerIfOpen() {
        if (isOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    /**
     * A hidden drawer is locked shut and the home button shows "up" instead of the drawer icon.
     */
    public void setDrawerVisible(boolean visible) {
        if (drawerLayout == null) {
            return;
        }
        if (!visible) {
            closeDrawerIfOpen();
        }
        // LOCK_MODE_LOCKED_CLOSED also stops a swipe from opening the drawer.
        drawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // setUp sets the toggle whenever it sets drawerLayout, so the null check above covers this
        // call.
        drawerToggle.setDrawerIndicatorEnabled(visible);
    }

    public void reloadItems() {
        refreshDrawer();
    }

    public void refreshDrawer() {
        adapter.notifyDataSetChanged();
        if (listView != null) {
            // Rows move when visibility changes, so the old check is cleared and the selected
            // item's current row is looked up again.
            listView.clearChoices();
            // -1 when nothing is selected or the selected item is hidden, and then no row is
            // checked.
            int position = adapter.positionOf(selectedItem);
            if (position >= 0) {
                listView.setItemChecked(position, true);
            }
        }
    }

    /**
     * Publisher entries are the items with an id of 0 or more.
     */
    public void showPublisherItems() {
        setPublisherItemsVisible(true);
    }

    public void hidePublisherItems() {
        setPublisherItemsVisible(false);
    }

    private void setPublisherItemsVisible(boolean visible) {
        for (NavigationItems.Item item : items) {
            // Entries with a negative id, headers and separators keep their visibility.
            if (item.isSelectable() && item.getId() >= 0) {
                item.setVisible(visible);
            }
        }
        refreshDrawer();
    }

    /**
     * Consumes the home button while the drawer icon is shown; SecureActivity asks this first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // False before setUp, when there is no toggle to consume the button.
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Shows the visible entries only. Headers and separators can't be tapped.
     */
    private class ItemAdapter extends BaseAdapter {
        /**
         * Rebuilt on every call, so a visibility change shows on the next notify without any copy
         * to keep in step.
         */
        private List<NavigationItems.Item> visibleItems() {
            List<NavigationItems.Item> visible = new ArrayList<>();
            for (NavigationItems.Item item : items) {
                if (item.isVisible()) {
                    visible.add(item);
                }
            }
            return visible;
        }

        int positionOf(NavigationItems.Item item) {
            return item == null ? -1 : visibleItems().indexOf(item);
        }

        @Override
        public int getCount() {
            return visibleItems().size();
        }

        @Override
        public NavigationItems.Item getItem(int position) {
            return visibleItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled row by row, so headers and
            // separators cannot be tapped.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isSelectable();
        }

        @Override
        public int getViewTypeCount() {
            // Separators use a plain View and every other entry uses a TextView; keeping them as
            // separate types means the TextView cast below only ever gets a recycled TextView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getKind() == NavigationItems.Item.SEPARATOR ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NavigationItems.Item item = getItem(position);
            Context context = parent.getContext();
            if (item.getKind() == NavigationItems.Item.SEPARATOR) {
                // Layout params and colour are set again each time because a recycled view may
                // come from an earlier separator row.
                View line = convertView != null ? convertView : new View(context);
                line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)));
                line.setBackgroundColor(Color.LTGRAY);
                return line;
            }
            TextView text = convertView != null ? (TextView) convertView : new TextView(context);
            text.setText(item.getTitle());
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setCompoundDrawablePadding(dp(context, 24));
            int padding = dp(context, 16);
            // Selectable rows are at least 48dp high with no vertical padding; headers are at
            // least 36dp with 8dp of padding on top.
            if (item.isSelectable()) {
                text.setMinHeight(dp(context, 48));
                text.setPadding(padding, 0, padding, 0);
                text.setTypeface(Typeface.DEFAULT);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                text.setTextColor(Color.BLACK);
                Drawable icon = item.getIcon(context);
                if (icon != null) {
                    icon.setBounds(0, 0, dp(context, 24), dp(context, 24));
                }
                text.setCompoundDrawablesRelative(icon, null, null, null);
                StateListDrawable background = new StateListDrawable();
                // setItemChecked in CHOICE_MODE_SINGLE activates the checked row, which shows this
                // tint. The empty state set must come last, because StateListDrawable uses the
                // first state set that matches and the empty set matches every state.
                background.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(0x22000000));
                background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                text.setBackground(background);
            } else {
                text.setMinHeight(dp(context, 36));
                text.setPadding(padding, dp(context, 8), padding, 0);
                text.setTypeface(Typeface.DEFAULT_BOLD);
                // A TOP_HEADER entry gets 18sp text; other headers get 14sp.
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getKind() == NavigationItems.Item.TOP_HEADER ? 18 : 14);
                text.setTextColor(Color.DKGRAY);
                // Clears the icon and tint a recycled selectable row may still carry.
                text.setCompoundDrawablesRelative(null, null, null, null);
                text.setBackground(null);
            }
            return text;
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with the screen density and rounds the result; for example, 16dp
        // at a density of 2.0 gives 32px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}
