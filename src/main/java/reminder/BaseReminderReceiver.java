package reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Base of the alarm receivers: sets and cancels the alarms that fire them.
 */
public class BaseReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Cancels the alarm and the pending intent itself, so a FLAG_NO_CREATE lookup finds nothing
     * afterwards.
     */
    public static void cancelAlarm(Context context, PendingIntent pending) {
        alarmManager(context).cancel(pending);
        pending.cancel();
    }

    /**
     * Wakes the device at the calendar's time; the system may shift it a little.
     */
    public static void scheduleAlarm(Context context, Calendar time, PendingIntent pending) {
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
    }

    /**
     * Fires at the calendar's time, also in idle mode. Without the exact-alarm permission (API 31
     * on) the alarm is set as an inexact one.
     */
    public static void scheduleExactAlarm(Context context, Calendar time, PendingIntent pending) {
        AlarmManager manager = alarmManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
        }
    }

    /**
     * A return-visit reminder at the given time in milliseconds, set exactly like a postponed one.
     * The visit time comes only with the reminder at the visit itself; the alarm needs only the
     * moment.
     */
    public static void schedule(Context context, long timeMillis, PendingIntent pending, String visitTime) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        scheduleExactAlarm(context, time, pending);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
