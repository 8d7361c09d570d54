package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;

import com.service.common.preferences.MainPreferencesBase;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The monthly report reminder, switched in the general settings: set, fired, postponed, tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportReminderTest {

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    // A tap on the row of the list whose item has this id, once the list's loader has filled it.
    static void tapRow(ListView list, long id) throws InterruptedException {
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == id) {
                    list.performItemClick(null, i, id);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no row " + id);
    }

    // A tap on the setting with this key in the screen's list.
    static void tap(PreferenceActivity screen, String key) {
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.getPreferenceScreen().onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    static long firstOfNextMonthAtNoon(int monthsAhead) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MONTH, monthsAhead);
        at.set(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 12);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    @Test
    public void switchedOnInTheSettingsItIsSetFiresAndComesBackNextMonth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = launch();
        // On by default: the start sets it.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(firstOfNextMonthAtNoon(1), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        tapRow(drawer, -10);
        Intent settings = shadowOf(main).getNextStartedActivity();
        MainPreferencesBase list = Robolectric.buildActivity(MainPreferencesBase.class, settings).setup().get();
        tap(list, "PREFS_GENERAL");
        Intent general = shadowOf(list).getNextStartedActivity();
        assertEquals("PREFS_GENERAL", general.getAction());
        MainPreferencesBase screen = Robolectric.buildActivity(MainPreferencesBase.class, general).setup().get();

        CheckBoxPreference remind = (CheckBoxPreference) screen.findPreference("prefConfRemindReport");
        assertTrue(remind.isChecked());
        // Off: no alarm.
        tap(screen, "prefConfRemindReport");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefConfRemindReport", true));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // On: the notification permission is asked first; granted, the alarm is set.
        tap(screen, "prefConfRemindReport");
        assertFalse(remind.isChecked());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        screen.onRequestPermissionsResult(1928, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(remind.isChecked());
        assertEquals(firstOfNextMonthAtNoon(1), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // It fires (and is gone): the notification, and the next month's alarm.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(ReportUtils.NEGATIVE_TWO);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.notification_title_report), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(firstOfNextMonthAtNoon(1), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // The tap opens the main screen.
        shown.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertTrue(tapped.getBooleanExtra("com.service.report.notify", false));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // It opens on the month just ended and offers to send its report at once.
        MainActivity fromTap = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        for (int wait = 0; wait < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.rpt_SendReport), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        DateValue lastMonth = CommonUtils.now();
        lastMonth.addMonths(-1);
        TextView period = (TextView) ((ViewGroup) fromTap.getSupportActionBar().getCustomView()).getChildAt(1);
        assertEquals(CommonUtils.getGroupLabel(app, lastMonth, 1), period.getText().toString());

        // Postpone: gone, and the alarm tomorrow.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(ReportUtils.NEGATIVE_TWO));
        long tomorrow = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        assertTrue(Math.abs(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - tomorrow) < 60000);
    }
}
