package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android backup: a changed setting calls for it, the manifest's agent covers the settings
 * files and the database, and after a restore the reminders are set up again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void aChangedSettingCallsTheBackupWhoseAgentCoversTheSettingsFilesAndTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.tap(Screens.openSettings(Screens.launch(), "PREFS_GENERAL"), "prefConfLastNameFirst");
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        assertEquals(MyBackupAgentLocal.class.getName(), app.getApplicationInfo().backupAgentName);
        MyBackupAgentLocal agent = BackupAgentController.of(new MyBackupAgentLocal()).create().get();
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertEquals(Arrays.asList("database", "prefDefault", "prefLocal"), Arrays.asList(helpers.keySet().toArray()));
        String[] files = ReflectionHelpers.getField((SharedPreferencesBackupHelper) helpers.get("prefLocal"), "mPrefGroups");
        assertEquals(Arrays.asList("main", "interested", "publishers", "report", "goal"), Arrays.asList(files));
    }

    @Test
    public void afterARestoreTheReminderIsSetAndTheReturnVisitQuestionComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As restored from another device: the S-4 form's document, the question already answered.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.edit().putBoolean("prefReportS4", true).putString("prefReportS4Uri", "content://old/s4.pdf").commit();
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putBoolean("AlarmReturnVisits", true).commit();

        BackupAgentController.of(new MyBackupAgentLocal()).create().get().onRestoreFinished();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(ReportReminderTest.firstOfNextMonthAtNoon(1), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // The other device's document can't be read here.
        assertFalse(settings.contains("prefReportS4"));
        assertFalse(settings.contains("prefReportS4Uri"));
        // The next start asks again to be told of return visits (when notifications aren't allowed).
        assertFalse(app.getSharedPreferences("main", Context.MODE_PRIVATE).contains("AlarmReturnVisits"));
    }
}
