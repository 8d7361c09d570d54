/*
 * Takes one return visit end to end through the real database and reminder scheduling, with
 * Robolectric shadows of the alarm and notification services. Setup uses two database sessions:
 * the first adds a publisher, and the second is opened with that publisher's info so the person
 * and visit are added under it. After scheduleReminders, the test sends the next alarm's
 * PendingIntent itself and idles the main looper so the receiver has posted before the
 * notification is looked up by the visit's id. The tap, then each of the two actions, is sent in
 * turn, and the end state is checked in both the alarm service and the stored Remind column.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.service.common.CommonUtils.DateValue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The return-visit reminder: the alarm set for a visit fires the receiver, which posts the
 * visit's notification; its buttons postpone it or turn it off, a tap opens the person.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnVisitReminderTest {

    @Test
    public void theAlarmPostsTheVisitAndItsButtonsPostponeAndTurnItOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow keeps the visit in the future, so an hour before 18:00 is still ahead whatever
        // time of day the test runs.
        DateValue next = new DateValue(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        ReportDatabase db = new ReportDatabase(app, false).withVersionUpgrade();
        long publisher = db.insertPublisherByName("John Smith");
        db.close();
        // Reopened with the new publisher's info so the person and visit inserted next belong to
        // that publisher.
        db = new ReportDatabase(app, false, new ReportUtils.PublisherInfo(publisher, "John Smith", true)).withVersionUpgrade();
        long person = db.insertInterestedName("Ana Silva", 0);
        // Reminder 1 hour before (bit 1).
        long visit = db.insertReturnVisit(person, 0, false, db.buildReturnVisitValues(person, next, "", "First talk", 1, 0, next, "18:00", "Bring the booklet", 2, ""));
        db.close();
        // Scheduling is a separate step from the insert; the mask 2 passed here is the same value
        // stored with the visit above.
        ReturnVisitEditFragment.scheduleReminders(app, visit, next, "18:00", 2, person, false);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the PendingIntent directly fires the reminder without moving the clock; the idle
        // lets the broadcast reach its receiver before the notification is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(ReportUtils.returnVisitNotificationId(visit));
        assertNotNull(shown);
        assertEquals("Ana Silva", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bring the booklet", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action 0 postpones and action 1 turns the reminder off, as the steps below use them.
        assertEquals(2, shown.actions.length);

        // Tap: the person's details.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(InterestedDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The card is built from the very intent the tap started, so it opens on the person the
        // visit belongs to.
        InterestedDetailActivity card = Robolectric.buildActivity(InterestedDetailActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana Silva", card.getSupportActionBar().getSubtitle().toString());

        // Postpone: gone, and an exact alarm 2 hours on (the visit is more than 12 hours away).
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(ReportUtils.returnVisitNotificationId(visit)));
        // The expected time is taken after the postpone ran, so the one-minute tolerance covers
        // the gap between the receiver's clock read and this one.
        long in2h = System.currentTimeMillis() + 2 * AlarmManager.INTERVAL_HOUR;
        assertTrue(Math.abs(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - in2h) < 60000);

        // Turn off: the reminder is cleared and no alarm is left.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no alarm at all is left, including the postponed one set just before.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        db = new ReportDatabase(app, true).withVersionUpgrade();
        Cursor row = db.queryReturnVisitDetail(visit);
        row.moveToFirst();
        // Turning off stores 0, replacing the mask 2 saved when the visit was inserted.
        assertEquals(0, row.getInt(row.getColumnIndex("Remind")));
        row.close();
        db.close();
    }
}
