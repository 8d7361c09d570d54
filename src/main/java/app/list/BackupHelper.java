package app.list;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells the Android Backup Manager that the data changed, so the backup agent runs at the next
 * backup pass.
 */
public class BackupHelper {
    private static BackupHelper instance;
    private final BackupManager backupManager;

    private BackupHelper(Context context) {
        backupManager = new BackupManager(context.getApplicationContext());
    }

    // The Backup Manager exists on every supported API level.
    public static boolean isAvailable() {
        return true;
    }

    public static synchronized BackupHelper getInstance(Context context) {
        if (instance == null)
            instance = new BackupHelper(context);
        return instance;
    }

    public void dataChanged() {
        backupManager.dataChanged();
    }
}
