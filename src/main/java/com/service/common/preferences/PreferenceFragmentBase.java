package com.service.common.preferences;

import android.content.Intent;
import android.preference.PreferenceFragment;

/**
 * Hosts one settings screen on large screens. The subclass loads its XML and then hands over the
 * PreferenceBase that wires it; results and permission answers go on to that object, and it is
 * closed with the fragment.
 */
public class PreferenceFragmentBase extends PreferenceFragment {
    private PreferenceBase preferenceBase;

    public void setPreferenceBase(PreferenceBase preferenceBase) {
        this.preferenceBase = preferenceBase;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (preferenceBase != null) {
            preferenceBase.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (preferenceBase != null) {
            preferenceBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        if (preferenceBase != null) {
            preferenceBase.close();
            preferenceBase = null;
        }
        super.onDestroy();
    }
}
