package com.service.common.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.list.BaseApplication;

import com.service.reports.R;

/**
 * Settings on phones. Started without an action it lists the screens the application offers and
 * the backup screens, each of which starts this activity again with its key as the action; with an
 * action it shows that screen. An action the application doesn't know closes it again.
 */
public class MainPreferencesBase extends PreferenceActivity {
    private PreferenceBase current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication app = (BaseApplication) getApplicationContext();
        String action = getIntent().getAction();
        if (action == null) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            setPreferenceScreen(screen);
            app.addMainPreferences(screen, this, MainPreferencesBase.class, null);
            app.addExtraPreferences(screen, this, MainPreferencesBase.class, null);
            screen.addPreference(PreferenceBase.getPreference(R.string.com_prefDBLocalCategory, "PREFS_LOCALBD", this, MainPreferencesBase.class, null));
            screen.addPreference(PreferenceBase.getPreference(R.string.com_prefDBOnlineCategory_2, "PREFS_ONLINEBD", this, MainPreferencesBase.class, null));
        } else if (action.equals("PREFS_LOCALBD")) {
            addPreferencesFromResource(R.xml.pref_local_backup);
            current = new LocalBDPreference(this);
        } else if (action.equals("PREFS_ONLINEBD")) {
            // Plain switches: the database and the drawer read them.
            addPreferencesFromResource(R.xml.pref_online_backup);
        } else {
            current = app.createPreference(this, action);
            if (current == null) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (current != null) {
            current.close();
            current = null;
        }
        super.onDestroy();
    }
}
