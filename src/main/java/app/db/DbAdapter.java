/*
 * Wraps the app's SQLite database: an adapter opens the file through the inner OpenHelper, which
 * creates the credential tables and hands creation and upgrade steps to the subclass callbacks.
 * Query, insert, update and delete helpers share the db field, and the instance write helpers call
 * scheduleBackup so that automatic local or online backups follow changes, or run at close when no
 * Handler exists. Builders for date filters, accent-folding searches, joins, ordering and column
 * lists emit ? placeholders that must line up with argument arrays from their matching methods.
 * Static methods copy the database file to a backup file or URI, or restore it after the
 * application closes its database.
 */
package app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;

import task.ReportTaskRunner;
import app.list.BackupHelper;
import app.list.BaseApplication;
import app.list.Flags;
import app.list.Texts;
import app.online.OnlineBackup;
import util.ErrorLogger;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses implement the abstract hooks and the AppUtils.DatabaseCallback methods; OpenHelper
 * calls onDatabaseCreate, onDatabaseUpgrade and onDatabaseOpen on the owning instance while the
 * file is created or upgraded.
 */
public abstract class DbAdapter implements AppUtils.DatabaseCallback {

    protected final Context context;
    /**
     * Set by openDatabase and cleared by close. While it is null or closed, query, rawQuery and
     * the helpers built on them return null instead of throwing, but insert, update, delete and
     * queryOn use it directly.
     */
    protected SQLiteDatabase db;
    /**
     * Fixed at construction: a read-only adapter reads no backup preferences and opens with
     * getReadableDatabase, without switching on foreign keys.
     */
    private boolean readOnly;
    private OpenHelper dbHelper;
    private boolean autoLocalBackup = false;
    private boolean autoOnlineBackup = false;
    private BackupHelper backupManager = null;
    /**
     * Set instead of posting when there is no Handler; close and releaseHelper run backupTask once
     * and clear the flag. It can only become true while hasAutoBackup() holds, so backupTask
     * exists whenever it is set.
     */
    private boolean backupPending = false;
    private OnlineBackup onlineAccount;
    /**
     * Stays null when ErrorLogger.hasLooper() is false, because a Handler built with no arguments
     * binds to the current thread's Looper.
     */
    private Handler handler = null;
    /**
     * Created only when an automatic backup is enabled; runs the local copy in silent mode and
     * then the online backup, each only if its own flag is set.
     */
    private Runnable backupTask;

    public DbAdapter(Context context, boolean readOnly) {
        this.dbHelper = null;
        this.context = context;
        this.readOnly = readOnly;
        // Read-only adapters never write, so every backup field keeps its default and
        // scheduleBackup has nothing to do for them.
        if (!readOnly) {
            if (BackupHelper.isAvailable())
                this.backupManager = BackupHelper.getInstance(context);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The local setting defaults to a boolean resource; online auto backup needs both a
            // default online account and its own auto flag, and only then is the OnlineBackup
            // created.
            autoLocalBackup = sp.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(Flags.defaultLocalBackupAuto));
            autoOnlineBackup = sp.getBoolean("prefDBOnlineAccountDefault", false) && sp.getBoolean("prefDBOnlineBackupAuto", false);
            if (autoOnlineBackup)
                onlineAccount = new OnlineBackup(context);
            if (hasAutoBackup()) {
                // The Handler is bound to the constructing thread, so later writes post the
                // delayed backup to that thread's queue.
                if (ErrorLogger.hasLooper()) {
                    handler = new Handler();
                }
                backupTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.w("Backup!", "Backup auto");
                        if (autoLocalBackup)
                            backupNow(context, true, false);
                        if (autoOnlineBackup)
                            onlineAccount.backup(true);
                    }
                };
            }
        }
    }

    /**
     * Returns an SQL expression, not a value. IfNull turns a missing part into an empty string,
     * since || with NULL yields NULL in SQLite, and Trim removes the separating space when one
     * side is empty; with last-name-first off and p.LastName NULL, the expression for alias p
     * yields just p.FirstName.
     */
    protected static String fullNameOrder(Context context, String tableAlias) {
        String firstName = tableAlias.concat(".").concat("FirstName");
        String lastName = tableAlias.concat(".").concat("LastName");
        if (isLastNameFirst(context))
            return "Trim(IfNull(" + lastName + ",'') || ' ' || " + "IfNull(" + firstName + ",''))";
        else
            return "Trim(IfNull(" + firstName + ",'') || ' ' || " + "IfNull(" + lastName + ",''))";
    }

    /**
     * The middle and trailing parts are wrapped as IfNull(' ' || col, '') so each brings its own
     * leading space only when present; with MiddleName NULL the result reads "First Last" without
     * a double space.
     */
    protected static String fullNameWithMiddle(Context context, String tableAlias) {
        String firstName = tableAlias.concat(".").concat("FirstName");
        String middleName = tableAlias.concat(".").concat("MiddleName");
        String lastName = tableAlias.concat(".").concat("LastName");
        if (isLastNameFirst(context))
            return "Trim(IfNull(" + lastName + ",'') " + "||  IfNull(' ' || " + middleName + ", '') " + "||  IfNull(' ' || " + firstName + ", ''))";
        else
            return "Trim(IfNull(" + firstName + ",'') " + "||  IfNull(' ' || " + middleName + ", '') " + "||  IfNull(' ' || " + lastName + ", ''))";
    }

    /**
     * Six values in the order year, year, month, year, month, day, which is the placeholder order
     * of dateCompare; 5 March 2024 gives 2024, 2024, 3, 2024, 3, 5.
     */
    protected static String[] startDateArgs(CommonUtils.DateValue date) {
        return new String[] { String.valueOf(date.year), String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day) };
    }

    // Turns the search term into a GLOB pattern that matches accented variants of each letter.
    private String foldAccents(String term) {
        // A null term folds to an empty string. Each letter becomes a bracket class of its
        // accented forms (the escaped \\[ in the replacement yields a literal [), then single
        // quotes are doubled because the pattern is pasted inside a quoted SQL literal, and * and
        // ? are bracketed so GLOB matches them literally. "Eva" becomes [eéèëêě]v[aáàäâãă].
        if (term == null)
            return "";
        return term.trim().toLowerCase().replaceAll("[aáàäâãă]", "\\[aáàäâãă\\]").replaceAll("[eéèëêě]", "\\[eéèëêě\\]").replaceAll("[iíìïî]", "\\[iíìïî\\]").replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]").replaceAll("[uúùüûů]", "\\[uúùüûů\\]").replaceAll("[sšș]", "\\[sšș\\]").replaceAll("[zž]", "\\[zž\\]").replaceAll("[cč]", "\\[cč\\]").replaceAll("[yý]", "\\[yý\\]").replaceAll("[rř]", "\\[rř\\]").replaceAll("[nň]", "\\[nň\\]").replaceAll("[dď]", "\\[dď\\]").replaceAll("[tťț]", "\\[tťț\\]").replace("'", "''").replace("*", "[*]").replace("?", "[?]");
    }

    /**
     * Asks for at most one row and closes the cursor before returning; null when the database is
     * not open, no row matches, or the value is NULL.
     */
    protected static String queryFirstString(SQLiteDatabase db, String table, String col, String where, String[] args, String order) {
        Cursor cursor = queryIfOpen(db, false, table, new String[] { col }, where, args, null, null, order, "1");
        if (cursor != null)
            try {
                if (cursor.moveToFirst())
                    return cursor.getString(0);
            } finally {
                cursor.close();
            }
        return null;
    }

    /**
     * The value is bound as the single ? argument while the column name is pasted into the SQL.
     */
    private Cursor queryByColumn(String table, String[] columns, String columnName, String value, String orderBy, String limit) {
        return queryTable(table, columns, columnName + "=?", new String[] { value }, orderBy, limit);
    }

    /**
     * Year, month and day, the three arguments of dateEquals and filter type 0.
     */
    protected static String[] dateArgs(CommonUtils.DateValue date) {
        return new String[] { String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day) };
    }

    /**
     * Trims the name; a null name is stored as NULL.
     */
    private ContentValues nameValues(String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name != null ? name.trim() : name);
        return values;
    }

    /**
     * Year, year, month: the three arguments monthCompare expects, used with
     * dateGreaterOrEqualWithSuffix for filter types 10 and 11.
     */
    protected static String[] endDateArgs(CommonUtils.DateValue date) {
        return new String[] { String.valueOf(date.year), String.valueOf(date.year), String.valueOf(date.month) };
    }

    private boolean hasAutoBackup() {
        return autoLocalBackup || autoOnlineBackup;
    }

    /**
     * The application closes its shared database before a restore writes over the file.
     */
    private static void releaseDatabase(Activity context) {
        ((BaseApplication) context.getApplicationContext()).closeDatabase();
    }

    /**
     * Shows the restore-done toast and lets the application react to the restored file with the
     * caller's listener.
     */
    private static void notifyBackupDone(Activity context, BackupListener listener) {
        ErrorLogger.toast(context, Texts.restoreDone);
        ((BaseApplication) context.getApplicationContext()).onDatabaseRestored(context, listener);
    }

    public static boolean isLocked(Context context) {
        return ((BaseApplication) context.getApplicationContext()).isDatabaseLocked(context);
    }

    /**
     * Arguments for buildRangeClause in its placeholder order, chosen by the same year test: 3 for
     * a range inside one year, otherwise 6. November 2023 to February 2024 gives 2023, 11, 2023,
     * 2024, 2, 2024; January to March 2024 gives 2024, 1, 3.
     */
    private String[] buildRangeClauseArgs(CommonUtils.DateValue minDate, CommonUtils.DateValue maxDate) {
        if (minDate.year == maxDate.year) {
            return new String[] { AppUtils.integerToString(minDate.year), AppUtils.integerToString(minDate.month), AppUtils.integerToString(maxDate.month) };
        } else {
            return new String[] { AppUtils.integerToString(minDate.year), AppUtils.integerToString(minDate.month), AppUtils.integerToString(minDate.year), AppUtils.integerToString(maxDate.year), AppUtils.integerToString(maxDate.month), AppUtils.integerToString(maxDate.year) };
        }
    }

    /**
     * Twelve arguments for dateRangeBetween: six for the lower bound from date, then six for the
     * upper bound from the moved copy.
     */
    private String[] buildRangeArgs(CommonUtils.DateValue date) {
        CommonUtils.DateValue end = date.copy();
        // the range covers the start day and the six days after it
        end.addDays(6);
        return mergeArgs(startDateArgs(date), startDateArgs(end));
    }

    /**
     * Returns false for a null URI or when opening or copying throws; the stream is closed in
     * every case once restoreFromStream returns.
     */
    public static boolean restoreFromUri(Activity context, BackupListener listener, Uri uri) {
        if (uri != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                return restoreFromStream(context, listener, in);
            } catch (Exception e) {
                ErrorLogger.reportError(e, context);
            } finally {
                ReportTaskRunner.closeQuietly(in);
            }
        }
        return false;
    }

    /**
     * OpenHelper and databaseFile both use this name, so backups and restores act on the file the
     * helper opens; a fixed fallback name is used when the string resource is empty.
     */
    private static String dbFileName(Context context) {
        String fileName = context.getString(Texts.databaseName);
        return StringUtils.isEmpty(fileName) ? "datas" : fileName;
    }

    /**
     * Closes the database first, then writes the buffered bytes over the database file; success
     * shows the toast and notifies the application, and any exception is reported and gives false.
     */
    public static boolean restoreFromBytes(Activity context, BackupListener listener, ByteArrayOutputStream out) {
        try {
            releaseDatabase(context);
            if (ReportTaskRunner.copyBytes(out, databaseFile(context), context, true)) {
                notifyBackupDone(context, listener);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.reportError(e, context);
        }
        return false;
    }

    /**
     * A missing source only shows a file-not-found message with its path and returns false,
     * without closing the database; only an existing file triggers the close and copy.
     */
    public static boolean restoreFromFile(Activity context, BackupListener listener, File source) {
        try {
            if (source.exists()) {
                releaseDatabase(context);
                if (ReportTaskRunner.copyFile(source, databaseFile(context), context, true)) {
                    notifyBackupDone(context, listener);
                    return true;
                }
            } else {
                ErrorLogger.showMessage(context, StringUtils.format(context.getString(Texts.fileNotFound), source.getAbsolutePath()));
            }
        } catch (Exception e) {
            ErrorLogger.reportError(e, context);
        }
        return false;
    }

    private DbAdapter openDatabase(int version) {
        this.dbHelper = new OpenHelper(this, dbFileName(context), version);
        try {
            if (readOnly)
                db = this.dbHelper.getReadableDatabase();
            else {
                db = this.dbHelper.getWritableDatabase();
                db.execSQL("PRAGMA foreign_keys = ON");
            }
        } catch (DowngradeException e) {
            ErrorLogger.toast(context, Texts.downgradeNotSupported);
            AppUtils.openAppStorePage(context);
            if (context instanceof Activity)
                ((Activity) context).finish();
        } catch (SQLiteException e) {
            ErrorLogger.logError(e, context);
        }
        return this;
    }

    /**
     * Same sequence as the byte and file variants: close the database, copy the stream over the
     * file, then report the restore; the caller owns and closes the stream.
     */
    private static boolean restoreFromStream(Activity activity, BackupListener listener, InputStream in) {
        try {
            releaseDatabase(activity);
            if (ReportTaskRunner.copyStream(in, databaseFile(activity), activity, true)) {
                notifyBackupDone(activity, listener);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.reportError(e, activity);
        }
        return false;
    }

    /**
     * Returns null rather than throwing when db is null or already closed, so every caller must
     * handle a null cursor.
     */
    public static Cursor queryIfOpen(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (db != null && db.isOpen())
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        return null;
    }

    /**
     * Updates the row whose _id equals id; like updateWhere, it schedules no backup.
     */
    protected static boolean updateById(SQLiteDatabase db, String table, ContentValues values, long id) {
        return updateByColumn(db, table, values, "_id", id);
    }

    /**
     * The value is bound as its decimal string while the column name is pasted.
     */
    protected static boolean updateByColumn(SQLiteDatabase db, String table, ContentValues values, String column, long value) {
        return updateWhere(db, table, values, column + "=?", AppUtils.longToString(value));
    }

    /**
     * Static and without scheduleBackup, so it suits a database passed in during upgrades; true
     * when at least one row changed.
     */
    protected static boolean updateWhere(SQLiteDatabase db, String table, ContentValues values, String where, String... args) {
        return db.update(table, values, where, args) > 0;
    }

    /**
     * A backup to a URI (no backupFile) needs no storage permission; a file target proceeds only
     * when requestStoragePermissionIfNeeded returns true, otherwise false is returned without
     * copying.
     */
    public static boolean backupIfNeeded(Activity activity, int permissionRequestCode, boolean silent, boolean showSuccess) {
        LocalBDPreference.BackupResult backupResult = LocalBDPreference.GetBackupUri(activity);
        if (backupResult.backupFile == null || AppUtils.requestStoragePermissionIfNeeded(activity, permissionRequestCode))
            return performBackup(activity, silent, showSuccess, backupResult);
        else
            return false;
    }

    /**
     * Copies to the location currently configured in preferences; backupTask calls it with silent
     * true and showSuccess false.
     */
    private static boolean backupNow(Context context, boolean silent, boolean showSuccess) {
        return performBackup(context, silent, showSuccess, LocalBDPreference.GetBackupUri(context));
    }

    /**
     * Returns true only when the copy succeeded. A locked database skips the copy and alerts
     * unless silent. A file target uses copyFile; otherwise the URI is used, and a missing URI
     * shows the configured path in an error. Exceptions during the copy are logged and give false.
     */
    public static boolean performBackup(Context context, boolean silent, boolean showSuccess, LocalBDPreference.BackupResult backupResult) {
        try {
            if (!isLocked(context)) {
                try {
                    File file = databaseFile(context);
                    File backupFile = backupResult.backupFile;
                    if (backupFile != null) {
                        if (!ReportTaskRunner.copyFile(file, backupFile, context, !silent)) {
                            // an automatic backup that fails offers to switch the automatic backup off
                            if (silent && !AppUtils.isInBackground(context)
                                    && ErrorLogger.confirm(context, StringUtils.concat(context, Texts.backupFailed, Texts.disableAutoBackup))) {
                                // The constructor reads this preference once, so switching it off
                                // affects only adapters created later.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putBoolean("prefDBLocalBackupAuto", false);
                                editor.apply();
                            }
                            return false;
                        }
                    } else {
                        Uri backupUri = backupResult.backupUri;
                        if (backupUri == null) {
                            ErrorLogger.showMessage(context, StringUtils.format(context.getString(Texts.backupLocationMissing), backupResult.getPath()));
                            return false;
                        }
                        if (!ReportTaskRunner.copyToUri(file, backupUri, context, !silent)) {
                            return false;
                        }
                        // For a MediaStore entry on Android 11 and later, the modification time is
                        // written in seconds and the favourite flag cleared after the copy.
                        if (backupResult.fromMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ContentValues values = new ContentValues();
                            values.put("date_modified", Long.valueOf(System.currentTimeMillis() / 1000L));
                            values.put("is_favorite", Integer.valueOf(0));
                            context.getContentResolver().update(backupResult.backupUri, values, null);
                        }
                    }
                    if (showSuccess) {
                        ErrorLogger.showMessage(context, StringUtils.format(context.getString(Texts.backupSaved), backupResult.getPath()));
                    }
                    return true;
                } catch (Exception e) {
                    ErrorLogger.logError(e, context);
                    return false;
                }
            }
            if (!silent) {
                ErrorLogger.alert(context, Texts.databaseLocked);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, context);
        }
        return false;
    }

    /**
     * A result carrying only the file makes performBackup take the file branch and ignore the
     * configured location.
     */
    public static boolean backupTo(Context context, boolean silent, boolean showSuccess, File backupFile) {
        LocalBDPreference.BackupResult backupResult = new LocalBDPreference.BackupResult();
        backupResult.backupFile = backupFile;
        return performBackup(context, silent, showSuccess, backupResult);
    }

    /**
     * OpenHelper.onCreate runs this before the subclass creates its own tables; both tables store
     * a password and salt pair.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table security(Password text not null, Salt text not null)");
        db.execSQL("create table datareset(Password text not null, Salt text not null)");
    }

    /**
     * With no alias, the ON clause qualifies joinColumn with joinTable itself.
     */
    protected static StringBuilder innerJoin(String fromTable, String joinTable, String fromColumn, String joinColumn) {
        return innerJoinAliased(fromTable, joinTable, null, fromColumn, joinColumn);
    }

    /**
     * innerJoinAliased("A", "B", "b", "IdB", "_id", "X", "Y") gives "   INNER JOIN B AS b ON
     * A.IdB=b._id AND A.X=b.Y". extraConditions must have an even length; an odd count reads past
     * the end and throws ArrayIndexOutOfBoundsException.
     */
    protected static StringBuilder innerJoinAliased(String fromTable, String joinTable, String joinTableAlias, String fromColumn, String joinColumn, String... extraConditions) {
        return buildJoin("   INNER JOIN ", fromTable, joinTable, joinTableAlias, fromColumn, joinColumn, extraConditions);
    }

    /**
     * Builds a JOIN clause matching fromTable.fromColumn with joinTable.joinColumn (or its alias).
     * extraConditions holds further pairs of fromTable and joinTable columns that must also match.
     */
    private static StringBuilder buildJoin(String joinType, String fromTable, String joinTable, String joinTableAlias, String fromColumn, String joinColumn, String... extraConditions) {
        StringBuilder sql = new StringBuilder();
        sql.append(joinType);
        sql.append(joinTable);
        String joinTableName = joinTableAlias;
        if (joinTableAlias != null) {
            sql.append(" AS ");
            sql.append(joinTableAlias);
        } else {
            joinTableName = joinTable;
        }
        sql.append(" ON ");
        sql.append(fromTable);
        sql.append(".");
        sql.append(fromColumn);
        sql.append("=");
        sql.append(joinTableName);
        sql.append(".");
        sql.append(joinColumn);
        // Steps two at a time: element i names the fromTable column and element i + 1 the joined
        // one.
        for (int i = 0; i < extraConditions.length; i += 2) {
            sql.append(" AND ");
            sql.append(fromTable);
            sql.append(".");
            sql.append(extraConditions[i]);
            sql.append("=");
            sql.append(joinTableName);
            sql.append(".");
            sql.append(extraConditions[i + 1]);
        }
        return sql;
    }

    /**
     * IF EXISTS makes a missing table a no-op; any other error is only logged, so the caller
     * carries on.
     */
    protected static void dropTable(SQLiteDatabase db, String table) {
        try {
            db.execSQL("  DROP TABLE if exists " + table);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reads the preference on every call, defaulting to a boolean resource; the SQL name
     * expressions, NameOrder and NameParts all follow it.
     */
    public static boolean isLastNameFirst(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(Flags.defaultLastNameFirst));
    }

    /**
     * Fixes the ungrouped caption to Texts.none and the other caption to Texts.other.
     */
    private Cursor queryWithOptions(String table, boolean addAll, boolean addOther, boolean addUngrouped, boolean addNewCategory, int allCaptionId, String suffix, String postfix) {
        return queryOrdered(table, addAll, addOther, addUngrouped, addNewCategory, allCaptionId, Texts.none, Texts.other, suffix, postfix);
    }

    private int readFirstInt(Cursor cursor) {
        return readFirstIntOr(cursor, 0);
    }

    /**
     * Takes over the cursor and closes it when non-null; returns column 0 of the first row, or the
     * default when the cursor is null or empty.
     */
    private int readFirstIntOr(Cursor cursor, int value) {
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return value;
    }

    private static long readFirstLong(Cursor cursor) {
        return readFirstLongOr(cursor, 0);
    }

    /**
     * A null table leaves the column bare, which is how SelectBuilder.addSumTerm builds an
     * unqualified Sum.
     */
    protected static String qualify(String tableName, String columnName) {
        if (tableName == null)
            return columnName;
        return tableName.concat(".").concat(columnName);
    }

    /**
     * Same contract as readFirstIntOr for long values: the cursor is closed and the default covers
     * null or empty cursors.
     */
    private static long readFirstLongOr(Cursor cursor, long value) {
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return value;
    }

    /**
     * Path of the file OpenHelper opens, so backups and restores act on the live database.
     */
    public static File databaseFile(Context context) {
        return context.getDatabasePath(dbFileName(context));
    }

    /**
     * Every UNION ALL branch must produce the same number of columns, so suffix and postfix must
     * add the same count. Table rows get idGroup 2. The optional rows are: id -2 with group 0, id
     * 0 with group 1, id -2 with otherCaptionId and group 3, and id -3 with group 4. Ordering by
     * idGroup keeps those rows around the table rows.
     */
    private String buildSelectSql(String table, boolean addAll, boolean addOther, boolean addUngrouped, boolean addNewCategory, int allCaptionId, int ungroupedCaptionId, int otherCaptionId, String suffix, String postfix, List<String> args) {
        // The fixed rows bind their Name and Caption through ? arguments appended to args in the
        // same order as the placeholders, so args must start empty. With addAll and addOther and
        // empty suffix and postfix, the query ends in UNION ALL SELECT -2, ?, ?, 0 UNION ALL
        // SELECT -2, ?, ?, 3 and args holds four strings.
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append("_id").append(",").append("Name").append(",").append("Name").append(" AS ").append("Caption").append(",").append(" 2 AS ").append("idGroup").append(suffix).append(" FROM ").append(table);
        if (addAll) {
            sb.append(" UNION ALL SELECT ").append(-2).append(", ").append(" ?,").append(" ?,").append(" 0 ").append(postfix);
            args.add(context.getString(Texts.all));
            args.add(context.getString(allCaptionId));
        }
        if (addUngrouped) {
            sb.append(" UNION ALL SELECT ").append("0, ").append(" ?,").append(" ?,").append(" 1 ").append(postfix);
            args.add(context.getString(ungroupedCaptionId));
            args.add(context.getString(ungroupedCaptionId));
        }
        if (addOther) {
            sb.append(" UNION ALL SELECT ").append(-2).append(", ").append(" ?,").append(" ?,").append(" 3 ").append(postfix);
            args.add(context.getString(otherCaptionId));
            args.add(context.getString(otherCaptionId));
        }
        if (addNewCategory) {
            sb.append(" UNION ALL SELECT ").append(-3).append(", ").append(" ?,").append(" ?,").append(" 4 ").append(postfix);
            args.add(context.getString(Texts.addNew));
            args.add(context.getString(Texts.addNew));
        }
        return sb.toString();
    }

    protected Cursor queryOrdered(String table, boolean addAll, boolean addOther, boolean addUngrouped, boolean addNewCategory, int allCaptionId, int ungroupedCaptionId, int otherCaptionId, String suffix, String postfix) {
        List<String> args = new ArrayList<>();
        // buildSelectSql runs before args.toArray, because Java evaluates the receiver chain
        // before the method argument, so the array holds every caption it added.
        return rawQuery(buildSelectSql(table, addAll, addOther, addUngrouped, addNewCategory, allCaptionId, ungroupedCaptionId, otherCaptionId, suffix, postfix, args).concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name"), args.toArray(new String[0]));
    }

    /**
     * Null or empty per StringUtils.isEmpty becomes null; any other string is trimmed.
     */
    protected String trimOrNull(String source) {
        return StringUtils.isEmpty(source) ? null : source.trim();
    }

    /**
     * Returns null when the database is missing or closed, as queryIfOpen does.
     */
    public static Cursor rawQueryIfOpen(SQLiteDatabase db, String sql, String[] args) {
        if (db != null && db.isOpen())
            return db.rawQuery(sql, args);
        return null;
    }

    // Compares the year, month and day columns with three groups of ? arguments.
    private static StringBuilder dateCompare(String alias, String suffix, String operator, boolean orEqual) {
        // With > and orEqual the result is (Y>? Or (Y=? And M>?) Or (Y=? And M=? And D>=?)); only
        // the day test takes the =, which makes the whole comparison inclusive. It needs six
        // arguments in startDateArgs order.
        String yfield = alias.concat(".").concat("Year").concat(suffix);
        String mfield = alias.concat(".").concat("Month").concat(suffix);
        String dfield = alias.concat(".").concat("Day").concat(suffix);
        return new StringBuilder().append(" (").append(yfield).append(operator).append("?").append(" Or (").append(yfield).append("=?").append(" And ").append(mfield).append(operator).append("?)").append(" Or (").append(yfield).append("=?").append(" And ").append(mfield).append("=?").append(" And ").append(dfield).append(operator).append(orEqual ? "=" : "").append("?)").append(")");
    }

    /**
     * Strictly after the given day; six arguments from startDateArgs.
     */
    protected static StringBuilder dateGreater(String alias, String suffix) {
        return dateCompare(alias, suffix, ">", false);
    }

    /**
     * On or after the given day; six arguments from startDateArgs.
     */
    protected static StringBuilder dateGreaterOrEqual(String alias, String suffix) {
        return dateCompare(alias, suffix, ">", true);
    }

    /**
     * The id is passed as its decimal string, the same form removeShortcut uses.
     */
    public static void reportShortcutUsedById(Context context, long shortcutId) {
        reportShortcutUsed(context, String.valueOf(shortcutId));
    }

    /**
     * On or before the given day; with dateGreaterOrEqual it forms the inclusive range of
     * dateRangeBetween.
     */
    protected static StringBuilder dateLessOrEqual(String alias, String suffix) {
        return dateCompare(alias, suffix, "<", true);
    }

    /**
     * ShortcutManager exists from API 25 (N_MR1); on older versions nothing happens, and any
     * failure is only logged.
     */
    public static void reportShortcutUsed(Context context, String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                context.getSystemService(ShortcutManager.class).reportShortcutUsed(id);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, context);
        }
    }

    // Compares the year and month columns with two groups of ? arguments.
    private static StringBuilder monthCompare(String alias, String suffix, String operator, boolean orEqual) {
        // Three arguments: year, year, month, as endDateArgs gives. With < and orEqual false it
        // reads (Y<? Or (Y=? And M<?)), so the given month itself is excluded.
        String yfield = alias.concat(".").concat("Year").concat(suffix);
        String mfield = alias.concat(".").concat("Month").concat(suffix);
        return new StringBuilder().append(" (").append(yfield).append(operator).append("?").append(" Or (").append(yfield).append("=?").append(" And ").append(mfield).append(operator).append(orEqual ? "=" : "").append("?)").append(")");
    }

    protected static StringBuilder dateGreaterOrEqualDefault(String alias) {
        return dateGreaterOrEqualWithSuffix(alias, "");
    }

    /**
     * On or after the given month, ignoring days: (Y>? Or (Y=? And M>=?)).
     */
    protected static StringBuilder dateGreaterOrEqualWithSuffix(String alias, String suffix) {
        return monthCompare(alias, suffix, ">", true);
    }

    protected static StringBuilder dateLessDefault(String alias) {
        return dateLess(alias, "");
    }

    /**
     * A null list passes through as null, which the query and delete helpers take as no arguments;
     * a non-String element throws ArrayStoreException.
     */
    protected static String[] toArray(List list) {
        if (list == null)
            return null;
        return (String[]) list.toArray(new String[] {});
    }

    /**
     * Strictly before the given month.
     */
    protected static StringBuilder dateLess(String alias, String suffix) {
        return monthCompare(alias, suffix, "<", false);
    }

    public static String[] concatArgs(String[] left, String... right) {
        return mergeArgs(left, right);
    }

    /**
     * Inclusive month range from minDate to maxDate. Within one year it is Year=? AND Month>=? AND
     * Month<=?; across years it keeps later months of the start year or any later year, and
     * earlier months of the end year or any earlier year. buildRangeClauseArgs makes the same year
     * test, so both must get the same dates. A null suffix counts as empty.
     */
    private String buildRangeClause(String tableAlias, String suffix, CommonUtils.DateValue minDate, CommonUtils.DateValue maxDate) {
        if (suffix == null)
            suffix = "";
        StringBuilder builder = new StringBuilder();
        if (minDate.year == maxDate.year) {
            builder.append(" AND ");
            builder.append(tableAlias).append(".").append("Year").append(suffix).append("=?").append(" AND ").append(tableAlias).append(".").append("Month").append(suffix).append(">=?").append(" AND ").append(tableAlias).append(".").append("Month").append(suffix).append("<=?");
        } else {
            builder.append(" AND ((").append(tableAlias).append(".").append("Year").append(suffix).append("=?").append(" AND ").append(tableAlias).append(".").append("Month").append(suffix).append(">=?").append(") OR ").append(tableAlias).append(".").append("Year").append(suffix).append(">?").append(")");
            builder.append(" AND ((").append(tableAlias).append(".").append("Year").append(suffix).append("=?").append(" AND ").append(tableAlias).append(".").append("Month").append(suffix).append("<=?").append(") OR ").append(tableAlias).append(".").append("Year").append(suffix).append("<?").append(")");
        }
        return builder.toString();
    }

    /**
     * Returns one input unchanged when the other is null, so the result can be the caller's own
     * array; both null gives null.
     */
    public static String[] mergeArgs(String[] left, String[] right) {
        if (right == null)
            return left;
        if (left == null)
            return right;
        String[] mergedValues = new String[left.length + right.length];
        int index = 0;
        for (String value : left)
            mergedValues[index++] = value;
        for (String value : right)
            mergedValues[index++] = value;
        return mergedValues;
    }

    /**
     * Inclusive day range needing twelve arguments: six for the start, then six for the end.
     */
    private String dateRangeBetween(String alias, String suffix) {
        return dateGreaterOrEqual(alias, suffix).append(" AND ").append(dateLessOrEqual(alias, suffix)).toString();
    }

    /**
     * Only the table rows come back, ordered by Name since they all share the same idGroup.
     */
    public Cursor queryAll(String table) {
        return queryBy(table, "", "");
    }

    /**
     * Posting with removeCallbacks first means a burst of writes triggers a single backup, 2
     * seconds after the last write. Without a Handler, the backup is deferred until close or
     * releaseHelper.
     */
    private void scheduleBackup() {
        // The platform backup manager is told of every change, whatever the auto-backup settings.
        if (backupManager != null)
            backupManager.dataChanged();
        if (hasAutoBackup()) {
            if (handler != null) {
                handler.removeCallbacks(backupTask);
                handler.postDelayed(backupTask, 2000L);
            } else
                backupPending = true;
        }
    }

    public abstract boolean needsUpgrade();

    /**
     * Called from addShortcut and removeShortcut when dynamic plus manifest shortcuts reach the
     * per-activity maximum.
     */
    public abstract void onShortcutLimit();

    public abstract boolean isSyncEnabled();

    public abstract void setSyncEnabled(boolean enabled);

    public abstract boolean openConnection();

    // Opens the database at the adapter's current version.
    public abstract DbAdapter open();

    /**
     * Opens and closes an adapter from the application once; only SQLException is caught, and the
     * adapter is closed in every case, which runs any deferred backup.
     */
    public static void checkDatabase(Context context) {
        DbAdapter databaseAdapter = null;
        try {
            databaseAdapter = ((BaseApplication) context.getApplicationContext()).getDbAdapter(context, false);
            databaseAdapter.openConnection();
        } catch (SQLException e) {
            ErrorLogger.logError(e, context);
        } finally {
            if (databaseAdapter != null)
                databaseAdapter.close();
        }
    }

    /**
     * The returned cursor comes from queryOn and is already on its first row.
     */
    protected Cursor queryById(String table, String[] columns, long id) {
        return queryByColumnValue(table, columns, "_id", id);
    }

    protected String getFirstStringOrdered(String table, String column, String where, String[] args, String order) {
        return queryFirstString(db, table, column, where, args, order);
    }

    protected String fullNameOf(String tableAlias) {
        return fullNameOrder(context, tableAlias);
    }

    /**
     * The long is bound as its decimal string.
     */
    protected Cursor queryByColumnValue(String table, String[] columns, String column, long value) {
        return queryByColumn(table, columns, column, String.valueOf(value), null, null);
    }

    protected Cursor queryTableList(String table, String[] columns, String where, List args, String orderBy, String limit) {
        return queryTable(table, columns, where, toArray(args), orderBy, limit);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so only a real insert schedules a backup.
     */
    protected long insertInto(SQLiteDatabase db, String table, ContentValues values) {
        long id = db.insert(table, null, values);
        if (id != -1L) {
            scheduleBackup();
        }
        return id;
    }

    /**
     * Goes through queryOn, which uses db with no open check and leaves the cursor on its first
     * row, unlike query.
     */
    protected Cursor queryTable(String table, String[] columns, String where, String[] args, String orderBy, String limit) {
        return queryOn(db, table, columns, where, args, orderBy, limit);
    }

    protected long insert(String table, ContentValues values) {
        return insertInto(db, table, values);
    }

    /**
     * Counterpart of dateFilterClause: the same date and type give the arguments for that clause's
     * placeholders.
     */
    public String[] getFilterArgs(CommonUtils.DateValue date, int type) {
        return buildFilterArgs(new CommonUtils.DateFilter(date, type));
    }

    /**
     * Types 101 and 102 give six arguments per non-empty bound; type 0 gives year, month, day,
     * type 1 year and month, type 4 the year, types 10 and 11 year, year, month. Types 2, 3 and 8
     * cover the given month back by 2, 5 and 1 months. Any other type gives null, matching the
     * empty clause.
     */
    public String[] buildFilterArgs(CommonUtils.DateFilter filter) {
        int type = filter.type;
        if (type != 101 && type != 102) {
            switch (type) {
                case 0:
                    return dateArgs(filter.start);
                case 1:
                    return new String[] { AppUtils.integerToString(filter.start.year), AppUtils.integerToString(filter.start.month) };
                case 2:
                    return monthRangeArgs(-2, filter.start);
                case 3:
                    return monthRangeArgs(-5, filter.start);
                case 4:
                    return new String[] { AppUtils.integerToString(filter.start.year) };
                case 5: {
                    // Season start year y gives y and y + 1, for the months from August of y and
                    // before August of y + 1.
                    int seasonYear = filter.start.getSeasonStartYear();
                    return new String[] { AppUtils.integerToString(seasonYear), AppUtils.integerToString(seasonYear + 1) };
                }
                case 6:
                    return buildRangeArgs(filter.start);
                case 8:
                    return monthRangeArgs(-1, filter.start);
                case 9: {
                    // Order y - 1, y + 1, y follows the three placeholders of the type 9 clause; y
                    // = 2023 gives 2022, 2024, 2023, covering August 2022 to July 2024.
                    int seasonYear = filter.start.getSeasonStartYear();
                    return new String[] { AppUtils.integerToString(seasonYear - 1), AppUtils.integerToString(seasonYear + 1), AppUtils.integerToString(seasonYear) };
                }
                case 10:
                case 11:
                    return endDateArgs(filter.start);
                default:
                    return null;
            }
        }
        // Arguments are added only for non-empty bounds, as buildFilterClause adds a comparison
        // only for the same bounds.
        List<String> list = new ArrayList<>();
        if (!filter.start.isEmpty()) {
            addAll(list, startDateArgs(filter.start));
        }
        if (!filter.end.isEmpty()) {
            addAll(list, startDateArgs(filter.end));
        }
        return toArray(list);
    }

    /**
     * months is negative and moves the start back; if March 2024 moved by -2 lands on January
     * 2024, buildRangeClauseArgs returns 2024, 1, 3.
     */
    public String[] monthRangeArgs(int months, CommonUtils.DateValue date) {
        CommonUtils.DateValue start = date.copy();
        start.addMonths(months);
        return buildRangeClauseArgs(start, date);
    }

    /**
     * The table name is pasted into SQL; rawQueryInt falls back to 0 for a closed database, which
     * also reports empty.
     */
    public boolean isTableEmpty(String table) {
        return rawQueryInt("SELECT Count(*) FROM " + table, null) == 0;
    }

    /**
     * Deletes the first four characters, the " AND" that every clause from buildFilterClause and
     * buildSearchClause starts with, leaving text that can follow WHERE; builders shorter than
     * five characters are left as they are.
     */
    protected StringBuilder stripLeadingAnd(StringBuilder builder) {
        if (builder != null && builder.length() >= 5) {
            builder.delete(0, 4);
        }
        return builder;
    }

    public String dateFilterClause(String alias, CommonUtils.DateValue date, int type) {
        return dateFilterClauseWithSuffix(alias, "", date, type);
    }

    public DbAdapter open(int version) {
        return openDatabase(version);
    }

    public String dateFilterClauseWithSuffix(String alias, String suffix, CommonUtils.DateValue date, int type) {
        return buildFilterClause(alias, suffix, new CommonUtils.DateFilter(date, type));
    }

    /**
     * Each branch emits placeholders in the order buildFilterArgs fills them for the same filter,
     * so callers pass both the same filter. Every non-empty result starts with " AND ", to follow
     * an existing condition or be trimmed by stripLeadingAnd.
     */
    public String buildFilterClause(String alias, String suffix, CommonUtils.DateFilter filter) {
        StringBuilder builder = new StringBuilder();
        int type = filter.type;
        if (type == 101 || type == 102) {
            if (!filter.start.isEmpty()) {
                builder.append(" AND ");
                builder.append(dateGreaterOrEqual(alias, suffix));
            }
            if (!filter.end.isEmpty()) {
                builder.append(" AND ");
                builder.append(dateLessOrEqual(alias, suffix));
            }
            return builder.toString();
        }
        switch (type) {
            case 0:
                builder.append(" AND ");
                builder.append(dateEquals(alias, suffix));
                break;
            case 1:
                builder.append(" AND ").append(alias).append(".").append("Year").append(suffix).append("=?");
                builder.append(" AND ").append(alias).append(".").append("Month").append(suffix).append("=?");
                break;
            case 2:
                builder.append(monthRangeClause(alias, suffix, -2, filter.start));
                break;
            case 3:
                builder.append(monthRangeClause(alias, suffix, -5, filter.start));
                break;
            case 4:
                builder.append(" AND ").append(alias).append(".").append("Year").append(suffix).append("=?");
                break;
            case 5:
                // season running from August of one year to July of the next
                builder.append(" AND ((").append(alias).append(".").append("Year").append(suffix).append("=?");
                builder.append(" AND ").append(alias).append(".").append("Month").append(suffix).append(">=8");
                builder.append("  ) OR (").append(alias).append(".").append("Year").append(suffix).append("=?");
                builder.append(" AND ").append(alias).append(".").append("Month").append(suffix).append("<8");
                builder.append("       ))");
                break;
            case 6:
                builder.append(" AND ");
                builder.append(dateRangeBetween(alias, suffix));
                break;
            case 8:
                builder.append(monthRangeClause(alias, suffix, -1, filter.start));
                break;
            // Covers two seasons: August of the first year through July of the second, plus all of
            // the third argument's year between them.
            case 9:
                builder.append(" AND ((").append(alias).append(".").append("Year").append(suffix).append("=?");
                builder.append(" AND ").append(alias).append(".").append("Month").append(suffix).append(">=8");
                builder.append("  ) OR (").append(alias).append(".").append("Year").append(suffix).append("=?");
                builder.append(" AND ").append(alias).append(".").append("Month").append(suffix).append("<8");
                builder.append("  ) OR (").append(alias).append(".").append("Year").append(suffix).append("=?");
                builder.append("       ))");
                break;
            // Types 10 and 11 both mean on or after the given month.
            case 10:
            case 11:
                builder.append(" AND ");
                builder.append(dateGreaterOrEqualWithSuffix(alias, suffix));
                break;
            default:
                break;
        }
        return builder.toString();
    }

    /**
     * Matches the term against the full-name expression in the current name order, with or without
     * the middle name.
     */
    protected String searchClause(String alias, String term, boolean withMiddle) {
        return buildSearchClause(term, withMiddle ? fullNameWithMiddleOf(alias) : fullNameOf(alias));
    }

    /**
     * Returns null when the database is not open.
     */
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return queryIfOpen(db, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    // Builds " AND (lower(col) GLOB '...' Or ...)" matching the term against every given column.
    public String buildSearchClause(String term, String... columns) {
        // Terms under three characters match only at the start: "ev" gives [eéèëêě]v*. Longer
        // terms match anywhere, each space becoming " *" so later words may sit further on: "eva
        // s" gives *[eéèëêě]v[aáàäâãă] *[sšș]*. A term ending in a space drops the trailing *, so
        // the text must end with its last word. The length test uses the untrimmed term.
        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(term)) {
            String folded = foldAccents(term);
            List<String> patterns = new ArrayList<>();
            String pattern;
            if (term.length() < 3) {
                pattern = folded.concat("*");
            } else if (term.endsWith(" ")) {
                patterns.add("*".concat(folded.replace(" ", " ".concat("*"))));
                pattern = "*".concat(folded.trim().replace(" ", " ".concat("*")));
            } else {
                pattern = "*".concat(folded.replace(" ", " ".concat("*"))).concat("*");
            }
            patterns.add(pattern);
            // Each column is tried with each pattern, joined by Or; lower() is applied to the
            // column because the folded term is lowercase.
            for (String column : columns) {
                for (String value : patterns) {
                    builder.append(" Or lower(");
                    builder.append(column);
                    builder.append(") GLOB '");
                    builder.append(value);
                    builder.append("'");
                }
            }
            // Removing the leading " Or" and wrapping gives " AND ( lower(c) GLOB '...' Or ...)";
            // an empty term or no columns yields an empty string.
            if (builder.length() > 0) {
                builder.delete(0, 3);
                builder.insert(0, " AND (").append(")");
            }
        }
        return builder.toString();
    }

    public Cursor queryIdByValue(String table, String column, CharSequence value, long id) {
        return queryByValue(table, new String[] { "_id" }, column, value, id);
    }

    // Returns the first row whose column equals value, preferring the row with the given id.
    public Cursor queryByValue(String table, String[] columns, String column, CharSequence value, long id) {
        // The ordering ranks the row with the given id ahead of other matches, so with limit 1
        // that row wins when it holds the value; value is bound, the id pasted as a number. A null
        // value throws at toString.
        String where = column.concat(" = ?");
        String order = "Case When ".concat("_id").concat("=").concat(String.valueOf(id)).concat(" Then 0 Else 1 End");
        return query(false, table, columns, where, new String[] { value.toString() }, null, null, order, "1");
    }

    protected boolean updateRowById(String table, ContentValues values, long id) {
        return updateRowByColumn(table, values, "_id", id);
    }

    protected StringBuilder dateEqualsDefault(String alias) {
        return dateEquals(alias, "");
    }

    /**
     * Instance form that schedules a backup when a row changed.
     */
    protected boolean updateRowByColumn(String table, ContentValues values, String column, long value) {
        return updateRowsWhere(table, values, column + "=?", AppUtils.longToString(value));
    }

    protected StringBuilder dateEquals(String alias, String suffix) {
        return new StringBuilder().append(" (").append(alias).append(".").append("Year").append(suffix).append("=?")
                .append(" AND ").append(alias).append(".").append("Month").append(suffix).append("=?").append(" AND ").append(alias)
                .append(".").append("Day").append(suffix).append("=?").append(")");
    }

    public Cursor rawQuery(String sql, String[] args) {
        return rawQueryIfOpen(db, sql, args);
    }

    protected boolean updateRowsWhereList(String table, ContentValues values, String where, List args) {
        return updateRowsWhere(table, values, where, toArray(args));
    }

    /**
     * After removing, the limit callback runs if dynamic plus manifest shortcuts still equal the
     * per-activity maximum; failures are only logged.
     */
    protected void removeShortcut(long id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(id)));
                if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size() == shortcutManager.getMaxShortcutCountPerActivity())
                    onShortcutLimit();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, context);
        }
    }

    /**
     * Schedules a backup only when at least one row changed.
     */
    protected boolean updateRowsWhere(String table, ContentValues values, String where, String... args) {
        boolean updated = updateWhere(db, table, values, where, args);
        if (updated) {
            scheduleBackup();
        }
        return updated;
    }

    // Copies the table through a temporary table created with the new definition.
    protected void recreateTable(SQLiteDatabase db, String table, String sourceColumns, String targetColumns, String definition) {
        // A leftover tmp table is dropped first so the Create cannot fail on it. sourceColumns and
        // targetColumns are matched by position and need the same count. Works on the passed db
        // and schedules no backup.
        dropTable(db, "tmp");
        db.execSQL(" Create table tmp " + definition);
        db.execSQL("INSERT INTO tmp (" + targetColumns + ")  SELECT " + sourceColumns + " FROM " + table);
        db.execSQL("  DROP TABLE " + table);
        db.execSQL(" ALTER TABLE tmp RENAME TO " + table);
    }

    /**
     * The table is emptied before the new pair goes in, so after the call it holds just this pair.
     */
    public void saveDataResetCredentials(String password, String salt) {
        clearDataReset();
        ContentValues values = new ContentValues();
        values.put("Password", password);
        values.put("Salt", salt);
        insert("datareset", values);
    }

    /**
     * Same replace-then-insert sequence as the data-reset pair, on the security table.
     */
    public void saveSecurityCredentials(String password, String salt) {
        clearSecurity();
        ContentValues values = new ContentValues();
        values.put("Password", password);
        values.put("Salt", salt);
        insert("security", values);
    }

    // True when contacts cannot be read although some rows are linked to a contact.
    protected boolean hasUnreadableContacts(Context context, SQLiteDatabase db, String table) {
        // With the contacts permission granted it returns false at once; otherwise it looks for
        // one row with IdContact set. Query errors are logged and give false.
        if (!AppUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
            Cursor cursor = null;
            try {
                StringBuilder where = new StringBuilder().append(" Not ").append("IdContact").append(" Is null ");
                cursor = db.query(table, new String[] { "_id" }, where.toString(), null, null, null, null, "1");
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } catch (Exception e) {
                ErrorLogger.logError(e, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Appends the values twice in a row: a, b becomes a, b, a, b; a null varargs array adds
     * nothing.
     */
    @SuppressWarnings("unchecked")
    public void addTwice(List keys, String... values) {
        if (values != null) {
            for (String label : values) {
                keys.add(label);
            }
            for (String label : values) {
                keys.add(label);
            }
        }
    }

    // Links rows without a contact to the contact found by their e-mail or mobile phone.
    protected boolean linkContacts(Context context, SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            boolean hasEmail = false;
            boolean hasPhone = false;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String columnName = cursor.getString(1);
                        if ("Email".equals(columnName)) {
                            hasEmail = true;
                        } else if ("PhoneMobile".equals(columnName)) {
                            hasPhone = true;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                cursor = null;
            }
            if (hasEmail || hasPhone) {
                StringBuilder where = new StringBuilder().append("IdContact").append(" Is null ");
                SelectBuilder builder = new SelectBuilder(table);
                builder.addColumn("_id");
                if (hasEmail) {
                    builder.addColumn("Email");
                }
                if (hasPhone) {
                    builder.addColumn("PhoneMobile");
                }
                // Only rows still lacking a contact are visited; each gets the URI from
                // ImportPreferenceBase.getContactUri, or NULL again when nothing matches. The
                // static updateById schedules no backup. True means at least one row was visited.
                cursor = db.query(table, builder.toColumnArray(), where.toString(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // SelectBuilder aliases each column to its own name, so getColumnIndex finds
                    // them by plain name.
                    int idIndex = cursor.getColumnIndex("_id");
                    int emailIndex = hasEmail ? cursor.getColumnIndex("Email") : -1;
                    int phoneIndex = hasPhone ? cursor.getColumnIndex("PhoneMobile") : -1;
                    do {
                        String contactUri = ImportPreferenceBase.getContactUri(context,
                                emailIndex != -1 ? cursor.getString(emailIndex) : null,
                                phoneIndex != -1 ? cursor.getString(phoneIndex) : null);
                        ContentValues values = new ContentValues();
                        if (contactUri == null) {
                            values.putNull("IdContact");
                        } else {
                            values.put("IdContact", contactUri);
                        }
                        updateById(db, table, values, cursor.getLong(idIndex));
                    } while (cursor.moveToNext());
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            ErrorLogger.logError(e, context);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null varargs array adds nothing; values keep their order.
     */
    @SuppressWarnings("unchecked")
    public void addAll(List keys, String... values) {
        if (values != null) {
            for (String label : values) {
                keys.add(label);
            }
        }
    }

    /**
     * Counterpart of monthRangeArgs: the same alias, months and date give a clause whose
     * placeholders those arguments fill.
     */
    public String monthRangeClause(String alias, String suffix, int months, CommonUtils.DateValue date) {
        CommonUtils.DateValue start = date.copy();
        start.addMonths(months);
        return buildRangeClause(alias, suffix, start, date);
    }

    protected boolean renameRow(String table, long id, String name) {
        return updateRowById(table, nameValues(name), id);
    }

    /**
     * Rewrites every row, trimming each name part and storing empty parts as NULL; an error stops
     * the loop and is only logged. The static updateById schedules no backup.
     */
    protected void trimNames(Context context, SQLiteDatabase db, String table, boolean withMiddle) {
        Cursor cursor = null;
        try {
            SelectBuilder builder = new SelectBuilder(table);
            builder.addColumn("_id");
            builder.addColumn("FirstName");
            builder.addColumn("LastName");
            if (withMiddle) {
                builder.addColumn("MiddleName");
            }
            cursor = db.query(table, builder.toColumnArray(), null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int firstIndex = cursor.getColumnIndex("FirstName");
                int lastIndex = cursor.getColumnIndex("LastName");
                int middleIndex = withMiddle ? cursor.getColumnIndex("MiddleName") : -1;
                do {
                    ContentValues values = new ContentValues();
                    values.put("FirstName", trimOrNull(cursor.getString(firstIndex)));
                    values.put("LastName", trimOrNull(cursor.getString(lastIndex)));
                    if (withMiddle) {
                        values.put("MiddleName", trimOrNull(cursor.getString(middleIndex)));
                    }
                    updateById(db, table, values, cursor.getLong(idIndex));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Table, column and type are pasted into ALTER TABLE ... ADD, which appends the column to the
     * table.
     */
    protected void addColumn(SQLiteDatabase db, String table, String column, String type) {
        db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
    }

    /**
     * ids is pasted as a comma-separated list, as in setColumnForIds.
     */
    public boolean setGroup(String table, String ids, long groupId) {
        return setColumnForIds(table, ids, groupId, "idGroup");
    }

    protected void addNullableIntegerColumn(SQLiteDatabase db, String table, String column) {
        addIntegerColumn(db, table, column, true);
    }

    /**
     * Adds only while dynamic plus manifest shortcuts are below the per-activity maximum; at or
     * above it the limit callback runs instead. A null info does nothing and failures are only
     * logged.
     */
    protected void addShortcut(ShortcutInfo shortcutInfo) {
        if (shortcutInfo != null)
            try {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size() < shortcutManager.getMaxShortcutCountPerActivity())
                    shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutInfo));
                else onShortcutLimit();
            } catch (Exception e) {
                ErrorLogger.logError(e, context);
            }
    }

    public Long findIdByName(String table, String name) {
        return findId(table, "Name", name);
    }

    // ids is a comma separated list of row ids.
    public boolean setColumnForIds(String table, String ids, long value, String column) {
        // ids and value are pasted into the statement: "3,7" with 5 and idGroup gives UPDATE t Set
        // idGroup=5 Where _id IN (3,7). An empty string returns false without writing, and ids
        // must not be null. A backup is scheduled after any statement that runs, even one that
        // changed no rows.
        try {
            if (ids.length() > 0) {
                db.execSQL("UPDATE " + table + " Set " + column + "=" + value + " Where _id IN (" + ids + ")");
                scheduleBackup();
                return true;
            }
        } catch (SQLException e) {
            ErrorLogger.logError(e, context);
        }
        return false;
    }

    protected void addIntegerColumn(SQLiteDatabase db, String table, String column, boolean nullable) {
        addColumn(db, table, column, new StringBuilder().append("integer ").append(nullable ? "null" : "not null").toString());
    }

    protected long findId(String table, String column, String value) {
        return findIdWhere(table, column, value, null);
    }

    public void clearDataReset() {
        clearTable("datareset");
    }

    /**
     * A null value returns 0 without querying; extraWhere is ANDed in and must hold no ? of its
     * own, since only value is bound.
     */
    protected long findIdWhere(String table, String column, String value, String extraWhere) {
        if (value != null) {
            String where = column.concat(" = ?");
            return findFirstId(table, extraWhere != null ? where.concat(" AND ").concat(extraWhere) : where, new String[] { value });
        }
        return 0L;
    }

    /**
     * Needs the contacts permission; first links rows that have no contact, then stores a
     * thumbnail URI, or NULL, for every linked row. True when any linked row was visited; errors
     * are logged.
     */
    protected boolean updateContactThumbnails(Context context, SQLiteDatabase db, String table) {
        if (AppUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
            linkContacts(context, db, table);
            Cursor cursor = null;
            try {
                StringBuilder where = new StringBuilder().append(" Not ").append("IdContact").append(" Is null ");
                SelectBuilder builder = new SelectBuilder(table);
                builder.addColumn("_id");
                builder.addColumn("IdContact");
                cursor = db.query(table, builder.toColumnArray(), where.toString(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    int contactIndex = cursor.getColumnIndex("IdContact");
                    do {
                        ContentValues values = new ContentValues();
                        Uri uri = ButtonContact.getThumbnailUri(context, AppUtils.parseUriOrNull(cursor.getString(contactIndex)));
                        if (uri == null) {
                            values.put("thumbnailUri", (String) null);
                        } else {
                            values.put("thumbnailUri", uri.toString());
                        }
                        updateById(db, table, values, cursor.getLong(idIndex));
                    } while (cursor.moveToNext());
                    return true;
                }
            } catch (Exception e) {
                ErrorLogger.logError(e, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    public void clearSecurity() {
        clearTable("security");
    }

    /**
     * 0 when no row matches or the database is closed.
     */
    protected long findFirstId(String table, String where, String[] args) {
        return readFirstLong(query(false, table, new String[] { "_id" }, where, args, null, null, null, "1"));
    }

    /**
     * Runs a deferred backup, then closes and drops only the helper; unlike close, the db
     * reference is kept.
     */
    public void releaseHelper() {
        if (backupPending) {
            backupPending = false;
            backupTask.run();
        }
        SQLiteOpenHelper helper = this.dbHelper;
        if (helper != null) {
            helper.close();
            this.dbHelper = null;
        }
    }

    /**
     * The table name also serves as the alias of the full-name expression.
     */
    public long findIdByFullName(String table, CharSequence value, long id) {
        return findIdByValue(table, fullNameOf(table), value, id);
    }

    /**
     * Group filter arguments come first, then the non-null values; dropped nulls change the count,
     * so the caller's placeholders must match only the kept values.
     */
    protected String[] buildItemArgs(String table, AppUtils.GroupFilter item, String... values) {
        List<String> list = new ArrayList<>();
        if (item != null) {
            item.addFilterArgs(list);
        }
        for (String value : values) {
            if (value != null) {
                list.add(value);
            }
        }
        return toArray(list);
    }

    protected long insertName(String table, String name) {
        return insert(table, nameValues(name));
    }

    /**
     * Null or empty values return 0; otherwise the id of a matching row, preferring id itself, or
     * 0 when none matches.
     */
    public long findIdByValue(String table, String column, CharSequence value, long id) {
        if (value != null && value.length() > 0) {
            return readFirstLong(queryIdByValue(table, column, value, id));
        }
        return 0L;
    }

    protected String[] buildArgs(String table, String... values) {
        return buildItemArgs(table, null, values);
    }

    /**
     * The deferred backup runs before the helper and database close. Both references become null,
     * so later queries return null until the adapter is opened again.
     */
    public void close() {
        if (backupPending) {
            backupPending = false;
            backupTask.run();
        }
        SQLiteOpenHelper helper = this.dbHelper;
        if (helper != null) {
            helper.close();
            this.dbHelper = null;
        }
        SQLiteDatabase database = this.db;
        if (database != null) {
            database.close();
            this.db = null;
        }
    }

    // Deletes the rows of every table in the database.
    public void clearAllTables() {
        // sqlite_master rows of type table list every table. queryTable has already moved the
        // cursor to its first row, which is why isFirst detects a non-empty result. Each
        // clearTable that deletes rows schedules a backup.
        Cursor cursor = null;
        try {
            cursor = queryByColumn("sqlite_master", new String[] { "name" }, "type", "table", "", "");
            if (cursor != null && cursor.isFirst()) {
                do {
                    clearTable(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cursor over the stored pair, already on its first row; it is empty when none is saved.
     */
    public Cursor queryDataReset() {
        return queryTable("datareset", new String[] { "Password", "Salt" }, "", new String[0], "", "");
    }

    /**
     * A null where deletes every row.
     */
    protected boolean clearTable(String table) {
        return deleteWhere(table, null, null);
    }

    /**
     * Builds the picker list: All with id -2, optionally None with id 0, the extra items, the
     * table rows by Name with the third constructor argument true for the first row only, then Add
     * new with id -3 and true. These ids match the fixed rows of buildSelectSql.
     */
    public List getItemList(String table, boolean addNone, int noneCaptionId, AppUtils.GroupFilter... extraItems) {
        List<AppUtils.GroupFilter> list = new ArrayList<>();
        list.add(new AppUtils.GroupFilter(-2L, context.getString(Texts.all)));
        if (addNone) {
            list.add(new AppUtils.GroupFilter(0L, context.getString(noneCaptionId)));
        }
        if (extraItems.length > 0) {
            for (AppUtils.GroupFilter item : extraItems) {
                list.add(item);
            }
        }
        Cursor cursor = null;
        try {
            cursor = queryTable(table, new String[] { "_id", "Name" }, "", null, "Name", "");
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int nameIndex = cursor.getColumnIndex("Name");
                boolean first = true;
                while (true) {
                    list.add(new AppUtils.GroupFilter(cursor.getLong(idIndex), cursor.getString(nameIndex), first));
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    first = false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        list.add(new AppUtils.GroupFilter(-3L, context.getString(Texts.addNew), true));
        return list;
    }

    protected boolean deleteById(String table, long id) {
        return deleteByColumn(table, "_id", id);
    }

    public List getItemListDefault(String table, boolean addNone, AppUtils.GroupFilter... extraItems) {
        return getItemList(table, addNone, Texts.none, extraItems);
    }

    protected boolean deleteByColumn(String table, String column, long value) {
        return deleteWhere(table, new StringBuilder(column).append("=?").toString(), new String[] { AppUtils.longToString(value) });
    }

    public List getItemListAll(String table, AppUtils.GroupFilter... extraItems) {
        return getItemListDefault(table, true, extraItems);
    }

    protected boolean deleteWhereList(String table, String where, List args) {
        return deleteWhere(table, where, toArray(args));
    }

    protected int queryIntValue(String table, String column, String where, String[] args) {
        return queryIntValueOr(table, column, where, args, 0);
    }

    /**
     * Schedules a backup only when at least one row was deleted.
     */
    protected boolean deleteWhere(String table, String where, String[] args) {
        boolean deleted = db.delete(table, where, args) > 0;
        if (deleted) {
            scheduleBackup();
        }
        return deleted;
    }

    public Cursor queryBy(String table, String suffix, String postfix) {
        return queryWithOptions(table, false, false, false, false, Texts.all, suffix, postfix);
    }

    protected int queryIntValueOr(String table, String column, String where, String[] args, int value) {
        return queryIntValueOrdered(table, column, where, args, null, null, value);
    }

    public Cursor queryGroups(String table) {
        return queryGroupsWith(table, true);
    }

    protected int queryIntValueOrdered(String table, String column, String where, String[] args, String orderBy, String limit, int value) {
        return readFirstIntOr(query(false, table, new String[] { column }, where, args, null, null, orderBy, limit), value);
    }

    /**
     * Size is read once, so only the original items are copied and the loop ends: a, b becomes a,
     * b, a, b.
     */
    @SuppressWarnings("unchecked")
    public void duplicateAll(List list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            list.add((String) list.get(i));
        }
    }

    public Cursor queryGroupsWith(String table, boolean addUngrouped) {
        return queryGroupsFull(table, addUngrouped, "", "");
    }

    protected int rawQueryIntList(String sql, List args) {
        return rawQueryInt(sql, toArray(args));
    }

    /**
     * Fills both halves in one pass: [y, m] becomes [y, m, y, m].
     */
    protected String[] doubleArgs(String[] args) {
        int length = args.length;
        String[] doubled = new String[length * 2];
        for (int i = 0; i < length; i++) {
            doubled[i] = args[i];
            doubled[i + length] = args[i];
        }
        return doubled;
    }

    /**
     * Always adds the other row (id -2, group 3); the ungrouped row (id 0) only when asked.
     */
    public Cursor queryGroupsFull(String table, boolean addUngrouped, String suffix, String postfix) {
        return queryWithOptions(table, false, true, addUngrouped, false, Texts.all, suffix, postfix);
    }

    /**
     * 0 when the query returns no row or the database is closed.
     */
    protected int rawQueryInt(String sql, String[] args) {
        return readFirstInt(rawQuery(sql, args));
    }

    /**
     * Returns true and schedules a backup whenever the statement runs without throwing; null args
     * select the form without bind arguments. Errors are only logged.
     */
    protected boolean execute(String sql, Object[] args) {
        try {
            if (args == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, args);
            }
            scheduleBackup();
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    public Cursor querySecurity() {
        return queryTable("security", new String[] { "Password", "Salt" }, "", new String[0], "", "");
    }

    /**
     * Uses the given db with no open check and moves to the first row, so callers can read
     * straight away when the cursor is not empty.
     */
    protected Cursor queryOn(SQLiteDatabase db, String table, String[] columns, String where, String[] args, String orderBy, String limit) {
        Cursor cursor = db.query(false, table, columns, where, args, null, null, orderBy, limit);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    protected Cursor queryJoinedById(String table, StringBuilder sql, long id) {
        return queryJoinedByIdString(table, sql, String.valueOf(id));
    }

    protected long queryLongList(String table, String column, String where, List args, long value) {
        return queryLong(table, column, where, toArray(args), value);
    }

    /**
     * Appends the WHERE to the caller's builder, changing it, so a builder reused later already
     * carries the clause. The id is the single bound argument, so sql must hold no other ?.
     */
    protected Cursor queryJoinedByIdString(String table, StringBuilder sql, String id) {
        sql.append(" WHERE ");
        sql.append(table);
        sql.append(".");
        sql.append("_id");
        sql.append("=?");
        return rawQueryFirst(sql.toString(), new String[] { id });
    }

    /**
     * Reads one row; the default covers no match and a closed database.
     */
    protected long queryLong(String table, String column, String where, String[] args, long value) {
        return readFirstLongOr(query(false, table, new String[] { column }, where, args, null, null, null, "1"), value);
    }

    protected Cursor rawQueryFirstList(String sql, List args) {
        return rawQueryFirst(sql, toArray(args));
    }

    protected String fullNameWithMiddleOf(String tableAlias) {
        return fullNameWithMiddle(context, tableAlias);
    }

    /**
     * Null when the database is closed; otherwise already moved to its first row.
     */
    protected Cursor rawQueryFirst(String sql, String[] args) {
        Cursor cursor = rawQuery(sql, args);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    protected String getFirstString(String table, String column, String where, String[] args) {
        return getFirstStringOrdered(table, column, where, args, "");
    }

    /**
     * Collects ORDER BY terms joined by commas. Terms added without their own direction use the
     * builder's: "" for ascending, " DESC" otherwise. new OrderBuilder("t", false) with
     * addDateTerm("t", "") and addTerm("t", "Hour") gives t.Year DESC,t.Month DESC,t.Day
     * DESC,t.Hour DESC.
     */
    public static class OrderBuilder {
        private String order;
        private String mainTable;
        private boolean ascending;
        private List<OrderTerm> terms;

        public OrderBuilder(String table, boolean ascending) {
            this.mainTable = table;
            this.ascending = ascending;
            this.order = direction(ascending);
            this.terms = new ArrayList<>();
        }

        private static String direction(boolean ascending) {
            if (ascending)
                return "";
            return " DESC";
        }

        public void addDefaultTerm(String field) {
            addTerm(mainTable, field);
        }

        public void addTerm(String table, String field) {
            terms.add(new OrderTerm(table, field, order));
        }

        public void addTermDirection(String table, String field, boolean ascending) {
            terms.add(new OrderTerm(table, field, direction(ascending)));
        }

        public void addDefaultTermDirection(String field, boolean ascending) {
            terms.add(new OrderTerm(mainTable, field, direction(ascending)));
        }

        public void addDateTerm(String table, String suffix) {
            terms.add(new DateOrder(table, suffix, order));
        }

        public void addDefaultDateTerm(String suffix, boolean ascending) {
            terms.add(new DateOrder(mainTable, suffix, direction(ascending)));
        }

        public void addHourTerm(String table) {
            addDateHourTerms(table, "");
        }

        public void addDateHourTerms(String table, String suffix) {
            addDateTerm(table, suffix);
            addTerm(table, "Hour");
        }

        /**
         * Expands to Year, Month and Day with the suffix, each with this term's direction; a null
         * suffix counts as empty.
         */
        private class DateOrder extends OrderTerm {
            private String suffix;

            public DateOrder(String table, String suffix, String order) {
                super(table, null, order);
                this.suffix = suffix == null ? "" : suffix;
            }

            @Override
            public String toString() {
                return prefix + "Year" + suffix + super.order + "," + prefix + "Month" + suffix + super.order + "," + prefix + "Day" + suffix + super.order;
            }
        }

        /**
         * Follows the name-order preference as it stands at the call; the builder's direction
         * applies.
         */
        public void addNameTerm(Context context, String table, boolean middleName) {
            terms.add(new NameOrder(table, !isLastNameFirst(context), middleName, order));
        }

        public void addDefaultNameTerm(Context context, boolean middleName) {
            addNameTerm(context, this.mainTable, middleName);
        }

        /**
         * true puts FirstName first; the direction is the builder's.
         */
        public void addDefaultNameOrder(boolean middleName) {
            terms.add(new NameOrder(this.mainTable, true, middleName, order));
        }

        /**
         * false puts LastName first; the direction is still the builder's.
         */
        public void addDefaultNameOrderDesc(boolean middleName) {
            terms.add(new NameOrder(this.mainTable, false, middleName, order));
        }

        public void addCollatedTerm(String fieldName) {
            addCollatedTermPair(mainTable, fieldName);
        }

        public void addCollatedTermPair(String table, String fieldName) {
            terms.add(new OrderTerm(table, fieldName, order, true));
        }

        /**
         * Drops the leading comma; with no terms the result is an empty string.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (OrderTerm term : terms)
                builder.append(",").append(term.toString());
            return builder.length() == 0 ? "" : builder.substring(1);
        }

        /**
         * Every part gets COLLATE LOCALIZED and the builder's direction, not the direction passed
         * to the constructor; with first2Last false and middle names, ascending order reads
         * t.LastName, t.MiddleName, t.FirstName, each collated.
         */
        private class NameOrder extends OrderTerm {
            private boolean first2Last;
            private boolean allNames;

            public NameOrder(String table, boolean first, boolean middleName, String order) {
                super(table, null, order);
                this.first2Last = first;
                this.allNames = middleName;
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                if (first2Last) {
                    builder.append(prefix).append("FirstName").append(" COLLATE LOCALIZED ").append(OrderBuilder.this.order).append(",");
                    if (allNames)
                        builder.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(OrderBuilder.this.order).append(",");
                    builder.append(prefix).append("LastName");
                } else {
                    builder.append(prefix).append("LastName").append(" COLLATE LOCALIZED ").append(OrderBuilder.this.order).append(",");
                    if (allNames)
                        builder.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(OrderBuilder.this.order).append(",");
                    builder.append(prefix).append("FirstName");
                }
                builder.append(" COLLATE LOCALIZED ").append(OrderBuilder.this.order);
                return builder.toString();
            }
        }

        /**
         * An empty or null table gives no prefix; with addCollate a descending field reads t.Name
         * COLLATE LOCALIZED  DESC.
         */
        private class OrderTerm {
            private String order;
            protected String prefix;
            private String fieldName;
            private String table;
            private boolean addCollate = false;

            public OrderTerm(String table, String field, String order) {
                this.table = table;
                this.prefix = StringUtils.isEmpty(table) ? "" : table.concat(".");
                this.fieldName = field;
                this.order = order;
            }

            public OrderTerm(String table, String field, String order, boolean addCollate) {
                this(table, field, order);
                this.addCollate = addCollate;
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append(prefix).append(fieldName);
                if (this.addCollate)
                    builder.append(" COLLATE LOCALIZED ");
                return builder.append(order).toString();
            }
        }
    }

    /**
     * Splits a full name into parts following the name-order preference. One part is the first
     * name, or the last name when last names come first; two parts split between both. With three
     * or more parts and no middle name, the leading name takes half the parts rounded down: "A B C
     * D E" gives leading "A B" and trailing "C D E".
     */
    public static class NameParts {
        public String lastName;
        public String middleName;
        public String firstName;

        public NameParts(Context context, String name, boolean withMiddle) {
            if (name == null)
                name = "";
            name = name.trim();
            // Runs of spaces produce empty parts that count toward the length; an empty name gives
            // one empty part.
            String[] parts = name.split(" ");
            if (isLastNameFirst(context)) {
                switch (parts.length) {
                    case 1:
                        firstName = null;
                        lastName = parts[0];
                        break;

                    case 2:
                        firstName = parts[1];
                        lastName = parts[0];
                        break;

                    // With withMiddle, the first part leads, the last trails and everything
                    // between becomes the middle name: "A B C D" gives A, "B C" and D. middleName
                    // stays null in every other case.
                    default:
                        int firstIndex;
                        if (withMiddle)
                            firstIndex = 1;
                        else {
                            firstIndex = parts.length / 2;
                        }
                        StringBuilder subName = new StringBuilder();
                        for (int i = 0; i <= firstIndex - 1; i++) {
                            subName.append(parts[i]).append(" ");
                        }
                        lastName = subName.toString().trim();
                        if (withMiddle) {
                            subName = new StringBuilder();
                            for (int i = 1; i <= parts.length - 2; i++) {
                                subName.append(parts[i]).append(" ");
                            }
                            middleName = subName.toString().trim();
                            firstIndex = parts.length - 1;
                        }
                        subName = new StringBuilder();
                        for (int i = firstIndex; i <= parts.length - 1; i++) {
                            subName.append(parts[i]).append(" ");
                        }
                        firstName = subName.toString().trim();
                        break;
                }
            } else {
                switch (parts.length) {
                    case 1:
                        firstName = parts[0];
                        lastName = null;
                        break;

                    case 2:
                        firstName = parts[0];
                        lastName = parts[1];
                        break;

                    default:
                        int firstIndex;
                        if (withMiddle)
                            firstIndex = 1;
                        else {
                            firstIndex = parts.length / 2;
                        }
                        StringBuilder subName = new StringBuilder();
                        for (int i = 0; i <= firstIndex - 1; i++) {
                            subName.append(parts[i]).append(" ");
                        }
                        firstName = subName.toString().trim();
                        if (withMiddle) {
                            subName = new StringBuilder();
                            for (int i = 1; i <= parts.length - 2; i++) {
                                subName.append(parts[i]).append(" ");
                            }
                            middleName = subName.toString().trim();
                            firstIndex = parts.length - 1;
                        }
                        subName = new StringBuilder();
                        for (int i = firstIndex; i <= parts.length - 1; i++) {
                            subName.append(parts[i]).append(" ");
                        }
                        lastName = subName.toString().trim();
                        break;
                }
            }
        }
    }

    /**
     * Columns render as table.column AS alias, or without the table for raw and sum columns, so
     * cursor column names equal the aliases.
     */
    public static class SelectBuilder {
        private String table;
        private List<Column> columns;

        public SelectBuilder(String mainTable) {
            this.table = mainTable;
            this.columns = new ArrayList<>();
        }

        public void addColumn(String columnName) {
            addAliasedColumn(columnName, columnName);
        }

        public void addAliasedColumn(String columnName, String alias) {
            addTermColumn(table, columnName, alias);
        }

        public void addTermColumn(String termName, String columnName, String alias) {
            Column column = new Column(termName, columnName, alias);
            columns.add(column);
        }

        public void addAddressColumns() {
            addColumn("Street");
            addColumn("City");
            addColumn("dbl_NE_Latitude");
            addColumn("dbl_NE_Longitude");
            addColumn("dbl_SW_Latitude");
            addColumn("dbl_SW_Longitude");
        }

        public void addRawColumn(String columnName, String alias) {
            Column column = new Column(null, columnName, alias);
            columns.add(column);
        }

        public void addSumColumn(String columnName) {
            addSumAliasColumn(columnName, columnName);
        }

        public void addSumAliasColumn(String columnName, String alias) {
            addSumTerm(table, columnName, alias);
        }

        public void addSumTerm(String termName, String columnName, String alias) {
            // addSumTerm("t", "Amount", "Total") gives Sum(t.Amount) AS Total; a null termName
            // leaves Amount unqualified.
            Column column = new Column(null, "Sum(".concat(qualify(termName, columnName)).concat(")"), alias);
            columns.add(column);
        }

        public void addDateColumns() {
            addDateColumnsFor("");
        }

        public void addDateColumnsFor(String suffix) {
            addDateColumnSet(table, suffix);
        }

        public void addDateColumnSet(String termName, String suffix) {
            addTermColumn(termName, "Year".concat(suffix), "Year".concat(suffix));
            addTermColumn(termName, "Month".concat(suffix), "Month".concat(suffix));
            addTermColumn(termName, "Day".concat(suffix), "Day".concat(suffix));
        }

        /**
         * One entry per column, in the form SQLiteDatabase.query accepts as a column array.
         */
        public String[] toColumnArray() {
            List<String> names = new ArrayList<>();
            for (Column column : columns)
                names.add(column.toString());
            return toArray(names);
        }

        /**
         * Joins with ", " and cuts the first character, leaving a leading space: " t._id AS _id,
         * t.Name AS Name". At least one column is needed; with none, substring(1) throws
         * StringIndexOutOfBoundsException.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (Column column : columns)
                builder.append(", ").append(column.toString());
            return builder.substring(1);
        }

        public class Column {
            private String table;
            private String column;
            private String alias;

            public Column(String table, String column, String alias) {
                this.table = table;
                this.column = column;
                this.alias = alias;
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                if (table != null)
                    builder.append(table).append(".");
                builder.append(column).append(" AS ").append(alias);
                return builder.substring(0);
            }
        }
    }

    /**
     * Handed to the application when a restore succeeds.
     */
    public interface BackupListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Connects SQLiteOpenHelper to the owning adapter: creation, versioned upgrade steps and
     * refusal to downgrade.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        private final Context context;
        private final DbAdapter owner;
        private final int version;

        OpenHelper(DbAdapter owner, String name, int version) {
            super(owner.context, name, null, version);
            this.context = owner.context;
            this.owner = owner;
            this.version = version;
        }

        /**
         * The credential tables come first, then the subclass schema; an SQLException is printed
         * and swallowed, so opening carries on.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                createTables(db);
                owner.onDatabaseCreate(db);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Throwing here makes getReadableDatabase or getWritableDatabase fail, which openDatabase
         * catches as DowngradeException.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            throw new DowngradeException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
        }

        /**
         * When the subclass returns true, onDatabaseOpen runs once per version after oldVersion up
         * to newVersion: 3 to 5 calls it with 4 and then 5. A failing step is logged and the next
         * still runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (owner.onDatabaseUpgrade(db, oldVersion, newVersion)) {
                Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will ???");
                while (++oldVersion <= newVersion) {
                    try {
                        owner.onDatabaseOpen(db, oldVersion);
                    } catch (Exception e) {
                        ErrorLogger.logError(e, context);
                    }
                }
            }
        }
    }

    /**
     * A subclass of SQLiteException so openDatabase can tell a downgrade apart from other open
     * failures.
     */
    private static class DowngradeException extends SQLiteException {
        public DowngradeException(String error) {
            super(error);
        }
    }

}
