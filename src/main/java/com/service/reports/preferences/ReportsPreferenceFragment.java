package com.service.reports.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;

/**
 * Hosts the report settings.
 */
public class ReportsPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before ReportsPreference is built, because its constructor looks
        // up preferences by key.
        addPreferencesFromResource(R.xml.pref_reports);
        setPreferenceBase(new ReportsPreference(this));
    }
}
