package com.service.common.preferences;

import android.app.Fragment;
import android.content.Context;
import android.preference.PreferenceActivity;

import app.list.BaseApplication;

import java.util.List;

/**
 * Settings on large screens: the application's screens as headers beside the screen shown.
 * AppUtils opens a given screen at once through the ":android:show_fragment" extra.
 */
public class MainPreferencesBaseHeader extends PreferenceActivity {
    private PreferenceFragmentBase shownFragment;

    /**
     * Null for a key the application doesn't know.
     */
    public static String getPreferenceFragmentName(String action, Context context) {
        return ((BaseApplication) context.getApplicationContext()).getPreferenceFragmentName(action);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        BaseApplication app = (BaseApplication) getApplicationContext();
        app.addMainHeaders(target);
        app.addExtraHeaders(target, this);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        try {
            return PreferenceFragmentBase.class.isAssignableFrom(Class.forName(fragmentName));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PreferenceFragmentBase) {
            shownFragment = (PreferenceFragmentBase) fragment;
        }
    }

    /**
     * Permissions are asked on the activity, so the answer goes on to the screen shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (shownFragment != null) {
            shownFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
