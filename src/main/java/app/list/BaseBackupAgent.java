package app.list;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Android backup of the default preferences and the database file. Subclasses add their own
 * preference files.
 */
public abstract class BaseBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        super.onCreate();
        addHelper("prefDefault", new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
        // FileBackupHelper reads paths relative to getFilesDir(), so the database is reached
        // from there.
        String databaseName = ((BaseApplication) getApplicationContext()).getDatabaseName();
        addHelper("database", new FileBackupHelper(this, "../databases/" + databaseName));
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
    }
}
