package com.service.common.preferences;

import android.app.Fragment;
import android.content.Context;
import android.preference.PreferenceActivity;

import app.list.BaseApplication;

import com.service.reports.R;

import java.util.List;

/**
 * Settings on large screens: the application's screens and the backup screens as headers beside
 * the screen shown. AppUtils opens a given screen at once through the ":android:show_fragment"
 * extra.
 */
public class MainPreferencesBaseHeader extends PreferenceActivity {
    private PreferenceFragmentBase shownFragment;

    /**
     * The backup screens' or else the application's; null for a key that neither knows.
     */
    public static String getPreferenceFragmentName(String action, Context context) {
        if (action.equals("PREFS_LOCALBD"))
            return LocalBDPreferenceFragment.class.getName();
        if (action.equals("PREFS_ONLINEBD"))
            return OnlineBDPreferenceFragment.class.getName();
        return ((BaseApplication) context.getApplicationContext()).getPreferenceFragmentName(action);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        BaseApplication app = (BaseApplication) getApplicationContext();
        app.addMainHeaders(target);
        app.addExtraHeaders(target, this);
        target.add(header(LocalBDPreferenceFragment.class, R.string.com_prefDBLocalCategory));
        target.add(header(OnlineBDPreferenceFragment.class, R.string.com_prefDBOnlineCategory_2));
    }

    private static Header header(Class<?> fragment, int titleRes) {
        Header header = new Header();
        header.fragment = fragment.getName();
        header.titleRes = titleRes;
        return header;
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
