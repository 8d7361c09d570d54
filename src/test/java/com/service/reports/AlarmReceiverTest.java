/*
 * Checks that AlarmReceiver, on a boot broadcast, sets the monthly report reminder again only when
 * the prefConfRemindReport preference is on. It also checks that the alarm falls at noon on the
 * 1st of the next month. The receiver is called directly and the shadow AlarmManager is inspected,
 * so nothing waits for a real alarm.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;


import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private static void boot(Application app) {
        // Calls the receiver directly with the intent the system sends after a restart.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void aRestartSetsTheReportReminderAgainOnlyWhenItIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefConfRemindReport", false).commit();
        boot(app);
        // With the reminder off, no alarm is scheduled at all.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefConfRemindReport", true).commit();
        boot(app);
        // The 1st of next month at noon.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        Calendar now = Calendar.getInstance();
        // Calendar.add carries the last month into month 0 of the next year, so the month check
        // also holds at year end.
        now.add(Calendar.MONTH, 1);
        assertEquals(now.get(Calendar.MONTH), at.get(Calendar.MONTH));
        assertEquals(1, at.get(Calendar.DATE));
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
    }
}
