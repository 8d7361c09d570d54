/*
 * Receives the app's reminder broadcasts and turns them into notifications or new alarms. Static
 * helpers build the PendingIntents for the monthly report alarm, its notification, and a
 * notification for each return visit. The postpone and dismiss buttons on those notifications are
 * broadcasts back to this same receiver. onReceive dispatches on the action string, so each action
 * set when an intent is built must match one that onReceive checks. Scheduling and cancelling the
 * report alarm both go through getReportPendingIntent, so they address the same pending alarm.
 */
package com.service.reports;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import reminder.BaseReminderReceiver;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.GeneralPreference;
import util.ErrorLogger;
import androidx.core.app.TaskStackBuilder;
import notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BaseReminderReceiver {

    /**
     * The action and request code are the same on every call, so the PendingIntent that schedules
     * the alarm matches the one that cancels or replaces it. FLAG_UPDATE_CURRENT updates an
     * existing match in place rather than making a second one.
     */
    private static PendingIntent getReportPendingIntent(final Context context) {
        return createNotifyIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelReportAlarm(final Context context) {
        BaseReminderReceiver.cancelAlarm(context, getReportPendingIntent(context));
    }

    /**
     * Builds an explicit broadcast to this receiver with the report notify action. onReceive
     * answers that action by showing the report notification and scheduling the next month. The
     * caller chooses the flags.
     */
    public static PendingIntent createNotifyIntent(Context context, final int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.service.report.notify");
        return AppUtils.createBroadcastPendingIntent(context, ReportUtils.REPORT_ALARM_REQUEST_CODE, intent, flags);
    }

    /**
     * The back stack holds only the interested-person detail screen. The request code comes from
     * the visit id, so each visit gets its own PendingIntent. FLAG_CANCEL_CURRENT drops any
     * earlier intent for that visit, so a tap never delivers old extras.
     */
    private static PendingIntent buildReturnVisitIntent(Context context, ReportUtils.PublisherInfo publisher, long idInterested, String interestedName, int student, int favorite, long idVisit, long idService) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(ReportUtils.createInterestedDetailIntent(publisher, context, idInterested, interestedName, student, favorite, idVisit, idService, false));
        return AppUtils.createStackPendingIntent(stackBuilder, ReportUtils.returnVisitOpenRequestCode(idVisit), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent getMainActivityIntent(Context context) {
        // The extra key reuses the notify action string, with true as its value, and is put on an
        // intent for MainActivity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.service.report.notify", true);
        return AppUtils.createActivityPendingIntent(context, ReportUtils.REPORT_OPEN_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows the report reminder under the fixed REPORT_NOTIFICATION_ID, so a new one replaces the
     * old and rescheduleReportAlarm can remove it by that id. The postpone button sends the report
     * delay action, which onReceive passes to rescheduleReportAlarm. Auto-cancel removes the
     * notification when it is tapped.
     */
    public static void showReportNotification(Context context) {
        Intent delayIntent = new Intent(context, AlarmReceiver.class);
        delayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        delayIntent.setAction("com.service.report.delay");
        // With flags 0, a PendingIntent that already exists for this request code and intent is
        // reused as it is.
        PendingIntent delayPending = AppUtils.createBroadcastPendingIntent(context, ReportUtils.REPORT_DELAY_REQUEST_CODE, delayIntent, 0);
        NotificationHelper.NotificationAction postponeAction = new NotificationHelper.NotificationAction(R.drawable.button_remind_later, context.getString(R.string.command_postpone), delayPending);
        NotificationChannel channel = NotificationHelper.createChannel(context, "ReminderReport", R.string.channel_reminder_report);
        NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder(context, channel);
        builder.setContentTitle(context.getString(R.string.notification_title_report));
        builder.setContentText(context.getString(R.string.notification_button_remind));
        builder.setSubText(context.getString(R.string.notification_title_report));
        builder.setSmallIcon(R.drawable.ic_notify_report);
        builder.setColor(context.getResources().getColor(R.color.notification_fore_color));
        builder.addAction(postponeAction);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setTicker(ReportUtils.getReminderTitle(context));
        builder.setContentIntent(getMainActivityIntent(context));
        builder.show(context, ReportUtils.REPORT_NOTIFICATION_ID);
    }

    /**
     * Loads the visit's row as a Bundle and shows nothing when the load returns null. hoursRemind
     * is passed through into the delay intent, so the postponed alarm carries the same value.
     */
    private static void showReturnVisitNotification(Context context, long idReturnVisit, int hoursRemind) {
        Bundle returnVisitInfo = ReportUtils.loadReturnVisitBundle(idReturnVisit, context);
        if (returnVisitInfo != null) {
            long idPublisher = returnVisitInfo.getLong("idPublisher", -1L);
            ReportUtils.PublisherInfo publisher = new ReportUtils.PublisherInfo(context, idPublisher, true);
            CommonUtils.DateValue nextVisitDate = new CommonUtils.DateValue(returnVisitInfo, "Next");
            long idInterested = returnVisitInfo.getLong("idInterested");
            long idService = returnVisitInfo.getLong("idService");
            String interestedName = returnVisitInfo.getString("FullName");
            int student = returnVisitInfo.getInt("Student");
            int favorite = returnVisitInfo.getInt("Favorite");
            String details = returnVisitInfo.getString("DescriptionNext");
            String nextHour = returnVisitInfo.getString("HourNext");
            // A missing hour becomes an empty string so the concat below and toTimeMillis both
            // receive a string.
            if (nextHour == null) nextHour = "";
            List<String> lines = new ArrayList<>();
            lines.add(returnVisitInfo.getString("Description"));
            lines.add(returnVisitInfo.getString("DescriptionNext"));
            // The third line is the formatted date, a space, then the hour. With no hour it ends
            // in a space.
            lines.add(nextVisitDate.toDateString(context).concat(" ").concat(nextHour));
            NotificationChannel channel = NotificationHelper.createChannel(context, "ReminderReturnVisit", R.string.return_visits);
            NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder(context, channel);
            builder.setContentTitle(interestedName);
            builder.setContentText(details);
            builder.setSubText(context.getString(R.string.reminder_return_visit));
            builder.setSmallIcon(R.drawable.ic_todo_return);
            builder.setColor(context.getResources().getColor(R.color.notification_fore_color));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(buildReturnVisitIntent(context, publisher, idInterested, interestedName, student, favorite, idReturnVisit, idService));
            builder.setTicker(ReportUtils.getReminderTitle(context));
            builder.setLines(lines);
            // The contact thumbnail is loaded only with READ_CONTACTS granted. Without the
            // permission, or when loading gives null, no large icon is set.
            Bitmap image = null;
            if (AppUtils.hasPermission(context, android.Manifest.permission.READ_CONTACTS)) {
                String thumbnail = returnVisitInfo.getString("thumbnailUri");
                image = ButtonContact.loadThumbnail(context, thumbnail);
            }
            if (image != null) builder.setLargeIcon(image);
            long timeVisit = ReturnVisitEditFragment.toTimeMillis(nextVisitDate, nextHour);
            long timeCurrent = Calendar.getInstance().getTimeInMillis();
            // The delay defaults to one hour and rises to two when the visit is more than 12 whole
            // hours away. A visit 13.5 hours ahead gives 13 by integer division, so 2. A visit 12
            // h 59 min ahead gives 12, so 1. A visit in the past stays at 1.
            int delayHours = 1;
            if (timeCurrent < timeVisit) {
                long diffMillis = timeVisit - timeCurrent;
                int diffHours = (int) (diffMillis / AlarmManager.INTERVAL_HOUR);
                if (diffHours > 12) delayHours++;
            }
            Intent delayIntent = new Intent(context, AlarmReceiver.class);
            delayIntent.addCategory(Intent.CATEGORY_DEFAULT);
            delayIntent.setAction("com.service.returnvisit.delay");
            delayIntent.putExtra("Hours", delayHours);
            delayIntent.putExtra("idReturnVisit", idReturnVisit);
            delayIntent.putExtra("idPublisher", publisher.getId());
            delayIntent.putExtra("HoursRemind", hoursRemind);
            // The request code depends on both the visit id and hoursRemind. FLAG_UPDATE_CURRENT
            // refreshes the Hours extra when the notification is shown again.
            PendingIntent delayPending = AppUtils.createBroadcastPendingIntent(context, ReportUtils.returnVisitDelayRequestCode(idReturnVisit, hoursRemind), delayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The plural form follows delayHours, so the label reads as one hour or two hours.
            String delayLabel = context.getResources().getQuantityString(R.plurals.hours_number, delayHours, delayHours);
            NotificationHelper.NotificationAction delayAction = new NotificationHelper.NotificationAction(R.drawable.ic_notify_delay, delayLabel, delayPending);
            builder.addAction(delayAction);
            Intent turnOffIntent = new Intent(context, AlarmReceiver.class);
            turnOffIntent.addCategory(Intent.CATEGORY_DEFAULT);
            turnOffIntent.setAction("com.service.returnvisit.turnoff");
            turnOffIntent.putExtra("idReturnVisit", idReturnVisit);
            turnOffIntent.putExtra("idPublisher", publisher.getId());
            // The request code here depends only on the visit id, so there is one dismiss intent
            // per visit.
            PendingIntent turnOffPending = AppUtils.createBroadcastPendingIntent(context, ReportUtils.returnVisitTurnOffRequestCode(idReturnVisit), turnOffIntent, 0);
            String turnOffLabel = context.getString(R.string.dismiss_notification);
            NotificationHelper.NotificationAction turnOffAction = new NotificationHelper.NotificationAction(R.drawable.button_turnoff, turnOffLabel, turnOffPending);
            builder.addAction(turnOffAction);
            // The notification id is per visit. delayReturnVisit and onTurnOffReturnVisit use the
            // same id to remove it.
            builder.show(context, ReportUtils.returnVisitNotificationId(idReturnVisit));
        }
    }

    private static void showReturnVisitFromBundle(Context context, Bundle bundle) {
        // Missing extras fall back to 0 hours and visit id -1.
        int hoursRemind = bundle.getInt("HoursRemind", 0);
        long idReturnVisit = bundle.getLong("idReturnVisit", -1);
        showReturnVisitNotification(context, idReturnVisit, hoursRemind);
    }

    public static void scheduleReportIfEnabled(Context context) {
        boolean enabled = GeneralPreference.IsRemindReportEnabled(context);
        scheduleReport(context, enabled);
    }

    /**
     * When enabled, sets the alarm for noon on the first day of next month. Called on 15 March,
     * the month is added first, giving 15 April, and then the date is set to 1, giving 1 April
     * 12:00:00.000. When disabled, the pending report alarm is cancelled instead.
     */
    public static void scheduleReport(Context context, boolean enabled) {
        if (enabled) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            PendingIntent pending = getReportPendingIntent(context);
            scheduleAlarm(context, cal, pending);
        }
        else cancelReportAlarm(context);
    }

    /**
     * Postpones the monthly report reminder by one day.
     */
    private void rescheduleReportAlarm(Context context) {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Postpone removes the report notification under the id it was shown with (REPORT_NOTIFICATION_ID).
        // It then sets the alarm for the same time of day tomorrow.
        notificationManager.cancel(ReportUtils.REPORT_NOTIFICATION_ID);
        // This alarm uses the same PendingIntent as the monthly one, so it replaces the alarm for
        // the first of next month. When it fires as a notify action, onReceive sets the monthly
        // alarm again.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        PendingIntent pending = getReportPendingIntent(context);
        scheduleAlarm(context, cal, pending);
    }

    /**
     * withVersionUpgrade runs before clearRemind. Any failure is logged and not rethrown, and the
     * database is closed in finally whether or not the clear succeeded.
     */
    private void cancelReturnVisit(Context context, long idReturnVisit) {
        ReportDatabase db = new ReportDatabase(context, false);
        try {
            db.withVersionUpgrade();
            db.clearRemind(idReturnVisit);
        } catch (Exception e) {
            ErrorLogger.logError(e, context);
        }
        finally {
            db.close();
        }
    }

    /**
     * Reads the visit, publisher, remind hours and delay hours that showReturnVisitNotification
     * put on the delay intent. It removes the visit's notification and sets an exact alarm that
     * many hours from now.
     */
    private void delayReturnVisit(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        long idReturnVisit = bundle.getLong("idReturnVisit");
        long idPublisher = bundle.getLong("idPublisher");
        int hoursRemind = bundle.getInt("HoursRemind");
        int hoursDelay = bundle.getInt("Hours");
        NotificationManager mgr =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(ReportUtils.returnVisitNotificationId(idReturnVisit));
        Calendar calendar = Calendar.getInstance();
        // With Hours = 2 at 23:30, the alarm lands at 01:30 the next day, because Calendar rolls
        // the date over.
        calendar.add(Calendar.HOUR, hoursDelay);
        // ReturnVisitEditFragment builds the alarm's intent, and hoursRemind is passed back
        // unchanged.
        PendingIntent alarmIntent = ReturnVisitEditFragment.createAlarmIntent(context, idReturnVisit, idPublisher, hoursRemind);
        scheduleExactAlarm(context, calendar, alarmIntent);
    }

    /**
     * Dismiss handler. It removes the visit's notification, then stops all reminders for the visit
     * and its publisher.
     */
    private void onTurnOffReturnVisit(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        long idReturnVisit = bundle.getLong("idReturnVisit");
        long idPublisher = bundle.getLong("idPublisher");
        NotificationManager mgr =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(ReportUtils.returnVisitNotificationId(idReturnVisit));
        // The reminder is cleared in the database before cancelAllReminders runs for the publisher.
        cancelReturnVisit(context, idReturnVisit);
        ReturnVisitEditFragment.cancelAllReminders(context, idPublisher, idReturnVisit);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // A broadcast with no action is ignored.
        if (action == null) return;
        // Each action string here matches one set on an intent built by the helpers above.
        if (action.equals("com.service.returnvisit.delay"))
            delayReturnVisit(context, intent);
        else if (action.equals("com.service.returnvisit.turnoff"))
            onTurnOffReturnVisit(context, intent);
        else if (action.equals("com.service.returnvisit.notify"))
            showReturnVisitFromBundle(context, intent.getExtras());
        else if (action.equals("com.service.report.delay"))
            rescheduleReportAlarm(context);
        // No alarm outlives a restart: the report reminder is set again when it is on.
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED) && ((MyApplication) context.getApplicationContext()).needsReminderSchedule(context))
            scheduleReport(context, true);
        else if (action.equals("com.service.report.notify")) {
            // Shows the reminder and then sets next month's alarm. If the preference has been
            // turned off, scheduleReportIfEnabled cancels the alarm instead.
            showReportNotification(context);
            scheduleReportIfEnabled(context);
        }
    }

}
