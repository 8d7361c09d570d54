/*
 * Opens settings from the drawer and checks which activity each screen size gets:
 * MainPreferencesBase with five entries on a phone, MainPreferencesBaseHeader with five headers on
 * a tablet. On the phone each screen is reached by following the intent its key starts, and the
 * last-name-first setting is checked to change how a stored interested name loads. On the tablet a
 * header click, or a screen key in the intent, must put that screen's fragment in place.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;

import com.service.common.AppUtils;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.reports.preferences.ReportsPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings that the drawer opens: the General, Reports and Import screens, on a phone as a
 * list of screens, on a tablet as headers beside the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Launches the main screen, taps the drawer entry for settings and returns the intent it
     * started, from which callers build the settings activity.
     */
    private static Intent openSettings() throws Exception {
        MainActivity main = Screens.launch();
        Screens.tapDrawer(main, -10);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void onAPhoneEachScreenOpensAndANameOrderSetThereIsTheOneTheListsUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent settings = openSettings();
        assertEquals(MainPreferencesBase.class.getName(), settings.getComponent().getClassName());
        MainPreferencesBase list = Robolectric.buildActivity(MainPreferencesBase.class, settings).setup().get();
        // The app's three screens, then the local and the online backup.
        assertEquals(5, list.getPreferenceScreen().getPreferenceCount());
        assertTrue(list.getActionBar().isShowing());

        // Tapping a key starts an activity for that screen; each is built from the intent the list
        // started, in the order tapped.
        Screens.tap(list, "PREFS_IMPORT");
        MainPreferencesBase imports = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertNotNull(imports.findPreference("prefImportReport"));
        Screens.tap(list, "PREFS_REPORTS");
        MainPreferencesBase reports = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertNotNull(reports.findPreference("prefReportsSendEmail"));
        Screens.tap(list, "PREFS_GENERAL");
        MainPreferencesBase general = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(list).getNextStartedActivity()).setup().get();

        // Stores one interested name, first name first, and closes the database before the setting
        // is changed.
        ReportDatabase db = new ReportDatabase(app, false).withVersionUpgrade();
        long id = db.insertInterestedName("Ana Silva", 0);
        db.close();
        // Toggling last-name-first puts the surname first when the full name is loaded: Ana Silva
        // reads Silva Ana.
        Screens.tap(general, "prefConfLastNameFirst");
        assertEquals("Silva Ana", ReportUtils.loadInterestedFullName(id, app));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void onATabletTheScreensAreHeadersAndAHeaderShowsItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent settings = openSettings();
        assertEquals(MainPreferencesBaseHeader.class.getName(), settings.getComponent().getClassName());
        MainPreferencesBaseHeader headers = Robolectric.buildActivity(MainPreferencesBaseHeader.class, settings).setup().get();
        ListAdapter shown = headers.getListAdapter();
        // The app's three screens, then the local and the online backup.
        assertEquals(5, shown.getCount());
        // Header 1 is the Reports screen, checked through its title resource.
        assertEquals(app.getString(R.string.pref_category_reports), app.getString(((PreferenceActivity.Header) shown.getItem(1)).titleRes));
        // A click on header 1 shows its fragment; idling lets the fragment transaction run before
        // it is read.
        headers.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment screen = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
        assertTrue(screen instanceof ReportsPreferenceFragment);
        assertNotNull(screen.findPreference("prefReportsSendEmail"));

        // A screen asked for by its key, as the online backup prompt does, is shown at once.
        Intent online = AppUtils.buildPreferencesIntent(app, "PREFS_ONLINEBD");
        // With the screen key in the intent, the fragment is in place right after setup, with no
        // click or idle.
        headers = Robolectric.buildActivity(MainPreferencesBaseHeader.class, online).setup().get();
        screen = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
        assertNotNull(screen.findPreference("prefDBOnlineAccountDefault"));
    }
}
