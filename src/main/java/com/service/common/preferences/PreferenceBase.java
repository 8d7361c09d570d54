package com.service.common.preferences;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Wires one preference screen, hosted either by a PreferenceActivity (phones) or by a
 * PreferenceFragment (tablets). The host hands on its activity results and permission results
 * and calls close() when it goes away. Every saved setting also tells the backup manager.
 */
public abstract class PreferenceBase {
    public Activity mActivity;
    protected Context mContext;
    protected PreferenceFragment fPreference;
    private PreferenceActivity preferenceActivity;

    /**
     * The activity may be null for a helper that only saves settings.
     */
    public PreferenceBase(PreferenceActivity activity) {
        preferenceActivity = activity;
        mActivity = activity;
        mContext = activity;
    }

    public PreferenceBase(PreferenceFragment fragment) {
        fPreference = fragment;
        mActivity = fragment.getActivity();
        mContext = mActivity;
    }

    public Preference findPreference(CharSequence key) {
        return fPreference != null ? fPreference.findPreference(key) : preferenceActivity.findPreference(key);
    }

    protected PreferenceScreen getPreferenceScreen() {
        return fPreference != null ? fPreference.getPreferenceScreen() : preferenceActivity.getPreferenceScreen();
    }

    /**
     * Accepts every change and tells the backup manager about it.
     */
    public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                backupManagerDataChanged();
                return true;
            }
        };
    }

    public void backupManagerDataChanged() {
        new BackupManager(mContext).dataChanged();
    }

    /**
     * The result comes back through the host to onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (fPreference != null) {
            fPreference.startActivityForResult(intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    public void saveSettings(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(key, value).apply();
        backupManagerDataChanged();
    }

    public void saveSettings(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).apply();
        backupManagerDataChanged();
    }

    /**
     * Saves a chosen folder that the app will write to: a content URI (kept readable and writable
     * across restarts) under uriKey, or a file path (the "FileName" extra) under folderKey.
     */
    public void saveSettingsFolderWrite(Intent data, String uriKey, String folderKey) {
        saveLocation(data, uriKey, folderKey,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Saves a chosen file the same way, readable only. A null intent clears both settings. True
     * when a location was saved.
     */
    public boolean saveSettingsFile(Intent data, String uriKey, String fileKey) {
        return saveLocation(data, uriKey, fileKey, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private boolean saveLocation(Intent data, String uriKey, String pathKey, int access) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.remove(uriKey).remove(pathKey);
        boolean saved = false;
        if (data != null) {
            Uri uri = data.getData();
            String path = data.getStringExtra("FileName");
            if (uri != null) {
                try {
                    mContext.getContentResolver().takePersistableUriPermission(uri, access);
                } catch (SecurityException e) {
                    // A provider that grants no lasting access still works until the next restart.
                }
                editor.putString(uriKey, uri.toString());
                saved = true;
            } else if (path != null) {
                editor.putString(pathKey, path);
                saved = true;
            }
        }
        editor.apply();
        backupManagerDataChanged();
        return saved;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void close() {
        dispose();
    }

    /**
     * Drops the references to the host, which is going away.
     */
    protected void dispose() {
        mActivity = null;
        mContext = null;
        fPreference = null;
        preferenceActivity = null;
    }

    /**
     * An entry of the main settings list that opens one screen: the intent starts activityClass
     * with the key as its action.
     */
    public static Preference getPreference(int titleRes, String key, Activity activity, Class<?> activityClass,
                                           Preference.OnPreferenceClickListener listener) {
        Preference preference = new Preference(activity);
        preference.setTitle(titleRes);
        preference.setKey(key);
        preference.setIntent(new Intent(activity, activityClass).setAction(key));
        preference.setOnPreferenceClickListener(listener);
        return preference;
    }
}
