/*
 * Keeps one daily repeating alarm in step with a small persisted state: an enabled flag, a station
 * id, a trigger time and a seven-entry weekday mask. The static helpers only build intents and
 * start the service. onHandleIntent handles those intents one at a time, with onCreate loading the
 * state from private SharedPreferences and onDestroy writing it back. Changes reach AlarmManager
 * through updateAlarmManager and are announced by a local broadcast, while sync hands the state to
 * a result receiver. When the alarm fires, AlarmReceiver checks the weekday mask and launches the
 * launcher activity with the station id. BootReceiver registers the alarm again after a reboot.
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

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;
import com.brivalor.util.TimeUtil;

import java.util.Calendar;

/**
 * A service that manages alarms. The state of the alarm (enabled or disabled)
 * and the time to launch the app is saved using SharePreference.
 * Alarms are transient, they must be recreated on phone reboot using the boot receiver.
 */
public class AlarmService extends IntentService {

    private static final String TAG = AlarmService.class.getName();
    /**
     * Holds the alarm trigger time. Only its millisecond value is stored, compared and scheduled.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private boolean mEnabled;
    private String mStationId;
    /**
     * One flag per weekday, indexed in the same order as the names from
     * TimeUtil.getOrderedWeekDaysNames, since isAlarmSetForCurrentDay matches the two by index.
     */
    private boolean[] mWeekDaysChecked;

    public AlarmService() {
        super(TAG);
    }

    public static void sync(Context context, ResultReceiverWrapper resultReceiver) {
        Intent i = new Intent(context, AlarmService.class);
        i.setAction("com.brivalor.widget.action.SYNC");
        i.putExtra("com.brivalor.widget.extra.parcelable.result", resultReceiver);
        context.startService(i);
    }

    public static void setEnabled(Context context, boolean enabled) {
        Intent i = new Intent(context, AlarmService.class);
        i.setAction("com.brivalor.widget.action.ALARM_SET_DATA");
        i.putExtra("com.brivalor.widget.extra.bool.enabled", enabled);
        context.startService(i);
    }

    /**
     * No enabled or station id extra is sent here, so processSet keeps the stored values for both.
     */
    public static void setTimestamp(Context context, long timestamp, boolean[] weekdaysChecked) {
        Intent i = new Intent(context, AlarmService.class);
        i.setAction("com.brivalor.widget.action.ALARM_SET_DATA");
        i.putExtra("com.brivalor.widget.extra.long.timestamp", timestamp);
        i.putExtra("com.brivalor.widget.extra.array_week_days_checked", weekdaysChecked);
        context.startService(i);
    }

    /**
     * Sets today's date to the given hour and minute with zero seconds, and adds 24 hours if that
     * moment has passed. For example, at 14:30 the arguments (7, 0) give 07:00 tomorrow, while
     * (15, 0) give 15:00 today.
     */
    public static long createAlarmTimestamp(int hourOfDay, int minute) {
        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(System.currentTimeMillis());
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmCalendar.set(Calendar.MINUTE, minute);
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);

        if (alarmCalendar.getTimeInMillis() < System.currentTimeMillis()) {
            alarmCalendar.add(Calendar.HOUR, 24);
        }

        return alarmCalendar.getTimeInMillis();
    }

    /**
     * Create alarms.
     */
    protected static void restore(Context context) {
        Intent i = new Intent(context, AlarmService.class);
        i.setAction("com.brivalor.widget.action.ALARM_RESTORE");
        context.startService(i);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Retrieve previous state
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // State is reloaded on each creation because an IntentService instance stops once its
        // queue is empty, and a new instance starts with empty fields.
        mEnabled = prefs.getBoolean("Enabled", false);
        mStationId = prefs.getString("StationId", null);
        long timestamp = prefs.getLong("Timestamp", 7);
        mWeekDaysChecked = getWeekDaysChecked(prefs);

        mCalendar.setTimeInMillis(timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String actionStr = intent.getAction();

        // These action strings match the ones the static helpers set on their intents.
        if (actionStr.equals("com.brivalor.widget.action.SYNC")) {
            processSync(intent);
        }
        else if (actionStr.equals("com.brivalor.widget.action.ALARM_SET_DATA")) {
            processSet(intent);
        }
        else if (actionStr.equals("com.brivalor.widget.action.ALARM_RESTORE")) {
            processRestore();
        }
        else {
            Assert.fail(TAG, "Unknown action: " + actionStr);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Save the prefs
        SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("Enabled", mEnabled);
        prefsEditor.putString("StationId", mStationId);
        prefsEditor.putLong("Timestamp", mCalendar.getTimeInMillis());
        saveWeekDaysChecked(prefsEditor);
        prefsEditor.apply();
    }

    private boolean[] getWeekDaysChecked(SharedPreferences prefs) {
        boolean[] weekdaysChecked = new boolean[7];

        for (int i = 0; i < weekdaysChecked.length; i++) {
            weekdaysChecked[i] = prefs.getBoolean("AlarmDay" + i, false);
        }

        return weekdaysChecked;
    }

    private void saveWeekDaysChecked(SharedPreferences.Editor prefsEditor) {
        if (mWeekDaysChecked != null) {
            // Keys "AlarmDay0" onward match the ones getWeekDaysChecked reads back.
            for (int i = 0; i < mWeekDaysChecked.length; i++) {
                prefsEditor.putBoolean("AlarmDay" + i, mWeekDaysChecked[i]);
            }
        }
    }

    private void updateAlarmManager() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, AlarmReceiver.class);
        i.putExtra("com.brivalor.widget.extra.string.station_id", mStationId);
        i.putExtra("com.brivalor.widget.extra.array_week_days_checked", mWeekDaysChecked);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same broadcast and
        // replace its extras, and cancel matches that same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        long alarmTimestamp = mCalendar.getTimeInMillis();

        // The alarm is scheduled only when it is enabled and lies in the future. Otherwise any
        // existing registration is cancelled.
        if (mEnabled && (alarmTimestamp > System.currentTimeMillis())) {
            // Repeats daily, the receiver checks whether the current week day is selected
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
              alarmManager.cancel(pendingIntent);
        }
    }

    private Bundle createAlarmExtras() {
        if (mWeekDaysChecked == null) {
            // An all-false seven-day mask is stored when none exists, so sync results and
            // broadcasts always carry an array.
            mWeekDaysChecked = new boolean[7];
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("com.brivalor.widget.extra.bool.enabled", mEnabled);
        bundle.putBooleanArray("com.brivalor.widget.extra.array_week_days_checked", mWeekDaysChecked);
        bundle.putLong("com.brivalor.widget.extra.long.timestamp", mCalendar.getTimeInMillis());
        bundle.putString("com.brivalor.widget.extra.string.station_id", mStationId);
        return bundle;
    }

    private void broadcastAlarmUpdated() {
        Intent i = new Intent();
        i.setAction("com.brivalor.widget.action.ALARM_UPDATED");
        i.putExtras(createAlarmExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void processSync(Intent intent) {

        // The result code is always 0. The bundle carries the same keys as the ALARM_UPDATED
        // broadcast.
        ResultReceiver receiver = intent.getParcelableExtra("com.brivalor.widget.extra.parcelable.result");
        if(receiver != null) {
            Bundle resultBundle = createAlarmExtras();
            receiver.send(0, resultBundle);
        }
    }

    private void processSet(Intent intent) {

        // Extras that are absent fall back to the current values, so setEnabled and setTimestamp
        // each change only what they send.
        boolean enabled = intent.getBooleanExtra("com.brivalor.widget.extra.bool.enabled", mEnabled);
        long timestamp = intent.getLongExtra("com.brivalor.widget.extra.long.timestamp", mCalendar.getTimeInMillis());
        String stationId = intent.getStringExtra("com.brivalor.widget.extra.string.station_id");
        boolean[] daysChecked = intent.getBooleanArrayExtra("com.brivalor.widget.extra.array_week_days_checked");
        if (stationId == null) {
            stationId = mStationId;
        }
        if (daysChecked == null) {
            daysChecked = mWeekDaysChecked;
        }

        // AlarmManager is updated and a broadcast sent only when some field differs. The weekday
        // arrays are compared by reference, so any new array passed in counts as a change.
        if ((mEnabled != enabled) ||
                (mCalendar.getTimeInMillis() != timestamp) ||
                (!StringUtil.equals(mStationId, stationId)) ||
                (daysChecked != mWeekDaysChecked)) {

            mEnabled = enabled;
            mStationId = stationId;
            mWeekDaysChecked = daysChecked;
            mCalendar.setTimeInMillis(timestamp);

            // A past timestamp is pushed forward a day at a time to its next time of day, as in
            // processRestore.
            while (mCalendar.getTimeInMillis() < System.currentTimeMillis()) {
                // For example, a timestamp 50 hours in the past gains 24 hours three times and
                // ends 22 hours ahead.
                mCalendar.add(Calendar.HOUR, 24);
            }

            updateAlarmManager();
            broadcastAlarmUpdated();
        }
    }

    private static boolean isAlarmSetForCurrentDay(Context context, boolean[] weekDaysChecked) {
        // Today's name is matched against the ordered names while ignoring case, and that index's
        // flag is returned. If no name matches, the result is false.
        String[] weekDays = TimeUtil.getOrderedWeekDaysNames(context);
        String currentDay = TimeUtil.getCurrentDayOfWeekName(context);

        for (int i=0; i < weekDays.length; i++) {
            if (currentDay.equalsIgnoreCase(weekDays[i]) && weekDaysChecked[i]) {
                return true;
            }
        }
        return false;
    }

    private void processRestore() {
        // A daily alarm first set for an earlier day comes back at its next time of day.
        while (mEnabled && mCalendar.getTimeInMillis() < System.currentTimeMillis()) {
            mCalendar.add(Calendar.HOUR, 24);
        }
        // This also runs when the alarm is disabled, and then it cancels any registration left in
        // AlarmManager.
        updateAlarmManager();
    }

    /**
     * Recreate the alarm after phone reboot, and turn the sleep timer off.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The restore intent runs in the service, whose onCreate has already reloaded the
            // saved state.
            AlarmService.restore(context);
            // The sleep timer's alarm is lost too, and the playback it would stop has ended.
            SleepService.disableSleep(context);
        }
    }

    /**
     * Launch the alarm.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean[] weekDaysChecked = intent.getBooleanArrayExtra("com.brivalor.widget.extra.array_week_days_checked");
            // The alarm repeats every day. On days not checked in the mask, nothing is launched
            // and nothing is broadcast.
            boolean alarmSetForCurrentDay = isAlarmSetForCurrentDay(context, weekDaysChecked);
            if (alarmSetForCurrentDay) {
                executeAlarm(context, intent);
                broadcastAlarmLaunched(context);
            }
        }

        private void executeAlarm(Context context, Intent intent){
            String stationId = intent.getStringExtra("com.brivalor.widget.extra.string.station_id");

            // Build intent
            String mainActivityClass = ApplicationUtil.getLauncherActivityInfo(context).name;
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
            // context rather than from an activity.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setClassName(context.getApplicationContext(), mainActivityClass);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("autoplay", true);
            i.putExtra("stationid", stationId);

            context.startActivity(i);
        }

        private void broadcastAlarmLaunched(Context context) {
            Intent i = new Intent();
            // Sent through LocalBroadcastManager, so only receivers registered in this app get it.
            i.setAction("com.brivalor.widget.action.ALARM_EXECUTED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
}
