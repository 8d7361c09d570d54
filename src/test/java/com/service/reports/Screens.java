package com.service.reports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.service.common.preferences.MainPreferencesBase;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The taps a person makes to get somewhere in the app: the launcher, the drawer, the settings.
 */
final class Screens {

    private Screens() {
    }

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    // The ids of the drawer's entries, once its loader has filled it (settings is always last).
    static List<Long> drawerIds(MainActivity main) throws InterruptedException {
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        List<Long> ids = new ArrayList<>();
        for (int wait = 0; wait < 500 && !ids.contains(-10L); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            ids.clear();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    // A tap on the drawer's entry with this id.
    static void tapDrawer(MainActivity main, long id) throws InterruptedException {
        int position = drawerIds(main).indexOf(id);
        if (position < 0)
            throw new AssertionError("no drawer entry " + id);
        ((ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, position, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A tap on the setting with this key in the screen's list.
    static void tap(PreferenceActivity screen, String key) {
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.getPreferenceScreen().onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    // The settings list that the drawer opens on a phone.
    static MainPreferencesBase openSettings(MainActivity main) throws InterruptedException {
        tapDrawer(main, -10);
        return Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    // The settings screen with this key, opened from the settings list.
    static MainPreferencesBase openSettings(MainActivity main, String key) throws InterruptedException {
        MainPreferencesBase list = openSettings(main);
        tap(list, key);
        return Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }
}
