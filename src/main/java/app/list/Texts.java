/*
 * Holds string resource ids for the database, backup and group screens. They are assigned once in
 * the static block when the class is first loaded, so callers read plain ints in place of R
 * fields.
 */
package app.list;

public abstract class Texts {
    /**
     * Each value is an R id, not the text itself, so it must be resolved through a Context or
     * Resources before it is shown.
     */
    public static final int databaseName;
    public static final int all;
    public static final int none;
    public static final int other;
    public static final int addNew;
    public static final int restoreDone;
    public static final int fileNotFound;
    public static final int backupSaved;
    public static final int backupFailed;
    public static final int disableAutoBackup;
    public static final int backupLocationMissing;
    public static final int databaseLocked;
    public static final int downgradeNotSupported;

    static {
        databaseName = R.string.database_name;
        // Captions of the special group rows: -2 all, 0 without group, -2 new group, -3 inactive.
        all = R.string.com_all;
        none = R.string.com_Group_Without;
        other = R.string.com_Group_new;
        addNew = R.string.inactive;
        restoreDone = R.string.com_BackupRestored_2;
        // fileNotFound, backupSaved and backupLocationMissing take the path as their argument.
        fileNotFound = R.string.com_FileNotFound_2;
        backupSaved = R.string.com_BackupSaved_2;
        backupFailed = R.string.com_BackupFailed;
        disableAutoBackup = R.string.com_PrefDBLocalBackupAutoDisabled;
        backupLocationMissing = R.string.com_folder_notDefined;
        databaseLocked = R.string.database_locked;
        downgradeNotSupported = R.string.database_downgrade;
    }
}
