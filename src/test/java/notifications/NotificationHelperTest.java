/*
 * Checks that NotificationBuilder reads an action's title when the notification is shown, not when
 * the action is added. The title set to Continue after addAction is the one posted, on the channel
 * created as timer.
 */
package notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.service.reports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationHelperTest {

    @Test
    public void actionChangedAfterAddingIsPostedAsChanged() {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_IMMUTABLE sets the mutability that recent Android versions require every
        // PendingIntent to declare.
        PendingIntent intent = PendingIntent.getBroadcast(app, 1, new Intent("Chrono2"), PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper.NotificationAction action = new NotificationHelper.NotificationAction(R.drawable.ic_launcher, "Pause", intent);
        NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder(app,
                NotificationHelper.createChannel(app, "timer", R.string.loc_app_name))
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("0:10:00").addAction(action);
        action.setTitle("Continue");
        // show posts under id 7, the id the shadow NotificationManager is then asked for.
        builder.show(app, 7);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Continue", posted.actions[0].title.toString());
        assertEquals("timer", posted.getChannelId());
    }
}
