/*
 * Checks NavigationDrawerFragment inside an activity built like the main screen: selecting by id
 * and by position, reporting taps and long taps to the host, hiding entries, and taking over the
 * home button. The Host records every item id passed to its callbacks, so the test can compare
 * what the drawer reported. setUp must run before any select call. It takes the list of items and
 * the id to select first, and it does not notify the host of that first selection.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.service.common.security.SecureActivity;
import com.service.reports.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import navigation.NavigationItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationDrawerFragmentTest {

    /**
     * The main screen's drawer layout, hosted the way MainActivity hosts it.
     */
    public static class Host extends SecureActivity implements NavigationDrawerFragment.Callbacks {
        /**
         * Ids from onDrawerItemSelected, in call order.
         */
        final List<Integer> selected = new ArrayList<>();
        /**
         * Ids from onDrawerItemLongClick, in call order.
         */
        final List<Integer> longClicked = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in place when the layout with the
            // toolbar is inflated.
            setTheme(R.style.ProjectTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.drawer_action_bar);
            // The drawer's home handling needs this toolbar to be the action bar.
            setSupportActionBar(findViewById(R.id.toolbar));
        }

        @Override
        public void onDrawerItemSelected(NavigationItems.Item item) {
            selected.add(item.getId());
        }

        @Override
        public boolean onDrawerItemLongClick(NavigationItems.Item item) {
            longClicked.add(item.getId());
            // True tells the list the long tap was handled.
            return true;
        }
    }

    @Test
    public void selectsByIdOrPositionAndReportsTapsToTheHost() {
        Host host = Robolectric.setupActivity(Host.class);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Hidden from the start, so it never gets a row.
        NavigationItems.Item update = new NavigationItems.Item(-9, "update", 0);
        update.setVisible(false);
        // Seven items, one hidden, give six rows: 0 and 1 are headers, 2 is id 5, 3 is id 7, 4 is
        // the blank item and 5 is settings (id -10).
        List<NavigationItems.Item> items = Arrays.asList(new NavigationItems.Item("new", true),
                new NavigationItems.Item("publishers"), new NavigationItems.Item(5, "Ann", 0),
                new NavigationItems.Item(7, "Bob", 0), new NavigationItems.Item(), update,
                new NavigationItems.Item(-10, "settings", 0));
        drawer.setUp(R.id.navigation_drawer, (DrawerLayout) host.findViewById(R.id.drawer_layout), items, 7);

        // Set up selects without telling the host; an unknown id changes nothing.
        assertEquals(7, drawer.getSelectedItemId());
        assertTrue(host.selected.isEmpty());
        // An unknown id returns false and keeps id 7 selected.
        assertFalse(drawer.selectById(99, true));
        assertEquals(7, drawer.getSelectedItem().getId());

        // Positions count the headers; a header can't be selected.
        drawer.selectByPosition(0, true);
        // Position 0 is a header and reports nothing; position 2 reports id 5.
        drawer.selectByPosition(2, true);
        assertEquals(Arrays.asList(5), host.selected);

        // The hidden entry is not in the list: its last row is settings.
        ListView list = (ListView) drawer.getView();
        assertEquals(6, list.getAdapter().getCount());
        // A tap on row 5 goes through the list's click handling to the host as id -10.
        list.performItemClick(null, 5, -10);
        // The long tap on row 3 is reported as id 7 and does not count as a selection.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 7);
        assertEquals(Arrays.asList(5, -10), host.selected);
        assertEquals(Arrays.asList(7), host.longClicked);

        // Two rows go, leaving four.
        drawer.hidePublisherItems();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void homeBelongsToTheDrawerUntilTheDrawerIsHidden() {
        Host host = Robolectric.setupActivity(Host.class);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        drawer.setUp(R.id.navigation_drawer, (DrawerLayout) host.findViewById(R.id.drawer_layout),
                new ArrayList<>(Arrays.asList(new NavigationItems.Item(1, "All"))), 1);

        // The hamburger must not reach the screen's own home handling, which finishes it.
        assertTrue(host.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(host.isFinishing());

        // With the drawer hidden, home is no longer consumed and returns false.
        drawer.setDrawerVisible(false);
        assertFalse(host.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
