/*
 * Shows import settings in a fragment: onCreate adds the preference XML first, then builds
 * ImportPreference over those preferences.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImportPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(2131951625);		
		setPreferenceBase(new ImportPreference(this));
	}
}
