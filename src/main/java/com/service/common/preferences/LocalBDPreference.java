package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import app.db.DbAdapter;
import app.list.BaseApplication;

import java.io.File;

/**
 * Where the local database backup goes, and the restore of a backup file the app was opened with.
 */
public class LocalBDPreference {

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
