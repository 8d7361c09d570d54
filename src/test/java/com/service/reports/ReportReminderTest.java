/*
 * Follows the monthly report alarm from the first launch, through the switch in the general
 * settings, its firing, the tap on its notification and the postpone action. All of it is checked
 * against Robolectric's shadow AlarmManager and NotificationManager. firstOfNextMonthAtNoon gives
 * the trigger time that each scheduled alarm is compared with. The single test depends on its
 * order: the settings screen must exist before the switch is tapped, the alarm must fire before
 * its notification's intents can be sent, and the tap's intent is what builds the second
 * MainActivity.
 */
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
import android.preference.PreferenceManager;
import android.view.ViewGroup;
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

    /**
     * The months are added before the day is set to 1. Clamping a date such as the 31st therefore
     * cannot push the result past the intended month, and with 1 the result is noon on the first
     * of the next month.
     */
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
        MainActivity main = Screens.launch();
        // On by default: the start sets it.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Starting the app is enough to schedule the alarm, because the preference defaults to on.
        assertEquals(firstOfNextMonthAtNoon(1), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        MainPreferencesBase screen = Screens.openSettings(main, "PREFS_GENERAL");

        CheckBoxPreference remind = (CheckBoxPreference) screen.findPreference("prefConfRemindReport");
        assertTrue(remind.isChecked());
        // Off: no alarm.
        Screens.tap(screen, "prefConfRemindReport");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefConfRemindReport", true));
        // Turning the switch off removes the scheduled alarm, not only the preference.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // On: the notification permission is asked first; granted, the alarm is set.
        Screens.tap(screen, "prefConfRemindReport");
        // The box stays unchecked while the notification permission is pending, so the switch only
        // turns on once the permission is granted.
        assertFalse(remind.isChecked());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric only records the permission request. The test therefore grants it on the
        // shadow app and calls the result callback by hand, using the request code the screen
        // expects.
        screen.onRequestPermissionsResult(1928, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(remind.isChecked());
        assertEquals(firstOfNextMonthAtNoon(1), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // It fires (and is gone): the notification, and the next month's alarm.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(ReportUtils.REPORT_NOTIFICATION_ID);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.notification_title_report), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // When fired, the receiver schedules the alarm again for the same coming first of the
        // month at noon.
        assertEquals(firstOfNextMonthAtNoon(1), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // The tap opens the main screen.
        shown.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // The extra marks the launch as coming from the reminder, which is what makes the screen
        // offer to send the report.
        assertTrue(tapped.getBooleanExtra("com.service.report.notify", false));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // It opens on the month just ended and offers to send its report at once.
        MainActivity fromTap = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // The send dialog appears after loading work finishes. The loop waits up to 300 rounds of
        // 10 ms, about three seconds.
        for (int wait = 0; wait < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.rpt_SendReport), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        DateValue lastMonth = CommonUtils.now();
        lastMonth.addMonths(-1);
        // The second child of the action bar's custom view shows the period, and it must be the
        // previous month's label.
        TextView period = (TextView) ((ViewGroup) fromTap.getSupportActionBar().getCustomView()).getChildAt(1);
        assertEquals(CommonUtils.getGroupLabel(app, lastMonth, 1), period.getText().toString());

        // Postpone: gone, and the alarm tomorrow.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(ReportUtils.REPORT_NOTIFICATION_ID));
        long tomorrow = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        // The postponed alarm must fall within one minute (60000 ms) of a day from now, which
        // allows for the time the test itself takes.
        assertTrue(Math.abs(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - tomorrow) < 60000);
    }
}
