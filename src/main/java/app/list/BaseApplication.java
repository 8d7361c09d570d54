package app.list;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.db.DbAdapter;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Application base: hands out the database, the names and arrays of the app and its preference
 * screens, and runs the start, upgrade and restore steps.
 */
public abstract class BaseApplication extends Application {

    // Returns an opened adapter; the caller closes it.
    public abstract DbAdapter createDatabase(Context context, boolean readOnly);

    /**
     * True when the report reminder is on but not scheduled. A reminder that is off is cancelled
     * by the call.
     */
    public abstract boolean needsReminderSchedule(Context context);

    public abstract String getBackupPrefix();

    public abstract int getMonthValuesArray();

    public abstract int getMonthNamesArray();

    public abstract int getListNamesArray();

    public abstract int getListValuesArray();

    public abstract Field[] getStringFields();

    public abstract String getAppName();

    public abstract String getDatabaseName();

    public abstract void addExtraHeaders(List headerList, Context context);

    public abstract void addMainHeaders(List headerList);

    public abstract PreferenceBase createPreference(PreferenceActivity activity, String key);

    public abstract void addExtraPreferences(PreferenceScreen preferenceScreen, Activity activity, Class classActivity, Preference.OnPreferenceClickListener clickListener);

    public abstract void addMainPreferences(PreferenceScreen preferenceScreen, Activity activity, Class classActivity, Preference.OnPreferenceClickListener clickListener);

    public abstract String getPreferenceFragmentName(String name);

    public abstract PreferenceFragmentBase createPreferenceFragment(String name);

    public DbAdapter getDbAdapter(Context context, boolean readOnly) {
        return createDatabase(context, readOnly);
    }

    // Adapters are opened and closed by their users, so none is held here.
    public void closeDatabase() {
    }

    /**
     * After a restored file replaced the database: it is opened and upgraded, then the listener
     * reloads the screens.
     */
    public void onDatabaseRestored(Activity activity, DbAdapter.BackupListener listener) {
        DbAdapter.checkDatabase(activity);
        if (listener != null)
            listener.onSuccess();
    }

    public boolean isDatabaseLocked(Context context) {
        return false;
    }

    public void onAppStarted(Activity activity) {
    }

    // The first start after an update upgrades the database.
    public void onAppUpgraded(Activity activity) {
        DbAdapter.checkDatabase(activity);
    }

    // The change log: version numbers and their texts, in the same order.
    public int getIntArrayRes() {
        return R.array.changelog_versions;
    }

    public int getStringArrayRes() {
        return R.array.changelog_texts;
    }
}
