/*
 * Robolectric tests that drive the real screens through the Screens helpers to check three backup
 * paths: the local backup file written automatically or by hand and restored from settings, a
 * backup file handed over by another app, and the online backup turned on from the weekly prompt
 * and restored from the drawer. The static helpers are shared by all three. addPublisher makes a
 * database change through the publisher editor, and publishersIn reads first names from any SQLite
 * file, so every check compares a backup file or the live database by its content. nextDialog and
 * the wait loops poll for work that finishes off the main thread and posts back to it.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.db.DbAdapter;
import app.online.OnlineBackup;

import com.service.common.preferences.LocalBDPreference;
import com.service.common.preferences.MainPreferencesBase;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The database backup: written after a change when the automatic backup is on, or by hand, and
 * brought back by a restore.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    // A new publisher, typed in the editor that the drawer opens.
    static void addPublisher(MainActivity main, String name) throws Exception {
        // The drawer tap only records the editor's intent in Robolectric, so the next line builds
        // that activity from it.
        Screens.tapDrawer(main, -3);
        PublisherDetailSave editor = Robolectric.buildActivity(PublisherDetailSave.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.editTextFirstName)).setText(name);
        // Saving goes through the editor's own menu item, so the same insert path as in the app
        // runs.
        shadowOf(editor).clickMenuItem(R.id.item_save);
        // Running the posted work lets the save, and anything it schedules, take place before the
        // caller checks the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes any database file, the backup or the live one, and returns its publishers' first
     * names; ordering by _id gives insertion order, such as ["Ann", "Bob"].
     */
    static List<String> publishersIn(File database) {
        List<String> names = new ArrayList<>();
        // Opening read-only keeps the check from changing the backup it inspects.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT FirstName FROM publishers ORDER BY _id", null)) {
            while (cursor.moveToNext())
                names.add(cursor.getString(0));
        } finally {
            // Closes the database even when the query throws; try-with-resources closes the cursor
            // before this runs.
            db.close();
        }
        return names;
    }

    @Test
    public void aBackupIsWrittenAfterAChangeOrByHandAndTheRestoreBringsItBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Screens.launch();
        MainPreferencesBase local = Screens.openSettings(main, "PREFS_LOCALBD");
        // Both the manual and the automatic backup write to this file, and the settings summary
        // must show the same path.
        File backup = LocalBDPreference.GetBackupUri(app).backupFile;
        assertEquals(backup.getPath(), local.findPreference("prefDBBackup").getSummary());

        // Automatic: 2 seconds after the change.
        Screens.tap(local, "prefDBLocalBackupAuto");
        // Automatic backup was switched on by the tap above, so this change should schedule a
        // backup.
        addPublisher(main, "Ann");
        // Advances the main looper's clock by the 2 seconds the backup waits, so the delayed task
        // runs before the file is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("Ann"), publishersIn(backup));
        // Switched off, a change leaves the backup as it was.
        Screens.tap(local, "prefDBLocalBackupAuto");
        // The second tap switched automatic backup off, so Bob must not reach the file.
        addPublisher(main, "Bob");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("Ann"), publishersIn(backup));

        // By hand.
        Screens.tap(local, "prefDBBackup");
        // The manual backup reports the file's path in a toast and writes the current data, Bob
        // included.
        assertEquals(app.getString(R.string.com_BackupSaved_2, backup.getPath()), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann", "Bob"), publishersIn(backup));

        // The restore drops what came after the backup.
        addPublisher(main, "Carl");
        // Carl exists only in the live database, so the restore is expected to drop him; it asks
        // for confirmation first.
        Screens.tap(local, "prefDBRestore");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore runs from posted work, so the looper must be idle before its toast and the
        // database are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.com_BackupRestored_2), ShadowToast.getTextOfLatestToast());
        // The live database, not the backup, must now hold the backup's contents.
        assertEquals(Arrays.asList("Ann", "Bob"), publishersIn(DbAdapter.databaseFile(app)));
    }

    @Test
    public void theAppOpenedWithABackupFileRestoresItAndShowsItsPublishers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Screens.launch();
        addPublisher(main, "Ann");
        File copy = new File(app.getCacheDir(), "sent.db");
        // The copy holds only Ann, and Bob is added after it, so a restore from the copy is proven
        // by Bob's absence.
        DbAdapter.backupTo(app, true, false, copy);
        addPublisher(main, "Bob");

        // Another app sends the file: Android hands it to the main screen, opened or sent.
        Uri sent = ReportScreen.contentUri(copy);
        // The type comes from the content resolver, the same source another app's intent would
        // use, so the manifest's filters are matched against it.
        String type = app.getContentResolver().getType(sent);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(sent, type);
        // A VIEW intent with this type must resolve to the main screen.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, sent);
        ResolveInfo handler = app.getPackageManager().resolveActivity(send, 0);
        // Starting the class that resolution chose, rather than MainActivity by name, tests the
        // component the manifest routes SEND to.
        Robolectric.buildActivity(MainActivity.class, send.setClassName(app, handler.activityInfo.name)).setup().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.com_BackupRestored_2)));
        // The restore replaced the live database with the copy, so Bob is gone.
        assertEquals(Arrays.asList("Ann"), publishersIn(DbAdapter.databaseFile(app)));
    }

    // Runs the main looper until the latest dialog is a shown one other than this and no progress.
    static AlertDialog nextDialog(AlertDialog after) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, for dialogs posted by background work; a
        // ProgressDialog is skipped because it is also an AlertDialog.
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != after && !(dialog instanceof ProgressDialog) && dialog.isShowing())
                return dialog;
            Thread.sleep(10);
        }
        // Fails the test instead of returning null when nothing new appeared in time.
        throw new AssertionError("no dialog");
    }

    @Test
    public void theWeeklyPromptTurnsOnTheOnlineBackupAndTheDrawerRestoresOneOfIts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed 11 days ago, this version seen already: the week's prompt is the online backup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("FirstInstall", System.currentTimeMillis() / 1000 - 11 * 86400)
                .putInt("lastVersion", 1).putInt("LastSDK", Build.VERSION.SDK_INT).commit();
        // FirstInstall is stored in seconds: 11 × 86,400 = 950,400 seconds before now.
        MainActivity main = Screens.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.com_prefDBOnlineCategory_2), shadowOf(prompt).getTitle().toString());
        // Accepting the prompt opens the online settings for a result, which the next lines build
        // from the recorded intent.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        MainPreferencesBase online = Robolectric.buildActivity(MainPreferencesBase.class, opened.intent).setup().get();
        Screens.tap(online, "prefDBOnlineAccountDefault");
        Screens.tap(online, "prefDBOnlineBackupAuto");
        Screens.tap(online, "prefDBOnlineRestoreMenu");
        // Handing back a cancelled result lets the main screen go on as it would after the user
        // leaves the settings.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);

        // A change goes to the drive 2 seconds later.
        addPublisher(main, "Ann");
        // The 2 second wait starts the upload; the upload itself finishes off the main thread,
        // hence the polling below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OnlineBackup drive = new OnlineBackup(app);
        // Polls up to about 5 seconds; if the list is still empty, get(0) below throws and the
        // test fails.
        for (int wait = 0; wait < 500 && drive.listBackups().isEmpty(); wait++)
            Thread.sleep(10);
        String backup = drive.listBackups().get(0);
        // Turning automatic backup off keeps Bob out of the drive, so the online backup holds only
        // Ann.
        Screens.tap(online, "prefDBOnlineBackupAuto");
        addPublisher(main, "Bob");

        // Drawer "restore": the drive's backups, the one picked, confirmed, restored.
        Screens.tapDrawer(main, -8);
        // The picker is the first shown dialog after the prompt, found by polling because the list
        // of backups is loaded in the background.
        AlertDialog picker = nextDialog(prompt);
        // The only backup listed must be the one uploaded above.
        assertEquals(backup, picker.getListView().getAdapter().getItem(0));
        shadowOf(picker).clickOnItem(0);
        AlertDialog confirm = nextDialog(picker);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore finishes in the background and posts its toast, so the main looper is run on
        // each round until it shows or 500 rounds pass.
        for (int wait = 0; wait < 500 && !ShadowToast.showedToast(app.getString(R.string.com_BackupRestored_2)); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Bob, added after the upload, is dropped by the restore.
        assertEquals(Arrays.asList("Ann"), publishersIn(DbAdapter.databaseFile(app)));
    }
}
