package com.service.reports;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.list.BaseBackupAgent;

import task.ReportTaskRunner;

public class MyBackupAgentLocal extends BaseBackupAgent {
    @Override
    public void onCreate() {
        super.onCreate();

        // The five named preference files are backed up together under "prefLocal".
        addHelper("prefLocal", new SharedPreferencesBackupHelper(this,
                "main", "interested", "publishers", "report", "goal"));
    }

    @Override
    public void onRestoreFinished()
    {
        super.onRestoreFinished();

        // The report alarm is scheduled again after a restore.
        AlarmReceiver.scheduleReportIfEnabled(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        // When a restored URI exists, the S4 setting and its URI are dropped. Otherwise, when file
        // access is restricted, the setting and its file path are dropped. "AlarmReturnVisits" is
        // always removed, from the "main" file where MainActivity keeps it.
        if (preferences.contains("prefReportS4Uri")) {
            editor.remove("prefReportS4");
            editor.remove("prefReportS4Uri");
        }
        else if (ReportTaskRunner.isFileAccessRestricted()) {
            editor.remove("prefReportS4");
            editor.remove("prefReportS4File");
        }

        getSharedPreferences("main", MODE_PRIVATE).edit().remove("AlarmReturnVisits").apply();

        editor.apply();
    }
}
