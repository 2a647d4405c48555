/*
 * Drives the app under Robolectric to check the alarm clock and the sleep timer end to end. Each
 * test first calls openAlarmScreen, which starts the app, plays a station and sets mDevice; the
 * helpers that read the activity or the player need it set. The test then clicks widgets by their
 * id names and reads the resulting alarms back from the shadow AlarmManager through alarmOf, which
 * finds the one alarm aimed at a given receiver. Advancing the device clock lets due alarms fire,
 * so playback, popups and toggles can be checked afterwards. reboot imitates a restart by dropping
 * every alarm and broadcasting BOOT_COMPLETED.
 */
package com.brivalor.widget;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.brivalor.device.Device;
import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.TimeUtil;
import com.brivalor.widget.view.TdCircularSeekBar;
import com.brivalor.widget.view.TdCompoundImageButton;
import com.brivalor.widget.view.TdWeekDaysView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.brivalor.stdapp.AppSteps.click;
import static com.brivalor.stdapp.AppSteps.launcher;
import static com.brivalor.stdapp.AppSteps.playerState;
import static com.brivalor.stdapp.AppSteps.start;
import static com.brivalor.stdapp.AppSteps.sync;
import static com.brivalor.stdapp.AppSteps.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm clock and the sleep timer (issue 7) through the app: the Alarm & Sleep screen, the menu toggles,
 * AlarmService and SleepService, their receivers fired by the device as the clock advances.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSleepTest {
    @After
    public void endApp() {
        // Ends the device after every test, so the next test's openAlarmScreen starts a fresh app.
        Device.end();
    }

    /**
     * JUnit creates this folder before each test and deletes it after; only the screenshot is
     * written into it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the repeat interval expected for the daily
     * alarm.
     */
    private static final long DAY = 86400000L;
    /**
     * Null until openAlarmScreen assigns it, so todayIndex, sleepDeadline and waitForState can't
     * run before that call.
     */
    private Device mDevice;

    @Test
    public void setAlarmSchedulesItAndTheTogglesSwitchIt() {
        openAlarmScreen();
        mDevice.click("widgetLib_alarm_radioButton_alarmOn");
        // 7:30 PM on week day indexes 1 and 3, in the order the app lists its week days.
        setAlarm(7, 30, true, 1, 3);

        // 7:30 PM is hour of day 19. The expected trigger is simply the next 19:30, whether or not
        // that day is index 1 or 3, so the alarm is scheduled daily and the chosen days are not
        // part of the trigger.
        long expected = nextOccurrence(19, 30);
        ScheduledAlarm alarm = alarmOf(AlarmService.AlarmReceiver.class);
        assertEquals(expected, alarm.getTriggerAtMs());
        assertEquals(DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The widget shows the time and the days that the service keeps.
        Calendar calendar = Calendar.getInstance();
        // The screen must show the same instant, formatted by TimeUtil for the activity's
        // settings.
        calendar.setTimeInMillis(expected);
        assertTrue(mDevice.visibleTexts().contains(TimeUtil.getFormattedTime(mDevice.activity(), calendar)));
        TdWeekDaysView days = (TdWeekDaysView) mDevice.activity().findViewById(R.id.widgetLib_alarm_viewGroup_time);
        // True exactly at indexes 1 and 3, the days picked in setAlarm.
        assertArrayEquals(new boolean[]{false, true, false, true, false, false, false}, days.getDaysChecked());

        // Off cancels it; the menu toggle switches it back on.
        mDevice.click("widgetLib_alarm_radioButton_alarmOff");
        // Switching off must remove the receiver's alarm entirely; alarmOf then finds nothing and
        // returns null.
        assertNull(alarmOf(AlarmService.AlarmReceiver.class));
        click(mDevice, "Menu");
        click(mDevice, "stdApp_mainMenu_imageToggleButton_alarm");
        // The menu toggle restores the same trigger, so the time and days survive being switched
        // off.
        assertEquals(expected, alarmOf(AlarmService.AlarmReceiver.class).getTriggerAtMs());
        // The screen's radio follows the menu toggle, so both views share one on/off state.
        assertTrue(((CompoundButton) mDevice.activity().findViewById(R.id.widgetLib_alarm_radioButton_alarmOn)).isChecked());
    }

    /**
     * Sets the alarm two hours ahead for today and the next day, then fires it by moving the
     * clock, snoozes it, and finally lets it fire a day later with the app closed.
     */
    @Test
    public void alarmPlaysTheStationAndSnoozeReplaysItFiveMinutesLater() throws Exception {
        openAlarmScreen();
        mDevice.click("widgetLib_alarm_radioButton_alarmOn");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        int today = todayIndex();
        // Calendar.HOUR runs 0 to 11, and 0 becomes 12 for the picker; for example 00:15 gives 12,
        // 15, AM. (today + 1) % 7 wraps index 6 to 0.
        setAlarm(at.get(Calendar.HOUR) == 0 ? 12 : at.get(Calendar.HOUR), at.get(Calendar.MINUTE),
                at.get(Calendar.AM_PM) == Calendar.PM, today, (today + 1) % 7);
        // Stops the station that openAlarmScreen started, so any later PLAYING can only come from
        // the alarm.
        StationPlayerService.stop(mDevice.activity());
        waitForState(MediaPlayerState.STOPPED);

        // Nothing a minute before the set time; at the set time the app plays and asks to snooze.
        long trigger = alarmOf(AlarmService.AlarmReceiver.class).getTriggerAtMs();
        // Moves the clock to one minute before the trigger: trigger − now − 60,000 ms.
        mDevice.advanceClock(Duration.ofMillis(trigger - System.currentTimeMillis() - 60000));
        assertNull(mDevice.find("widgetLib_alarm_snoozePopup_button_snooze"));
        assertEquals(MediaPlayerState.STOPPED, playerState(mDevice));
        // Two more minutes leave the clock one minute past the trigger.
        mDevice.advanceClock(Duration.ofMinutes(2));
        assertNotNull(mDevice.find("widgetLib_alarm_snoozePopup_button_snooze"));
        waitForState(MediaPlayerState.PLAYING);

        // Snooze stops the player, and plays again five minutes later, asking again.
        mDevice.click("widgetLib_alarm_snoozePopup_button_snooze");
        waitForState(MediaPlayerState.STOPPED);
        // The snooze is counted from the click: 4 minutes in, nothing has played yet.
        mDevice.advanceClock(Duration.ofMinutes(4));
        assertEquals(MediaPlayerState.STOPPED, playerState(mDevice));
        assertNull(mDevice.find("widgetLib_alarm_snoozePopup_button_snooze"));
        // 4 min + 61 s is 5 min 1 s after the snooze, just past the five minutes.
        mDevice.advanceClock(Duration.ofSeconds(61));
        assertNotNull(mDevice.find("widgetLib_alarm_snoozePopup_button_snooze"));
        waitForState(MediaPlayerState.PLAYING);

        // Closed with the player stopped (its service ends), the app opens again at the next day's alarm, plays
        // and still draws its icon.
        StationPlayerService.stop(mDevice.activity());
        waitForState(MediaPlayerState.STOPPED);
        // Presses back at most five times, stopping as soon as no activity is left.
        for (int i = 0; i < 5 && mDevice.activity() != null; i++)
            mDevice.back();
        assertNull(mDevice.activity());
        // A day later the repeating alarm fires with no activity open, so the receiver alone has
        // to start playback.
        mDevice.advanceClock(Duration.ofDays(1));
        waitForState(MediaPlayerState.PLAYING);
        click(mDevice, "Menu");
        click(mDevice, "About");
        // Only writes the image; nothing in the test checks its contents.
        mDevice.screenshot(mFolder.newFile("about.png"));
    }

    /**
     * The fr qualifier runs the test with French resources. After the picker opens and is
     * cancelled, the framework's cancel string must still resolve to the French text.
     */
    @Test
    @Config(qualifiers = "fr")
    public void timeDialogInTheAppLanguageLeavesThePhoneLanguageAlone() {
        openAlarmScreen();
        mDevice.click("widgetLib_alarm_radioButton_alarmOn");
        mDevice.click("widgetLib_alarm_viewGroup_alarmTimePicker");
        mDevice.click("widgetLib_alarm_picker_button_cancel");
        assertEquals("Annuler", mDevice.activity().getString(android.R.string.cancel));
    }

    @Test
    public void sleepTimerStopsThePlayerAndTheTogglesShowItOff() {
        openAlarmScreen();
        click(mDevice, "Menu");
        click(mDevice, "stdApp_mainMenu_imageToggleButton_sleep");
        click(mDevice, "Alarm & Sleep");
        // The menu toggle started the timer, and the screen's radio shows it as on.
        assertTrue(((CompoundButton) mDevice.find("widgetLib_alarm_radioButton_sleepOn")).isChecked());

        // The delay picker sets 10 minutes.
        mDevice.click("widgetLib_alarm_button_sleepDelayPicker");
        ((TdCircularSeekBar) mDevice.find("widgetLib_alarm_sleepDelayPicker_circularSeekBar")).setProgress(10);
        // The circular seek bar's progress is taken as minutes: setProgress(10) is expected to
        // give 600 s.
        mDevice.click("widgetLib_alarm_sleepDelayPicker_button_set");
        // Compares in seconds, with a 2 s delta for the time spent processing the clicks.
        assertEquals(600, (alarmOf(SleepService.SleepReceiver.class).getTriggerAtMs() - System.currentTimeMillis()) / 1000.0, 2);

        // 30 s before the end the timer dialog offers +/- 5 minutes; - only with more than 5 minutes left.
        mDevice.advanceClock(Duration.ofSeconds(570));
        // 570 s into the 600 s leaves 30 s, not more than five minutes, so decrement starts
        // disabled.
        assertFalse(mDevice.find("widgetLib_alarm_sleepTimer_button_decrement").isEnabled());
        // +5 and +5 take the 30 s left to 630 s; −5 is then allowed and leaves 330 s.
        mDevice.click("widgetLib_alarm_sleepTimer_button_increment");
        mDevice.click("widgetLib_alarm_sleepTimer_button_increment");
        mDevice.click("widgetLib_alarm_sleepTimer_button_decrement");
        mDevice.click("widgetLib_alarm_sleepTimer_button_ok");
        assertEquals(330, (sleepDeadline() - System.currentTimeMillis()) / 1000.0, 2);

        // After 300 s, 30 s remain and the player still plays.
        mDevice.advanceClock(Duration.ofSeconds(300));
        assertEquals(MediaPlayerState.PLAYING, playerState(mDevice));
        // 40 s more passes the deadline by about 10 s, so the timer must stop the player.
        mDevice.advanceClock(Duration.ofSeconds(40));
        waitForState(MediaPlayerState.STOPPED);
        // Both the screen radio and the main menu toggle report off; the toggle's id is in the
        // stdapp R class, hence the fully qualified name.
        assertTrue(((CompoundButton) mDevice.find("widgetLib_alarm_radioButton_sleepOff")).isChecked());
        assertFalse(((TdCompoundImageButton) mDevice.activity().findViewById(
                com.brivalor.stdapp.R.id.stdApp_mainMenu_imageToggleButton_sleep)).isChecked());

        // A reboot loses the timer's alarm: the timer is off after it, and switching it on starts it again.
        mDevice.click("widgetLib_alarm_sleepTimer_button_ok");
        // Switching the timer on again schedules a new alarm; the scheduling may happen later,
        // hence the wait.
        mDevice.click("widgetLib_alarm_radioButton_sleepOn");
        waitUntil(mDevice, () -> alarmOf(SleepService.SleepReceiver.class) != null);
        reboot();
        // After the reboot the service reports a deadline of 0, and the radio shows off.
        assertEquals(0, sleepDeadline());
        assertTrue(((CompoundButton) mDevice.find("widgetLib_alarm_radioButton_sleepOff")).isChecked());
        mDevice.click("widgetLib_alarm_radioButton_sleepOn");
        waitUntil(mDevice, () -> alarmOf(SleepService.SleepReceiver.class) != null);
    }

    @Test
    public void alarmRulesDaysAmPmRebootAndUnchosenDay() {
        openAlarmScreen();
        mDevice.click("widgetLib_alarm_radioButton_alarmOn");
        Context context = mDevice.activity();

        // 12 AM is midnight and 12 PM noon; with no day chosen, the day of the next occurrence is.
        for (boolean pm : new boolean[]{false, true}) {
            // Passes an explicit empty array so that setAlarm unchecks every day. 12 AM maps to
            // hour 0 and 12 PM to hour 12; the app must then check the day of the next occurrence,
            // found through dayIndex.
            setAlarm(12, 0, pm, new int[0]);
            long expected = nextOccurrence(pm ? 12 : 0, 0);
            assertEquals(expected, alarmOf(AlarmService.AlarmReceiver.class).getTriggerAtMs());
            boolean[] days = new boolean[7];
            days[dayIndex(context, expected)] = true;
            assertArrayEquals(days, ((TdWeekDaysView) mDevice.activity().findViewById(
                    R.id.widgetLib_alarm_viewGroup_time)).getDaysChecked());
        }

        // Every day but today, two hours ahead.
        Calendar at = Calendar.getInstance();
        // Two hours ahead in 12-hour form, the same way as in the snooze test.
        at.add(Calendar.HOUR_OF_DAY, 2);
        int today = todayIndex();
        List<Integer> otherDays = new ArrayList<>();
        for (int i = 0; i < 7; i++)
            if (i != today)
                otherDays.add(i);
        setAlarm(at.get(Calendar.HOUR) == 0 ? 12 : at.get(Calendar.HOUR), at.get(Calendar.MINUTE),
                at.get(Calendar.AM_PM) == Calendar.PM, otherDays.stream().mapToInt(Integer::intValue).toArray());
        // Kept to compare against after the off/on switch and the reboots below.
        long trigger = alarmOf(AlarmService.AlarmReceiver.class).getTriggerAtMs();

        // Switched off and on, the alarm keeps its days for the receiver.
        mDevice.click("widgetLib_alarm_radioButton_alarmOff");
        // After off and on, the PendingIntent's saved intent must carry the chosen days as a
        // boolean[7] extra, so the receiver can check the day when it fires.
        mDevice.click("widgetLib_alarm_radioButton_alarmOn");
        boolean[] chosen = new boolean[7];
        for (int day : otherDays)
            chosen[day] = true;
        assertArrayEquals(chosen, shadowOf(alarmOf(AlarmService.AlarmReceiver.class).operation).getSavedIntent()
                .getBooleanArrayExtra("com.brivalor.widget.extra.array_week_days_checked"));

        // A reboot loses the alarms; BootReceiver restores it, also when it was first set days ago.
        reboot();
        // The reboot removed every alarm, so this trigger can only come from the restore on boot.
        assertEquals(trigger, alarmOf(AlarmService.AlarmReceiver.class).getTriggerAtMs());
        // Mode 0 is Context.MODE_PRIVATE. Writes a "Timestamp" two days before the trigger, as if
        // the alarm had been set long ago; commit() writes synchronously, so the boot handling
        // reads the new value. The restored trigger must still be the next one, not a past one.
        context.getSharedPreferences(AlarmService.class.getName(), 0).edit().putLong("Timestamp", trigger - 2 * DAY).commit();
        reboot();
        assertEquals(trigger, alarmOf(AlarmService.AlarmReceiver.class).getTriggerAtMs());
        // So does one switched off and on again days after it was set.
        mDevice.click("widgetLib_alarm_radioButton_alarmOff");
        // The same old timestamp, this time before switching on from the screen rather than
        // rebooting.
        context.getSharedPreferences(AlarmService.class.getName(), 0).edit().putLong("Timestamp", trigger - 2 * DAY).commit();
        mDevice.click("widgetLib_alarm_radioButton_alarmOn");
        assertEquals(trigger, alarmOf(AlarmService.AlarmReceiver.class).getTriggerAtMs());

        // On a day that isn't chosen the alarm does nothing.
        StationPlayerService.stop(context);
        // Stops playback so that any playing afterwards would have to come from the alarm.
        waitForState(MediaPlayerState.STOPPED);
        // One minute past the trigger, plus 2 s of waiting; neither the popup nor playback may
        // appear.
        mDevice.advanceClock(Duration.ofMillis(trigger - System.currentTimeMillis() + 60000));
        mDevice.waitSeconds(2);
        assertNull(mDevice.find("widgetLib_alarm_snoozePopup_button_snooze"));
        assertEquals(MediaPlayerState.STOPPED, playerState(mDevice));
    }

    /** Launches the app, accepts the privacy policy, picks a station and opens the Alarm & Sleep screen. */
    private void openAlarmScreen() {
        // launcher(null) is what AppSteps.start runs; the station must reach PLAYING before the
        // menu is used.
        mDevice = start(launcher(null));
        click(mDevice, "Sample FM 101.5");
        waitForState(MediaPlayerState.PLAYING);
        click(mDevice, "Menu");
        click(mDevice, "Alarm & Sleep");
        // Waits until the screen has been inflated, since the click on the menu item returns
        // before the screen is shown.
        waitUntil(mDevice, () -> mDevice.find("widgetLib_alarm_radioButton_alarmOn") != null);
    }

    /** Sets the alarm in the time picker dialog: hour 1-12, minute, AM/PM and the chosen days (indexes). */
    private void setAlarm(int hour, int minute, boolean pm, int... days) {
        // Opens the picker dialog; the pickers, AM/PM radios and day views looked up below exist
        // only while it is open.
        mDevice.click("widgetLib_alarm_viewGroup_alarmTimePicker");
        ((NumberPicker) mDevice.find("widgetLib_alarm_numberpicker_hour")).setValue(hour);
        ((NumberPicker) mDevice.find("widgetLib_alarm_numberpicker_minute")).setValue(minute);
        // Clicking a radio selects it, so only the wanted one needs a click.
        mDevice.click(pm ? "widgetLib_alarm_picker_radioButton_pm" : "widgetLib_alarm_picker_radioButton_am");
        boolean[] checked = ((TdWeekDaysView) mDevice.find("widgetLib_alarm_picker_viewGroup_weekDays")).getDaysChecked();
        for (int i = 0; i < 7; i++) {
            final int day = i;
            // A click flips a day, so only days whose state differs from the wanted one are
            // clicked. For example, with {1} checked and {1, 3} wanted, only day 3 is clicked;
            // this keeps working when the picker opens with earlier days already checked.
            if (checked[i] != Arrays.stream(days).anyMatch(d -> d == day))
                mDevice.click("widgetLib_alarm_weekDay_textView_" + i);
        }
        mDevice.click("widgetLib_alarm_picker_button_set");
    }

    /**
     * Imitates a restart: the system forgets all alarms, then the boot broadcast lets the app's
     * receivers restore what they keep.
     */
    private void reboot() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            alarmManager.cancel(alarm.operation);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the pending work on the main looper, so the receivers have finished before the
        // caller asserts.
        mDevice.idle();
    }

    /** The alarm scheduled for the receiver, or null. */
    private static ScheduledAlarm alarmOf(Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Matches an alarm by the class name of the component its saved intent targets.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                // More than one alarm for the same receiver fails the test.
                assertNull("one alarm", found);
                found = alarm;
            }
        }
        return found;
    }

    /**
     * Today at the given time with seconds and milliseconds cleared, or tomorrow if that is
     * already past. For example, at 20:00, nextOccurrence(19, 30) gives tomorrow at 19:30; a time
     * equal to now stays today.
     */
    private static long nextOccurrence(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() < now)
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    private int todayIndex() {
        return dayIndex(mDevice.activity(), System.currentTimeMillis());
    }

    /** The index of the day of the given time in the week days as the app orders them. */
    private static int dayIndex(Context context, long time) {
        // The long day name in the default locale is looked up among TimeUtil's ordered names. The
        // match relies on both spelling the names the same way; a name that isn't found gives -1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String name = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.getDefault());
        return Arrays.asList(TimeUtil.getOrderedWeekDaysNames(context)).indexOf(name);
    }

    private long sleepDeadline() {
        // Asks SleepService through AppSteps.sync and reads the long stored under this key; it is
        // 0 after a reboot, when no timer runs.
        return sync(mDevice, SleepService::sync).getLong("com.brivalor.media.extra.int.uptime_millis");
    }

    private void waitForState(MediaPlayerState state) {
        // Polls the player state until it matches; the player changes state asynchronously.
        waitUntil(mDevice, () -> playerState(mDevice) == state);
    }
}
