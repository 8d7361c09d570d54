/*
 * Times a day with the stopwatch: the editor's fab starts StopwatchService, and the editor's
 * fields follow the service's time. The service's foreground notification carries a pause/continue
 * action and two counting actions. Time passes by moving the main looper's clock with idleFor, and
 * the notification's PendingIntents are sent directly, as taps would. field and tap are shared
 * helpers; tap idles after sending so the service's update reaches the editor before the next
 * check.
 */
package com.service.reports;

import static com.service.reports.MainPagesTest.addPublisher;
import static com.service.reports.MainPagesTest.historyRows;
import static com.service.reports.ReportScreen.idle;
import static com.service.reports.ReportScreen.shown;
import static com.service.reports.ReportScreen.start;
import static com.service.reports.ServiceDayTest.step;
import static com.service.reports.ServiceDayTest.stopwatch;
import static com.service.reports.ServiceDayTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.service.common.CommonUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * A day of service timed with the stopwatch: the editor opened from the main screen drives
 * StopwatchService, whose notification shows the time and takes pause, placement and video taps,
 * and the day is saved with the time it ran.
 */
@RunWith(RobolectricTestRunner.class)
// The stopwatch (app.ui) reads the clock that idleFor moves on.
@Config(qualifiers = "sw600dp", instrumentedPackages = "app.ui")
public class ServiceTimerTest {

    /**
     * Reads the text of the EditText inside the given field row.
     */
    static String field(Activity screen, int id) {
        return ((EditText) screen.findViewById(id).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Sends the action's PendingIntent as a tap on the notification would, then idles so the
     * service and editor act on it.
     */
    static void tap(Notification.Action action) throws PendingIntent.CanceledException {
        action.actionIntent.send();
        idle();
    }

    @Test
    public void theTimerRunsOnFromTheTypedTimeTakesTheNotificationsTapsAndTheDayIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The placement and video taps are offered with the legacy fields setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLegacy", true).commit();
        addPublisher("Ann", "Lee", CommonUtils.now()).close();
        StopwatchService service = stopwatch();
        MainActivity main = start();
        main.findViewById(R.id.add_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ServiceDetailSave editor = Robolectric.buildActivity(ServiceDetailSave.class, request.intent).setup().get();
        idle();
        type(editor, R.id.recordHours, "1");
        // 1 hour typed and six minute steps make 1:30, the time the stopwatch runs on from.
        step(editor, R.id.recordMinutes, 6);

        editor.findViewById(R.id.fab).performClick();
        // After 61 seconds the minutes move from 30 to 31.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertTrue(service.isRunning());
        // The editor copies the stopwatch's time each second: it runs on from 1:30.
        assertEquals("1", field(editor, R.id.recordHours));
        assertEquals("31", field(editor, R.id.recordMinutes));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("timer", shown.getChannelId());
        // Three actions: pause at index 0, then the placement and video counters at 1 and 2, as
        // the taps below use them.
        assertEquals(3, shown.actions.length);
        assertEquals(app.getString(R.string.pause_chrono), shown.actions[0].title.toString());
        // A tap on it opens the editor over the main screen.
        Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ServiceDetailSave.class.getName(), stack[1].getComponent().getClassName());

        // One placement tap and two video taps take the editor's placements from 0 to 1 and videos
        // from 0 to 2.
        tap(shown.actions[1]);
        tap(shown.actions[2]);
        tap(shown.actions[2]);
        assertEquals("1", field(editor, R.id.recordPlacements));
        // The notification text is rewritten with the new placement count.
        assertEquals(app.getString(R.string.loss_count_placements, "1"),
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("2", field(editor, R.id.recordVideo));
        // Action 0 pauses: the service stops running and the same action is retitled to continue.
        tap(shown.actions[0]);
        assertFalse(service.isRunning());
        assertEquals(app.getString(R.string.continue_chrono), shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
        // Paused, it holds its time.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals("31", field(editor, R.id.recordMinutes));

        // Saving finishes the editor and takes the service out of the foreground.
        shadowOf(editor).clickMenuItem(R.id.menu_resume);
        assertTrue(editor.isFinishing());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Null result data is passed here, and the main screen still shows the saved 1h31 day and
        // its two videos.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("1h31", shown(main, R.id.card_hours));
        assertEquals(main.getString(R.string.title_videos) + ": 2", shown(main, R.id.card_video));
        assertEquals("1h31;", historyRows(main));
    }
}
