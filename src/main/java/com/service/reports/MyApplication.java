/*
 * Supplies the app-specific pieces a shared application base asks for: the report database, backup
 * prefix, app and database names, resource arrays, string fields and the settings pages. The three
 * keys PREFS_GENERAL, PREFS_REPORTS and PREFS_IMPORT link the preference-screen entries, the
 * preference loaders and the fragment factories, so each key must be spelled the same in every
 * method. At start and after an upgrade, it checks whether the report reminder alarm still has to
 * be scheduled.
 */
package com.service.reports;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.db.DbAdapter;

import app.list.BaseApplication;

import boot.BootHelper;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.preferences.ImportPreference;
import com.service.reports.preferences.ImportPreferenceFragment;
import com.service.reports.preferences.ReportsPreference;
import com.service.reports.preferences.ReportsPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

public class MyApplication extends BaseApplication {
    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
        // Runs in attachBaseContext, which comes before the application's onCreate, so the boot
        // helper is installed at the earliest point.
        BootHelper.install(this);
    }

    @Override
    public DbAdapter createDatabase(Context context, boolean readOnly) {
        // The adapter is returned already opened. The readOnly flag is passed straight to
        // ReportDatabase.
        DbAdapter db = new ReportDatabase(context, readOnly);
        db.open();

        return db;
    }

    @Override
    public boolean needsReminderSchedule(Context context) {
        // With reminders on, a null from createNotifyIntent under FLAG_NO_CREATE means no matching
        // pending intent exists, so the alarm still has to be set. With reminders off, the alarm
        // is cancelled as a side effect and false is returned.
        if (GeneralPreference.IsRemindReportEnabled(context)) {
            return AlarmReceiver.createNotifyIntent(context, PendingIntent.FLAG_NO_CREATE) == null;
        }

        AlarmReceiver.cancelReportAlarm(context);
        return false;
    }

    /**
     * A report reminder that is on but not set, as it is by default or after an update, is set at
     * the start.
     */
    @Override
    public void onAppStarted(Activity activity) {
        if (needsReminderSchedule(activity))
            AlarmReceiver.scheduleReport(activity, true);
    }

    @Override
    public void onAppUpgraded(Activity activity) {
        super.onAppUpgraded(activity);
        // After the base upgrade handling, the same reminder check as at start-up runs again.
        onAppStarted(activity);
    }

    @Override
    public String getBackupPrefix() { return "bkr"; }

    @Override
    public int getMonthValuesArray() { return 2130903040; }
    @Override
    public int getMonthNamesArray() { return 2130903041; }

    @Override
    public int getListNamesArray() { return 2130903048; }
    @Override
    public int getListValuesArray() { return 2130903049; }

    @Override
    public Field[] getStringFields() {
        // Returns the public fields of the generated string resource class, read by reflection.
        return R.string.class.getFields();
    }

    @Override
    public String getAppName() { return "ServiceReports"; }

    @Override
    public String getDatabaseName() {
        return "returnvisits";
    }

    @Override
    public void addExtraHeaders(List headerList, Context context) {
        // Import is added on its own as an extra header, separate from the general and reports
        // headers added in addMainHeaders.
        PreferenceActivity.Header importHeader = new PreferenceActivity.Header();
        importHeader.fragment = ImportPreferenceFragment.class.getName();
        importHeader.titleRes = R.string.pref_category_import;
        headerList.add(importHeader);
    }

    @Override
    public void addMainHeaders(List headerList) {
        PreferenceActivity.Header generalHeader = new PreferenceActivity.Header();
        generalHeader.fragment = GeneralPreferenceFragment.class.getName();
        generalHeader.titleRes = R.string.pref_category_general;
        headerList.add(generalHeader);

        PreferenceActivity.Header reportHeader = new PreferenceActivity.Header();
        reportHeader.fragment = ReportsPreferenceFragment.class.getName();
        reportHeader.titleRes = R.string.pref_category_reports;
        headerList.add(reportHeader);
    }

    @Override
    public PreferenceBase createPreference(PreferenceActivity activity, String key) {
        // Keys are compared case-sensitively. Each known key loads its XML into the activity
        // before returning the matching wrapper; an unknown key loads nothing and returns null.
        if (key.equals("PREFS_GENERAL")) {
            activity.addPreferencesFromResource(R.xml.pref_general);
            return new GeneralPreference(activity);
        }
        else if (key.equals("PREFS_REPORTS")) {
            activity.addPreferencesFromResource(R.xml.pref_reports);
            return new ReportsPreference(activity);
        }
        else if (key.equals("PREFS_IMPORT")) {
            activity.addPreferencesFromResource(R.xml.pref_import);
            return new ImportPreference(activity);
        }
        return null;
    }

    @Override
    public void addExtraPreferences(PreferenceScreen preferenceScreen, Activity activity, Class classActivity, Preference.OnPreferenceClickListener clickListener) {
        preferenceScreen.addPreference(PreferenceBase.getPreference(R.string.pref_category_import, "PREFS_IMPORT", activity, classActivity, clickListener));
    }

    @Override
    public void addMainPreferences(PreferenceScreen preferenceScreen, Activity activity, Class classActivity, Preference.OnPreferenceClickListener clickListener) {
        preferenceScreen.addPreference(PreferenceBase.getPreference(R.string.pref_category_general, "PREFS_GENERAL", activity, classActivity, clickListener));
        preferenceScreen.addPreference(PreferenceBase.getPreference(R.string.pref_category_reports, "PREFS_REPORTS", activity, classActivity, clickListener));
    }

    @Override
    public String getPreferenceFragmentName(String name)
    {
        // Returns the fragment class name for a key, or null for an unknown key. The mapping must
        // agree with createPreferenceFragment.
        Class<?> preferenceFragment;
        if (name.equals("PREFS_GENERAL")) {
            preferenceFragment = GeneralPreferenceFragment.class;
        } else if (name.equals("PREFS_REPORTS")) {
            preferenceFragment = ReportsPreferenceFragment.class;
        } else if (name.equals("PREFS_IMPORT")) {
            preferenceFragment = ImportPreferenceFragment.class;
        } else {
            return null;
        }

        return preferenceFragment.getName();
    }

    @Override
    public PreferenceFragmentBase createPreferenceFragment(String name)
    {
        PreferenceFragmentBase preferenceFragment;
        if (name.equals("PREFS_GENERAL")) {
            preferenceFragment = new GeneralPreferenceFragment();
        } else if (name.equals("PREFS_REPORTS")) {
            preferenceFragment = new ReportsPreferenceFragment();
        } else if (name.equals("PREFS_IMPORT")) {
            preferenceFragment = new ImportPreferenceFragment();
        } else {
            preferenceFragment = null;
        }

        return preferenceFragment;
    }
}
