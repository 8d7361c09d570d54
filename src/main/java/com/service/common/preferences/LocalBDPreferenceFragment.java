/*
 * Loads the local backup XML into this fragment and hands the LocalBDPreference that wires it to
 * the base class, which forwards results to it and closes it.
 */
package com.service.common.preferences;

import android.os.Bundle;

import com.service.reports.R;

/**
 * Hosts the local backup settings on large screens.
 */
public class LocalBDPreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_local_backup);
        setPreferenceBase(new LocalBDPreference(this));
    }
}
