package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.service.common.CommonUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A day of service timed with the stopwatch: the record screen drives StopwatchService, which
 * shows the running time in its notification, and the day is saved with that time.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTimerTest {

    @Test
    public void theTimerGoesOnFromTheTypedTimeAndTheDayIsSavedWithIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReportDatabase db = new ReportDatabase(app, false);
        db.open();
        long id = db.insertPublisher(db.buildContactValues("Ann", "Lee", null, null, 0, ""));
        db.releaseHelper();
        ReportUtils.PublisherInfo publisher = new ReportUtils.PublisherInfo(id, "Ann Lee", true);
        StopwatchService service = Robolectric.buildService(StopwatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopwatchService.class), service.onBind(null));

        Intent intent = new Intent(app, ServiceDetailSave.class);
        publisher.putIntoIntent(intent);
        ServiceDetailSave screen = Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditPlacement hours = screen.findViewById(R.id.recordHours);
        EditPlacement minutes = screen.findViewById(R.id.recordMinutes);
        hours.setValue(1);
        minutes.setValue(30);

        screen.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(service.isRunning());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("timer", shown.getChannelId());
        // The screen copies the stopwatch's time back each second: it runs on from 1:30.
        assertEquals(1, hours.getValue());
        assertEquals(30, minutes.getValue());

        screen.findViewById(R.id.fab).performClick();
        assertFalse(service.isRunning());
        assertEquals(app.getString(R.string.continue_chrono), shadowOf(service).getLastForegroundNotification().actions[0].title.toString());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_resume));
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isForegroundStopped());
        db = new ReportDatabase(app, true, publisher);
        db.open();
        Cursor days = db.queryServiceReports(CommonUtils.now(), 1);
        assertTrue(days.moveToFirst());
        assertEquals(1, days.getInt(days.getColumnIndexOrThrow("Hours")));
        assertEquals(30, days.getInt(days.getColumnIndexOrThrow("Minutes")));
        days.close();
        db.releaseHelper();
    }
}
