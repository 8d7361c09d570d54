package com.service.common.preferences;

import android.os.Bundle;

import com.service.reports.R;

/**
 * Hosts the online backup switches on large screens.
 */
public class OnlineBDPreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_online_backup);
    }
}
