/*
 * Wraps NotificationCompat so callers build a notification through a chainable NotificationBuilder
 * and post it with show. create starts a builder with the small icon, text, current time and
 * auto-cancel already set, but returns null when notifications are off, so callers must check the
 * result before chaining. Actions are kept in a list and become real buttons only inside build,
 * which clears and re-adds them each time, so an action's changed title shows on the next build.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification channels, actions and a builder over NotificationCompat.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * Registers the channel from API 26 on and returns it; below 26 there are no channels and
     * the result is null.
     */
    public static NotificationChannel createChannel(Context context, String id, int nameRes) {
        // Channels exist only from Android 8.0 (O), and the NotificationChannel class is not
        // present on older systems, so it must not be touched there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        // With default importance the notification makes a sound but does not pop up. Registering
        // an id that already exists keeps the channel and only updates its name.
        NotificationChannel channel = new NotificationChannel(id, context.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }

    /**
     * A notification with the message as its text on the given channel, or null when the user has
     * turned notifications off, so that nothing is posted. The type tells the caller's
     * notifications apart and is not shown.
     */
    public static NotificationBuilder create(Context context, int type, int smallIcon, String message, String channelId) {
        // A null result means the caller must skip show; nothing else in this class checks this
        // setting.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return null;
        }
        return new NotificationBuilder(context, channelId).setSmallIcon(smallIcon).setContentText(message)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true);
    }

    /**
     * A notification button. Icon and title may change after it is added: the builder reads them
     * when it builds.
     */
    public static class NotificationAction {
        private int icon;
        private CharSequence title;
        /**
         * Only the icon and title can change; the intent the button fires stays fixed for the
         * action's life.
         */
        private final PendingIntent intent;

        public NotificationAction(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }
    }

    public static class NotificationBuilder {
        private final NotificationCompat.Builder builder;
        /**
         * Actions wait here instead of going straight to the compat builder, so build reads their
         * icon and title as they are at that moment.
         */
        private final List<NotificationAction> actions = new ArrayList<>();

        /**
         * The channel is null below API 26.
         */
        public NotificationBuilder(Context context, NotificationChannel channel) {
            // An empty id stands for no channel; NotificationCompat ignores the channel id on
            // systems below API 26.
            this(context, channel == null ? "" : channel.getId());
        }

        /**
         * create calls this directly with the caller's channel id string, without needing a
         * NotificationChannel object.
         */
        private NotificationBuilder(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        public NotificationBuilder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public NotificationBuilder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public NotificationBuilder setSubText(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        public NotificationBuilder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public NotificationBuilder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        public NotificationBuilder addAction(NotificationAction action) {
            actions.add(action);
            return this;
        }

        public NotificationBuilder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public NotificationBuilder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public NotificationBuilder setUsesChronometer(boolean uses) {
            builder.setUsesChronometer(uses);
            return this;
        }

        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public NotificationBuilder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public NotificationBuilder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public NotificationBuilder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public NotificationBuilder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /**
         * Shows the lines one below the other in the expanded notification; empty ones are left
         * out.
         */
        public NotificationBuilder setLines(List<? extends CharSequence> lines) {
            // A new style replaces any earlier one on each call, so only the last list is kept. A
            // list whose lines are all empty still sets an inbox style, just with no lines.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (CharSequence line : lines) {
                if (line != null && line.length() > 0) {
                    style.addLine(line);
                }
            }
            builder.setStyle(style);
            return this;
        }

        public Notification build() {
            // Without clearing, each build would add the actions again, and a second build would
            // show every button twice.
            builder.clearActions();
            for (NotificationAction action : actions) {
                builder.addAction(action.icon, action.title, action.intent);
            }
            return builder.build();
        }

        public void show(Context context, int id) {
            // Posting with an id already in use replaces that notification instead of adding
            // another, and each call rebuilds from the current settings.
            NotificationManagerCompat.from(context).notify(id, build());
        }
    }
}
