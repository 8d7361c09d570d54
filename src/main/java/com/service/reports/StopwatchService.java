/*
 * Runs a stopwatch as a foreground service and shows it in an ongoing notification with
 * start/pause, placements and video buttons. Bound clients reach it through LocalBinder: they call
 * setPublisher and restoreState to supply the record Bundle, then start, pause, set or clear the
 * timer. Elapsed time is written into either the regular or the LDC hour/minute keys of that
 * Bundle and, for Bundles without "_id", mirrored to SharedPreferences. The notification buttons
 * send broadcasts that the receiver registered in onCreate turns into a toggle or a count
 * increment. On Lollipop and later the notification's own chronometer shows the running time;
 * earlier, TimerHandler rebuilds the notification every second.
 */
package com.service.reports;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.service.common.AppUtils;
import com.service.common.CommonUtils.ChronoTime;
import com.service.reports.preferences.GeneralPreference;

import app.ui.Stopwatch;

import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.core.app.TaskStackBuilder;

import notifications.NotificationHelper;
import notifications.NotificationHelper.NotificationAction;
import notifications.NotificationHelper.NotificationBuilder;

public class StopwatchService extends Service {
    private Stopwatch chrono;
    /**
     * Chooses between the notification's built-in chronometer and one-second handler ticks.
     */
    private boolean hasNativeChronometer;
    /**
     * Supplied by restoreState, null before that and after stopAndClear. pause and startChrono
     * return early when it is null, but the broadcast count handlers do not check it.
     */
    private Bundle state;
    private BroadcastReceiver receiver;
    private NotificationBuilder notificationBuilder;
    private Intent stateIntent;
    /**
     * Decides whether elapsed time goes into HoursLDC/MinutesLDC or into Hours/Minutes.
     */
    private boolean isLdc;
    private NotificationAction startStopAction, placementsAction, videosAction;
    /**
     * Set by showNotification and cleared by stopForegroundNotification; TimerHandler keeps
     * ticking only while it is true.
     */
    private boolean notificationShown = false;
    private LocalBinder mBinder = new LocalBinder();
    /**
     * buildNotification stores !isLdc here, so updateNotification rebuilds the notification
     * whenever the two become equal, that is, when the mode has changed.
     */
    private boolean lastLdc = false;
    ReportUtils.PublisherInfo publisher;
    private final TimerHandler handler = new TimerHandler(this);
    /**
     * Null until openPrefsEditor runs, and restoreState opens it only for states without an "_id".
     * Every save method returns early while it is null.
     */
    private SharedPreferences.Editor prefsEditor = null;

    private void pause() {
        if (state == null) {
            return;
        }
        // The elapsed time is split into the fields for the current mode. For example, 1:25:10 in
        // LDC mode stores HoursLDC 1 and MinutesLDC 25, zeroes Hours and Minutes, and stores
        // Seconds 10.
        chrono.pause();
        state.putBoolean("ChronoStarted2", false);
        ChronoTime time = chrono.getElapsed();
        if(isLdc) {
            state.putInt("Hours", 0);
            state.putInt("Minutes", 0);
            state.putInt("HoursLDC", time.hours);
            state.putInt("MinutesLDC", time.minutes);
        } else {
            state.putInt("Hours", time.hours);
            state.putInt("Minutes", time.minutes);
            state.putInt("HoursLDC", 0);
            state.putInt("MinutesLDC", 0);
        }
        state.putInt("Seconds", time.seconds);
        startStopAction.setIcon(R.drawable.ic_play_notification_black_24dp);
        startStopAction.setTitle(getString(R.string.continue_chrono));
        // Stops the display ticking: the native chronometer is switched off, or the pending
        // message 2 is removed.
        if (hasNativeChronometer)
            pauseNotificationTimer();
        else
            handler.removeMessages(2);
        // Writes the same values to the preferences that were just put into state.
        saveState();
    }

    private void registerActionReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(action.equals("Chrono2")) {
                        // Chrono2 toggles the stopwatch between running and paused.
                        if (chrono.isRunning())
                            pause();
                        else
                            startChrono();
                        updateNotification();
                    }
                    else if(action.equals("Placements2")) {
                        // The count is raised in state first, so both the notification and
                        // savePlacements read the new value.
                        state.putInt("Placements", getPlacements() + 1);
                        updateNotification();
                        savePlacements();
                    }
                    else if(action.equals("Videos2")) {
                        state.putInt("Video", getVideos() + 1);
                        updateNotification();
                        saveVideos();
                    }
                }
            };
            IntentFilter actionIntentFilter = new IntentFilter();
            actionIntentFilter.addAction("Chrono2");
            actionIntentFilter.addAction("Placements2");
            actionIntentFilter.addAction("Videos2");
            // On API 33 and later a receiver must declare whether it is exported; the action
            // intents built in onCreate are addressed to this package.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                this.registerReceiver(receiver, actionIntentFilter, RECEIVER_NOT_EXPORTED);
            else
                this.registerReceiver(receiver, actionIntentFilter);
        }
    }

    private void saveState() {
        if(prefsEditor == null)
            return;
        ChronoTime time = chrono.getElapsed();
        if(isLdc) {
            prefsEditor.putInt("Hours", 0);
            prefsEditor.putInt("Minutes", 0);
            prefsEditor.putInt("HoursLDC", time.hours);
            prefsEditor.putInt("MinutesLDC", time.minutes);
        } else {
            prefsEditor.putInt("Hours", time.hours);
            prefsEditor.putInt("Minutes", time.minutes);
            prefsEditor.putInt("HoursLDC", 0);
            prefsEditor.putInt("MinutesLDC", 0);
        }
        prefsEditor.putInt("Seconds", time.seconds);
        // ChronoStarted2 is saved as false because saveState is only called from pause.
        prefsEditor.putBoolean("ChronoStarted2", false);
        prefsEditor.apply();
    }

    private void saveStartTime() {
        if(prefsEditor == null)
            return;
        // The base time and mode are saved together with the started flag so a running stopwatch
        // can be picked up again from preferences.
        prefsEditor.putLong("ChronoStartTime2", chrono.getBaseTime());
        prefsEditor.putBoolean("ChronoStarted2", true);
        prefsEditor.putBoolean("IsLDC", isLdc);
        prefsEditor.apply();
    }

    private void savePlacements() {
        if(prefsEditor == null)
            return;
        prefsEditor.putInt("Placements", getPlacements());
        prefsEditor.apply();
    }

    private void saveVideos() {
        if(prefsEditor == null)
            return;
        prefsEditor.putInt("Video", getVideos());
        prefsEditor.apply();
    }

    private void pauseNotificationTimer() {
        notificationBuilder.setUsesChronometer(false);
        notificationBuilder.setShowWhen(false);
    }

    private void resumeNotificationTimer() {
        notificationBuilder.setUsesChronometer(true);
        notificationBuilder.setShowWhen(true);
        updateNotificationBase();
    }

    private void updateNotificationBase() {
        // Sets when to now minus the elapsed time so the chronometer counts on from it. For
        // example, 90 s elapsed gives when = now − 90000, and the chronometer shows 1:30.
        notificationBuilder.setWhen(System.currentTimeMillis() - chrono.getElapsed().getMillis());
    }

    private void refreshTimer() {
        // After the time changes, a running stopwatch saves its new base time, and a shown native
        // chronometer is rebased.
        if (chrono.isRunning())
            saveStartTime();
        if (isNotificationShown() && hasNativeChronometer) {
            updateNotificationBase();
            updateNotification();
        }
    }

    private void startChrono() {
        if(state == null)
            return;
        // Order matters here: the state flags and button are updated first, updateNotification can
        // then rebuild and resume, and only then is ticking started and the start time saved.
        chrono.start();
        state.putBoolean("ChronoStarted2", true);
        state.putLong("ChronoStartTime2", chrono.getBaseTime());
        startStopAction.setIcon(R.drawable.ic_pause_notification_black_24dp);
        startStopAction.setTitle(getString(R.string.pause_chrono));
        updateNotification();
        if (hasNativeChronometer) {
            resumeNotificationTimer();
        } else {
            // Message 2 starts the TimerHandler loop, which re-posts itself every 1000 ms.
            this.handler.sendMessageDelayed(android.os.Message.obtain(handler, 2), 1000);
        }
        saveStartTime();
    }

    private void unregisterActionReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void updateNotification() {
        // lastLdc holds the inverse of the mode the notification was built for,
        // so equality means the LDC mode changed and the notification is rebuilt
        if(lastLdc == isLdc) {
            buildNotification();
            if (hasNativeChronometer) {
                if (isRunning())
                    resumeNotificationTimer();
                else
                    pauseNotificationTimer();
            }
        }
        // stateIntent has to carry the current state before the publisher is added and before
        // placementsText and the content intent read it.
        stateIntent.putExtras(state);
        // publisher must already be set before the first call reaches this point.
        publisher.putIntoIntent(stateIntent);
        // Each call refreshes the content intent and the count lines, then calls startForeground
        // again with the rebuilt notification.
        notificationBuilder.setContentIntent(buildContentIntent()).setLines(buildNotificationLines());
        String text;
        // On N and later the chrono text is the title and the placements count is the text, which
        // may be null. Before N the title was set in buildNotification and the chrono text becomes
        // the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setContentTitle(buildChronoText());
            text = placementsText();
        }
        else {
            text = buildChronoText();
        }
        notificationBuilder.setContentText(text);
        startForegroundNotification();
    }

    private void startForegroundNotification() {
        startForeground(ReportUtils.STOPWATCH_NOTIFICATION_ID, notificationBuilder.build());
    }

    private boolean isLargeScreen() {
        return getResources().getBoolean(R.bool.large_screen);
    }

    private NotificationChannel createNotificationChannel() {
        return NotificationHelper.createChannel(this, "timer", R.string.notification_channel_name);
    }

    /**
     * Before N the chrono text is the first line; after it comes one line for each count greater
     * than zero.
     */
    private List buildNotificationLines() {
        List<CharSequence> lines = new ArrayList();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            lines.add(buildChronoText());
        addCountLine(lines, "Miles", R.string.loss_count_miles);
        addCountLine(lines, "Placements", R.string.loss_count_placements);
        addCountLine(lines, "Video", R.string.loss_count_video);
        addCountLine(lines, "ReturnVisits", R.string.loss_count_return_visits);
        addCountLine(lines, "BibleStudies", R.string.loss_count_bible_studies);
        return lines;
    }

    private boolean addCountLine(List<CharSequence> lines, String preference, int resource) {
        // Bundle.getInt returns 0 for a missing key, so absent counts add no line.
        int count = state.getInt(preference);
        if(count > 0) {
            lines.add(StringUtils.formatResource(this, resource, String.valueOf(count)));
            return true;
        }
        return false;
    }

    private void buildNotification() {
        Log.d("StopwatchService2", "creating notification");
        // Creates a new builder each time, so icons, actions and timer flags must be applied again
        // after every rebuild.
        notificationBuilder = new NotificationBuilder(this, createNotificationChannel()).setOngoing(true)
                .setColor(getResources().getColor(R.color.notification_color)).addAction(startStopAction)
                .setSubText("").setCategory("service");
        // The placements button appears only outside LDC mode with legacy fields enabled; the
        // videos button needs a large screen as well.
        if(!isLdc && GeneralPreference.IsLegacyFieldsEnabled(this)) {
            notificationBuilder.addAction(placementsAction);
            if(isLargeScreen())
                notificationBuilder.addAction(videosAction);
        }
        lastLdc = !isLdc;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            notificationBuilder.setContentTitle(getString(R.string.report_hours));
        notificationBuilder.setSmallIcon(R.drawable.ic_access_time_black_24dp);
        // With the native chronometer the time stays hidden until resumeNotificationTimer turns it
        // on.
        if(hasNativeChronometer)
            notificationBuilder.setShowWhen(false);
        else
            notificationBuilder.setWhen(System.currentTimeMillis());
    }

    private PendingIntent buildContentIntent() {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntent(new Intent(getApplicationContext(), MainActivity.class));
        // Tapping the notification opens a back stack of MainActivity and then ServiceDetailSave
        // carrying the current state extras.
        stackBuilder.addNextIntent(stateIntent);
        return AppUtils.createStackPendingIntent(stackBuilder, ReportUtils.STOPWATCH_OPEN_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String placementsText() {
        // Reads from stateIntent, which updateNotification fills before calling this.
        int placements = stateIntent.getIntExtra("Placements", 0);
        if(placements > 0)
            return StringUtils.formatResource(this, R.string.loss_count_placements, String.valueOf(placements));
        return null;
    }

    private String elapsedText() {
        return chrono.getElapsed().toDisplayString();
    }

    private int getPlacements() {
        return state.getInt("Placements");
    }

    private String buildChronoText() {
        StringBuilder builder = new StringBuilder();
        int labelRes = R.string.report_hours_full;
        // With the native chronometer running, only the label is returned because the chronometer
        // shows the time. Otherwise the label, the hours suffix, a space and the elapsed text are
        // joined, and the label becomes the "left" text while running without the native
        // chronometer.
        if (!hasNativeChronometer) {
            if (isRunning())
                labelRes = R.string.report_hours_left;
        }
        else if (isRunning()) {
            return builder.append(getString(R.string.report_hours_left)).toString();
        }
        builder.append(getString(labelRes)).append(getString(R.string.gb_gb_extended_settings_hours_dialog_hrs)).append(" ");
        return builder.append(elapsedText()).toString();
    }

    private int getVideos() {
        return state.getInt("Video");
    }

    private void stopForegroundNotification() {
        stopForeground(true);
        notificationShown = false;
    }

    private void openPrefsEditor() {
        // Preferences are scoped to the current publisher, so setPublisher has to come before
        // restoreState.
        prefsEditor = ServiceDetailSave.getRecordPrefs(this, publisher).edit();
    }

    public void restoreState(Bundle state) {
        this.state = state;
        // LDC mode holds if the flag is set or any LDC time is stored. For example, IsLDC false
        // with MinutesLDC 15 still yields true.
        isLdc = state.getBoolean("IsLDC", false);
        isLdc = isLdc || state.getInt("HoursLDC") > 0 || state.getInt("MinutesLDC") > 0;
        if(isNotificationShown()) {
            // While ticking by handler, the running timer already refreshes the notification each
            // second.
            if(hasNativeChronometer || !chrono.isRunning())
                updateNotification();
        }
        if(prefsEditor == null && state.getLong("_id", -1) == -1) {
            openPrefsEditor();
        }
    }

    public void pauseAndRefresh() {
        pause();
        updateNotification();
    }

    public void resetChrono(){
        Log.d("StopwatchService2", "reset");
        chrono.reset();
    }

    public void restoreTime() {
        if(state != null) {
            // Reads the hour and minute fields for the current mode back into the stopwatch, then
            // rebases and saves through refreshTimer.
            int seconds = state.getInt("Seconds");
            int hours;
            int minutes;
            if(isLdc) {
                hours = state.getInt("HoursLDC");
                minutes = state.getInt("MinutesLDC");
            } else {
                hours = state.getInt("Hours");
                minutes = state.getInt("Minutes");
            }
            chrono.setTime(hours, minutes, seconds);
            refreshTimer();
        }
    }

    public void setTime(int hours, int minutes) {
        // Applies the hours and minutes as an offset, then refreshTimer saves and redraws.
        chrono.setOffset(hours, minutes);
        refreshTimer();
    }

    public void setPublisher(ReportUtils.PublisherInfo publisher) {
        this.publisher = publisher;
        // The publisher has to be set before the first updateNotification, which writes it into
        // stateIntent again on every call.
        publisher.putIntoIntent(stateIntent);
    }

    public void showNotification() {
        Log.d("StopwatchService2", "showing notification");
        updateNotification();
        // Set after the first update; TimerHandler checks it before re-posting.
        notificationShown = true;
    }

    public void startChronoAndShow() {
        startChrono();
        showNotification();
    }

    public void stopAndClear() {
        // pause runs first because it needs state to record the elapsed time. Dropping the editor
        // afterwards makes later save calls do nothing.
        pause();
        state = null;
        stopForegroundNotification();
        prefsEditor = null;
    }

    public Bundle getState() {
        return state;
    }

    public ChronoTime getElapsedTime() {
        return chrono.getElapsed();
    }

    public boolean isNotificationShown() {
        return notificationShown;
    }

    public boolean isRunning() {
        return chrono.isRunning();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("StopwatchService2", "bound");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("StopwatchService2", "created");
        hasNativeChronometer = AppUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
        Intent intent = new Intent("Chrono2");
        intent.setPackage(getPackageName());
        PendingIntent startStopPending;
        PendingIntent placementsPending;
        PendingIntent videosPending;
        String placementsLabel;
        String videosLabel;
        // Each action uses its own request code and action string.
        startStopPending = AppUtils.createBroadcastPendingIntent(this, ReportUtils.STOPWATCH_START_STOP_REQUEST_CODE, intent, 0);
        startStopAction = new NotificationAction(R.drawable.ic_pause_notification_black_24dp, getString(R.string.pause_chrono), startStopPending);
        intent = new Intent("Placements2");
        intent.setPackage(getPackageName());
        placementsPending = AppUtils.createBroadcastPendingIntent(this, ReportUtils.STOPWATCH_PLACEMENTS_REQUEST_CODE, intent, 0);
        intent = new Intent("Videos2");
        intent.setPackage(getPackageName());
        videosPending = AppUtils.createBroadcastPendingIntent(this, ReportUtils.STOPWATCH_VIDEOS_REQUEST_CODE, intent, 0);
        // On N and later the button labels get a "+ " prefix.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            placementsLabel = "+ " + getString(R.string.placements);
            videosLabel = "+ " + getString(R.string.video);
        } else {
            placementsLabel = getString(R.string.placements);
            videosLabel = getString(R.string.video);
        }
        placementsAction = new NotificationAction(R.drawable.ic_add_grey_24dp, placementsLabel, placementsPending);
        videosAction = new NotificationAction(R.drawable.ic_add_grey_24dp, videosLabel, videosPending);
        registerActionReceiver();
        chrono = new Stopwatch();
        // SINGLE_TOP lets an existing ServiceDetailSave at the top of the stack receive the state
        // instead of a new instance being created.
        stateIntent = new Intent(this, ServiceDetailSave.class);
        stateIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Built once here so notificationBuilder exists before any button or update needs it.
        buildNotification();
    }

    @Override
    public void onDestroy() {
        unregisterActionReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; state then
        // stays null until restoreState is called.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        StopwatchService getService() {
            return StopwatchService.this;
        }
    }

    // Refreshes the notification every second while the platform chronometer is unavailable
    private static class TimerHandler extends Handler {

        /**
         * A weak reference keeps pending messages from holding the service in memory.
         */
        private final WeakReference serviceRef;

        public TimerHandler(StopwatchService recordService) {
            serviceRef = new WeakReference(recordService);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            StopwatchService recordService = (StopwatchService) serviceRef.get();
            if (recordService != null) {
                recordService.updateNotification();
                // Ticking continues only while the notification is shown; after
                // stopForegroundNotification the next tick ends the loop.
                if (recordService.notificationShown) {
                    this.sendMessageDelayed(android.os.Message.obtain(this, 2), 1000);
                }
            }
        }
    }

}
