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

    // A tap on the drawer's entry with this id, once its loader has filled the drawer.
    static void tapDrawer(MainActivity main, long id) throws InterruptedException {
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == id) {
                    list.performItemClick(null, i, id);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no drawer entry " + id);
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
