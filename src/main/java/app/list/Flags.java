/*
 * Holds the resource ids of two boolean preference defaults, assigned once in the static block.
 */
package app.list;

public abstract class Flags {
    public static final int defaultLastNameFirst;
    public static final int defaultLocalBackupAuto;

    static {
        // Defaults of the preferences prefConfLastNameFirst and prefDBLocalBackupAuto.
        defaultLastNameFirst = R.bool.default_last_name_first;
        defaultLocalBackupAuto = R.bool.default_local_backup_auto;
    }
}
