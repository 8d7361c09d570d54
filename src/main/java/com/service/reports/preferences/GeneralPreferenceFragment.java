/*
 * Shows general settings in a fragment: onCreate adds the preference XML first, then builds
 * GeneralPreference, whose constructor looks those preferences up at once.
 */
package com.service.reports.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragmentBase {	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(2131951624);		
		setPreferenceBase(new GeneralPreference(this));
	}
		
}
