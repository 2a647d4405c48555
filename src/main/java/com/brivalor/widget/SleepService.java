/*
 * Schedules, cancels and reports a sleep timer that stops station playback when its deadline
 * passes. Static helpers queue sync, enable and disable intents, and onHandleIntent updates the
 * deadline and reset delay, sets or cancels a wake-up alarm, and sends a local SLEEP_UPDATED
 * broadcast with both values. Both fields are loaded from private preferences in onCreate and
 * written back in onDestroy, so they survive between service runs. When the alarm fires,
 * SleepReceiver stops the player, queues a disable, and re-broadcasts the alarm's extras as
 * SLEEP_COMPLETED.
 */
package com.brivalor.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.media.StationPlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;

/**
 * Runs sync, enable and disable requests one at a time. The sleep deadline is kept as a
 * wall-clock time (System.currentTimeMillis, as the RTC alarm) and counts as enabled only while
 * it is still in the future. A reboot loses the alarm, so AlarmService.BootReceiver disables it.
 */
@SuppressWarnings("UnusedDeclaration")
public class SleepService extends IntentService {
    private static final String TAG = SleepService.class.getName();

    /**
     * Delay used when enabling without an explicit delay; every explicit delay passed to
     * enableSleep replaces it.
     */
    private long mResetDelayMillis;
    /**
     * Sleep deadline on the wall clock; 0 marks sleep as disabled.
     */
    private long mSleepDeadlineMillis;

    /**
     * Cancels the alarm at once in the caller's process, then queues a disable so the stored
     * deadline is cleared and listeners get a SLEEP_UPDATED broadcast.
     */
    public static void stopService(Context context) {
        cancelPendingSleep(context);
        disableSleep(context);
    }

    /**
     * Null extras mean disabled. The stored value is a wall-clock time, so it must be compared
     * with System.currentTimeMillis.
     */
    public static boolean isSleepEnabled(Bundle sleepExtras) {
        boolean enabled = false;

        if (sleepExtras != null) {
            long sleepDeadlineMillis = sleepExtras.getLong("com.brivalor.media.extra.int.uptime_millis");
            // Strictly greater, so a deadline equal to now, or the 0 written by a disable, counts
            // as disabled.
            if (sleepDeadlineMillis > System.currentTimeMillis())
                enabled = true;
        }

        return enabled;
    }

    /**
     * The receiver travels as a parcelable extra; processSync answers it with result code 0 and
     * the reset delay and deadline extras, changing no state.
     */
    public static void sync(Context context, ResultReceiverWrapper resultReceiver) {
        Intent intent = new Intent(context, SleepService.class);
        intent.setAction(Intent.ACTION_SYNC);
        intent.putExtra("com.brivalor.media.extra.parcelable.result", resultReceiver);
        context.startService(intent);
    }

    /**
     * Without a delay extra the service reuses the stored reset delay and leaves a running timer
     * untouched.
     */
    public static void enableSleep(Context context) {
        Intent intent = new Intent(context, SleepService.class);
        intent.setAction("com.brivalor.media.SleepService.action.SLEEP_ENABLE");
        context.startService(intent);
    }

    public static void enableSleep(Context context, long delayMillis) {
        // Zero or negative delays become a disable; a zero delay reaching processEnable would
        // instead be read as a request to reuse the stored delay.
        if (delayMillis <= 0)
            disableSleep(context);
        else {
            Intent intent = new Intent(context, SleepService.class);
            intent.setAction("com.brivalor.media.SleepService.action.SLEEP_ENABLE");
            intent.putExtra("com.brivalor.media.extra.int.delay_millis", delayMillis);
            context.startService(intent);
        }
    }

    public static void disableSleep(Context context) {
        Intent intent = new Intent(context, SleepService.class);
        intent.setAction("com.brivalor.media.SleepService.action.SLEEP_DISABLED");
        context.startService(intent);
    }

    /**
     * Rebuilds an intent with the same receiver class, action and request code 0 as
     * updateSleepManager, so getBroadcast yields the matching PendingIntent (extras play no part
     * in that match); it is cancelled itself and in AlarmManager.
     */
    private static void cancelPendingSleep(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, SleepReceiver.class);
        intent.setAction("com.brivalor.media.SleepService.action.SLEEP_UPDATED");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();

        alarmManager.cancel(pendingIntent);
    }

    public SleepService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Restore the last state
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // 900000 ms is 15 minutes, used until an explicit delay has been stored.
        mResetDelayMillis = prefs.getLong("mResetDelayMillis", 900000L);
        // This key holds the wall-clock deadline; a missing value yields 0, which means disabled.
        mSleepDeadlineMillis = prefs.getLong("mSleepUptimeMillis", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String actionStr = intent.getAction();

        // #### Sync
        if (actionStr.equals(Intent.ACTION_SYNC))
            processSync(intent);

            // #### Disable
        else if (actionStr.equals("com.brivalor.media.SleepService.action.SLEEP_DISABLED"))
            processDisable();

            // #### Enable
        else if (actionStr.equals("com.brivalor.media.SleepService.action.SLEEP_ENABLE"))
            processEnable(intent);

            // #### Unknown
        else {
            Assert.fail(TAG, "Unknown action: " + actionStr);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Save the state
        SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        // Runs after the intent queue has drained, so the next onCreate resumes with the latest
        // deadline and delay.
        prefsEditor.putLong("mResetDelayMillis", mResetDelayMillis);
        prefsEditor.putLong("mSleepUptimeMillis", mSleepDeadlineMillis);
        prefsEditor.apply();
    }


    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
     */
    private void broadcastSleepUpdated() {
        Intent intent = new Intent();
        intent.setAction("com.brivalor.media.SleepService.action.SLEEP_UPDATED");
        intent.putExtras(createExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Bundle createExtras() {
        Bundle extras = new Bundle();
        extras.putLong("com.brivalor.media.extra.int.reset_delay_millis", mResetDelayMillis);
        // The deadline goes under the key isSleepEnabled reads, so receivers can pass these extras
        // straight to it.
        extras.putLong("com.brivalor.media.extra.int.uptime_millis", mSleepDeadlineMillis);
        return extras;
    }

    private void processSync(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("com.brivalor.media.extra.parcelable.result");
        if (receiver != null) {
            Bundle resultBundle = createExtras();
            receiver.send(0, resultBundle);
        }
    }

    private boolean isEnabled() {
        return (mSleepDeadlineMillis > System.currentTimeMillis());
    }

    /**
     * The alarm uses RTC_WAKEUP, so timestamp is wall-clock time, as the deadline that isEnabled
     * checks. FLAG_UPDATE_CURRENT replaces the extras that SleepReceiver later forwards.
     */
    private void updateSleepManager(long timestamp) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, SleepReceiver.class);
        intent.setAction("com.brivalor.media.SleepService.action.SLEEP_UPDATED");
        intent.putExtras(createExtras());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Checked after the caller set the new deadline; a deadline already in the past cancels
        // the alarm instead.
        if (isEnabled())
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        else
            alarmManager.cancel(pendingIntent);

        broadcastSleepUpdated();
    }

    private void processEnable(Intent intent) {
        long delayMillis = intent.getLongExtra("com.brivalor.media.extra.int.delay_millis", 0);

        // An explicit delay restarts a running timer too: 600000 at time T gives deadline T +
        // 600000 and becomes the new reset delay; the old alarm is cancelled before the new one is
        // built with fresh extras.
        if (delayMillis != 0) {
            mResetDelayMillis = delayMillis;
            mSleepDeadlineMillis = System.currentTimeMillis() + mResetDelayMillis;
            long sleepTimestamp = System.currentTimeMillis() + mResetDelayMillis;

            cancelPendingSleep(this);

            updateSleepManager(sleepTimestamp);
        } else if (!isEnabled()) {
            // Reached only when no timer runs; it starts from now with the stored delay, 15
            // minutes by default.
            mSleepDeadlineMillis = System.currentTimeMillis() + mResetDelayMillis;
            long sleepTimestamp = System.currentTimeMillis() + mResetDelayMillis;

            updateSleepManager(sleepTimestamp);
        }
    }

    private void processDisable() {
        // Zeroed before the broadcast so its extras already report sleep as disabled.
        mSleepDeadlineMillis = 0;
        broadcastSleepUpdated();
        cancelPendingSleep(this);
    }


    /**
     * This receiver is used to get the device up from him sleep state and execute the sleep operation.
     */
    @SuppressWarnings("WeakerAccess")
    public static class SleepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback stops first, then a disable is queued, so isSleepEnabled reports false once
            // the service has handled it.
            executeSleep(context, intent);
            broadcastSleepCompleted(context, intent);
        }


        private void executeSleep(Context context, Intent intent) {
            // Stop the playback
            StationPlayerService.stop(context);

            // Disable the sleep
            SleepService.disableSleep(context);
        }

        private void broadcastSleepCompleted(Context context, Intent intent) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.brivalor.media.SleepService.action.SLEEP_COMPLETED");
            // Forwards the extras stored in the alarm's PendingIntent, that is the reset delay and
            // deadline as they were when the alarm was last set.
            broadcast.putExtras(intent.getExtras());

            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }
}
