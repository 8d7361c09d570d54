package app.online;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.db.DbAdapter;
import app.list.BaseApplication;

import drive.CloudDrive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Backup of the database file to the user's online drive: each backup is a new file named from the
 * backup prefix and the time, and only the newest ones are kept.
 */
public class OnlineBackup {
    private static final int KEPT_BACKUPS = 10;
    private final Context context;
    private final CloudDrive drive;

    public OnlineBackup(Context context) {
        this.context = context.getApplicationContext();
        this.drive = new CloudDrive(this.context);
    }

    /**
     * Runs on a worker thread. silent leaves failures in the log only.
     */
    public void backup(final boolean silent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!backupNow() && !silent)
                    Log.w("OnlineBackup", "backup failed");
            }
        }).start();
    }

    // Uploads the database file and removes the oldest backups beyond the kept count.
    public boolean backupNow() {
        try {
            File file = DbAdapter.databaseFile(context);
            if (!file.exists())
                return false;
            byte[] data = Files.readAllBytes(file.toPath());
            String prefix = ((BaseApplication) context).getBackupPrefix();
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            drive.upload(prefix + "_" + stamp + ".db", data);
            List<String> names = listBackups();
            for (int i = KEPT_BACKUPS; i < names.size(); i++)
                drive.delete(names.get(i));
            return true;
        } catch (IOException e) {
            Log.w("OnlineBackup", e);
            return false;
        }
    }

    // The backups on the drive, newest first.
    public List<String> listBackups() {
        return drive.list();
    }

    public ByteArrayOutputStream fetch(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(drive.download(name));
        return out;
    }

    /**
     * Replaces the database with the named backup; the listener hears of the result.
     */
    public boolean restore(Activity activity, DbAdapter.BackupListener listener, String name) {
        try {
            if (DbAdapter.restoreFromBytes(activity, listener, fetch(name)))
                return true;
        } catch (IOException e) {
            Log.w("OnlineBackup", e);
        }
        if (listener != null)
            listener.onFailure();
        return false;
    }
}
