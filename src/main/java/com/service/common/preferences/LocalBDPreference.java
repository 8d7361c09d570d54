package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import app.db.DbAdapter;
import app.list.BaseApplication;

import com.service.reports.R;

import java.io.File;

/**
 * The local database backup: the settings screen that backs up now or restores the backup (the
 * automatic backup is a plain switch), where the backup goes, and the restore of a backup file the
 * app was opened with.
 */
public class LocalBDPreference extends PreferenceBase {
    private static final int REQUEST_STORAGE = 4200;

    public LocalBDPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public LocalBDPreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        Preference backup = findPreference("prefDBBackup");
        backup.setSummary(GetBackupUri(mContext).getPath());
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DbAdapter.backupIfNeeded(mActivity, REQUEST_STORAGE, false, true);
                return true;
            }
        });
        findPreference("prefDBRestore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmRestore();
                return true;
            }
        });
    }

    private void confirmRestore() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.com_PrefDBRestoreTitle_2)
                .setMessage(mActivity.getString(R.string.com_BackupRestoring1_2) + "\n\n"
                        + mActivity.getString(R.string.com_BackupRestoring2_2))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DbAdapter.restoreFromFile(mActivity, null, GetBackupUri(mActivity).backupFile);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // Below Android 11 the backup waits for the storage permission.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            DbAdapter.backupIfNeeded(mActivity, REQUEST_STORAGE, false, true);
    }

    /**
     * The backup target: a file, or a content Uri (then fromMediaStore tells whether the Uri is a
     * MediaStore entry).
     */
    public static class BackupResult {
        public File backupFile;
        public Uri backupUri;
        public boolean fromMediaStore;

        // The location shown in messages.
        public String getPath() {
            if (backupFile != null)
                return backupFile.getAbsolutePath();
            return backupUri != null ? backupUri.toString() : "";
        }
    }

    /**
     * The backup file in the app's own backup folder on the shared storage (or in its private files
     * when there is none), named from the backup prefix and the database name, e.g.
     * bkr_returnvisits.db.
     */
    public static BackupResult GetBackupUri(Context context) {
        BaseApplication app = (BaseApplication) context.getApplicationContext();
        File folder = context.getExternalFilesDir("backup");
        if (folder == null)
            folder = new File(context.getFilesDir(), "backup");
        folder.mkdirs();
        BackupResult result = new BackupResult();
        result.backupFile = new File(folder, app.getBackupPrefix() + "_" + app.getDatabaseName() + ".db");
        return result;
    }

    /**
     * When the activity was opened with a file (VIEW, or SEND with a stream), that file is restored
     * and true is returned; the activity must be a DbAdapter.BackupListener. The intent's file is
     * dropped, so the restore runs once.
     */
    public static boolean RestoringFile(Activity activity, Intent intent) {
        if (intent == null || !(activity instanceof DbAdapter.BackupListener))
            return false;
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri)
                uri = (Uri) stream;
        }
        if (uri == null)
            return false;
        intent.setAction(Intent.ACTION_MAIN);
        intent.setData(null);
        intent.removeExtra(Intent.EXTRA_STREAM);
        DbAdapter.restoreFromUri(activity, (DbAdapter.BackupListener) activity, uri);
        return true;
    }
}
