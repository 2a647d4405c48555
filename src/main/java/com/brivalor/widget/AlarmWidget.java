/*
 * Drives a combined alarm and sleep-timer panel, each half mirroring the state bundle of its
 * service (AlarmService or SleepService) into toggle, radio and text views. User clicks reach a
 * service only when they differ from the cached bundle, and new state comes back through a
 * one-shot sync result and local broadcasts, both funnelled into onAlarmExtraUpdated or
 * onSleepExtraUpdated. Views and listeners are bound in onCreateView, data and receivers in
 * onActivityCreated, the cached bundles are saved in onSaveInstanceState, and everything is
 * released in onDestroyView. Every dialog is a child fragment under the widget's own tag, so at
 * most one of them is open at a time.
 */
package com.brivalor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivalor.media.StationPlayerService;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;
import com.brivalor.util.TimeUtil;
import com.brivalor.widget.view.TdCompoundRelativeLayout;
import com.brivalor.widget.view.TdWeekDaysView;

import java.util.Calendar;
import java.util.Locale;

public abstract class AlarmWidget extends Widget {

    private BroadcastReceiver mAlarmBroadcastReceiver;
    /**
     * Last bundle received for the alarm; it is what isAlarmEnabled reads, and while it is null
     * the alarm is treated as disabled.
     */
    private Bundle mAlarmExtras;
    private RadioButton mAlarmOffRadioButton;
    private RadioButton mAlarmOnRadioButton;
    private TextView mAlarmTimeTextView;
    private TdCompoundRelativeLayout mAlarmTimePicker;
    private CompoundButton mAlarmToggleButton;
    /**
     * Holds the last received alarm timestamp; it is used both to format the displayed time and to
     * seed the time picker's hour and minute.
     */
    private final Calendar mAlarmCalendar = Calendar.getInstance();
    /**
     * Created on the first ALARM_EXECUTED broadcast that shows the snooze dialog;
     * onDestroyViewAlarm clears its queue so no snooze replay survives the view.
     */
    private Handler mAlarmSnoozeHandler;
    /**
     * Plays the station and reopens the snooze dialog; it is built once and then reused by every
     * later snooze.
     */
    private Runnable mAlarmSnoozeRunnable;
    private BroadcastReceiver mSleepBroadcastReceiver;
    /**
     * Last bundle received for the sleep feature; null makes onSleepExtraUpdated fall back to a
     * 15-minute display.
     */
    private Bundle mSleepExtras;
    private RadioButton mSleepOffRadioButton;
    private RadioButton mSleepOnRadioButton;
    /**
     * At most one countdown exists: each sleep update cancels the old timer before starting a new
     * one.
     */
    private CountDownTimer mSleepCountDownTimer;
    private TextView mSleepPickerButton;
    private CompoundButton mSleepToggleButton;
    /**
     * Kept and reused across shows; its arguments are set at creation and only the default delay
     * is refreshed before each show.
     */
    private SleepDelayPickerDialogFragment mSleepDelayPickerDialogFragment;
    private SleepTimerDialogFragment mSleepTimerDialogFragment;
    /**
     * Keeps the under-one-minute warning from reopening on every tick; it is cleared when at least
     * a minute remains and is kept across instance-state saves.
     */
    private boolean mSleepTimerDialogHasBeenShown;
    private TdWeekDaysView mTdWeekDaysView;

    /**
     * Initialize the widget's view, the user interface.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the superclass, and every view looked up below may be missing from
        // it, hence the null checks throughout.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // These calls only bind views and listeners; the state is applied later, in
        // onActivityCreated.
        onCreateViewAlarm(view, savedInstanceState);
        onCreateViewSleep(view, savedInstanceState);

        return view;
    }

    // Initialize the UI data and listeners
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each half first restores its saved bundle so the views are drawn at once, then asks its
        // service for fresh data and registers for broadcasts.
        onActivityCreatedAlarm(savedInstanceState);
        onActivityCreatedSleep(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the cached bundles lets a recreated widget show the last known state before the
        // service's sync answer arrives.
        onSaveInstanceStateAlarm(outState);
        onSaveInstanceStateSleep(outState);

        // Tells if the timer warning has been displayed (if the sleep timer is lower than 1 minute)
        outState.putBoolean("mSleepTimerDialogHasBeenShown", mSleepTimerDialogHasBeenShown);
    }

    // Release resources held by the UI and listeners
    @Override
    public void onDestroyView() {
        // Receivers are unregistered and listeners dropped here so that later broadcasts, timers
        // or snoozes do not touch views that are being torn down.
        onDestroyViewAlarm();
        onDestroyViewSleep();
        super.onDestroyView();
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_alarm_label;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle stationBundle, Bundle widgetBundle) {
        // The widget is offered only for a station whose bundle carries a non-empty "Id".
        return (stationBundle != null && !StringUtil.isNullOrEmpty(stationBundle.getString("Id")));
    }

    private void onCreateViewAlarm(View view, Bundle savedInstanceState) {

        // Alarm - Binary state button
        mAlarmToggleButton = (CompoundButton) view.findViewById(R.id.widgetLib_alarm_compoundButton_alarm);
        if (mAlarmToggleButton != null) {
            mAlarmToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // onAlarmExtraUpdated calls setChecked, which fires this listener; comparing
                    // with the cached state keeps such programmatic changes from being sent back
                    // to AlarmService.
                    if (isChecked != isAlarmEnabled()) {
                        AlarmService.setEnabled(getActivity(), isChecked);
                    }
                }
            });
        }

        // Alarm - On
        mAlarmOnRadioButton = (RadioButton) view.findViewById(R.id.widgetLib_alarm_radioButton_alarmOn);
        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only the newly checked radio button acts, so the partner button's uncheck
                    // event is ignored and one click causes at most one setEnabled call.
                    if (isChecked && !isAlarmEnabled()) {
                        AlarmService.setEnabled(getActivity(), true);
                    }
                }
            });
        }

        // Alarm - Off
        mAlarmOffRadioButton = (RadioButton) view.findViewById(R.id.widgetLib_alarm_radioButton_alarmOff);
        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked && isAlarmEnabled()) {
                        AlarmService.setEnabled(getActivity(), false);
                    }
                }
            });
        }

        // Alarm time picker
        mAlarmTimePicker = (TdCompoundRelativeLayout) view.findViewById(R.id.widgetLib_alarm_viewGroup_alarmTimePicker);
        if (mAlarmTimePicker != null) {
            // The picker is enabled or disabled by onAlarmExtraUpdated to match the alarm state.
            mAlarmTimePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlarmTimePicker();
                }
            });
        }

        // Alarm time
        mAlarmTimeTextView = (TextView) view.findViewById(R.id.widgetLib_alarm_textView_alarmTime);

        // WeekDays selector
        mTdWeekDaysView = (TdWeekDaysView) view.findViewById(R.id.widgetLib_alarm_viewGroup_time);
        if (mTdWeekDaysView != null) {
            // Days are read-only here; they are edited through the time picker dialog, which
            // receives the current selection.
            mTdWeekDaysView.setDaysEditable(false);
        }
    }

    private void onActivityCreatedAlarm(Bundle savedInstanceState) {
        // On a first creation there is nothing to restore, and the views wait for the sync result.
        if (savedInstanceState != null) {
            // Restore the last received alarm extras
            Bundle alarmExtras = savedInstanceState.getBundle("AlarmExtras");
            onAlarmExtraUpdated(alarmExtras);
        }

        // Get up-to-date extras from AlarmService
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData) {
                // The listener detaches itself after the first result, so the sync updates the
                // views once; later changes come through the broadcast receiver below.
                resultReceiver.setListener(null);
                onAlarmExtraUpdated(resultData);
            }
        });
        AlarmService.sync(getActivity(), resultReceiver);

        // Get notified when AlarmExtras changes
        mAlarmBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ALARM_UPDATED carries the new alarm bundle, and ALARM_EXECUTED, sent when the
                // alarm fires, opens the snooze dialog; only these two actions pass the filter
                // below.
                if (action.equals("com.brivalor.widget.action.ALARM_UPDATED")) {
                    onAlarmExtraUpdated(intent.getExtras());
                } else if (action.equals("com.brivalor.widget.action.ALARM_EXECUTED")) {
                    showAlarmSnoozeDialog();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.widget.action.ALARM_EXECUTED");
        intentFilter.addAction("com.brivalor.widget.action.ALARM_UPDATED");

        // This registration with the local broadcast manager is undone in onDestroyViewAlarm.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAlarmBroadcastReceiver, intentFilter);
    }

    private void onSaveInstanceStateAlarm(Bundle outState) {
        // Last received alarm extras
        outState.putBundle("AlarmExtras", mAlarmExtras);
    }

    private void onDestroyViewAlarm() {
        if (mAlarmBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAlarmBroadcastReceiver);
            mAlarmBroadcastReceiver = null;
        }

        // Release the alarm toggle button
        if (mAlarmToggleButton != null) {
            // Each listener is removed before the field is cleared, so the view cannot call back
            // into a fragment whose view is gone.
            mAlarmToggleButton.setOnCheckedChangeListener(null);
            mAlarmToggleButton = null;
        }

        // Release the alarm "On" radio button
        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setOnCheckedChangeListener(null);
            mAlarmOnRadioButton = null;
        }

        // Release the alarm "Off" radio button
        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setOnCheckedChangeListener(null);
            mAlarmOffRadioButton = null;
        }

        // Release the alarm time picker
        if (mAlarmTimePicker != null) {
            mAlarmTimePicker.setOnClickListener(null);
            mAlarmTimePicker = null;
        }

        // Clear pending snoozes
        if (mAlarmSnoozeHandler != null) {
            // A null token removes every pending callback, which cancels any scheduled snooze
            // replay.
            mAlarmSnoozeHandler.removeCallbacksAndMessages(null);
            mAlarmSnoozeHandler = null;
        }
    }

    private void onAlarmExtraUpdated(Bundle alarmExtras) {
        // The field is stored first because isAlarmEnabled, called next, reads it.
        mAlarmExtras = alarmExtras;

        boolean isEnabled = isAlarmEnabled();

        // State button
        if (mAlarmToggleButton != null) {
            // setChecked fires the listeners set in onCreateViewAlarm; their comparison with
            // isAlarmEnabled keeps this from calling the service again.
            mAlarmToggleButton.setChecked(isEnabled);
        }

        // [On] radio button
        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setChecked(isEnabled);
        }

        // [Off] radio button
        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setChecked(!isEnabled);
        }

        // Alarm picker
        if (mAlarmTimePicker != null) {
            mAlarmTimePicker.setEnabled(isEnabled);
        }

        // Alarm time
        if (mAlarmTimeTextView != null && alarmExtras != null) {
            // A missing timestamp yields 0 ms, the epoch, which is then formatted in local time.
            long timestamp = alarmExtras.getLong("com.brivalor.widget.extra.long.timestamp", 0);
            mAlarmCalendar.setTimeInMillis(timestamp);

            // Time and week days update only when extras are non-null; with null extras the old
            // text stays, while the buttons show the disabled state.
            String alarmTimeStr = TimeUtil.getFormattedTime(mAlarmTimeTextView.getContext(), mAlarmCalendar);
            mAlarmTimeTextView.setText(alarmTimeStr);
            mAlarmTimeTextView.setEnabled(isEnabled);
        }

        // Week days
        if (mTdWeekDaysView != null && alarmExtras != null) {
            // The array is null when the key is absent and is passed to the view as it is.
            boolean[] daysChecked = alarmExtras.getBooleanArray("com.brivalor.widget.extra.array_week_days_checked");
            mTdWeekDaysView.setDaysChecked(daysChecked);
            mTdWeekDaysView.setEnabled(isEnabled);
        }
    }

    /**
     * Override this method to indicate which layout should be used by default in the AlarmTimePickerDialogFragment.
     *
     * @return The default layout id of the time picker dialog.
     */
    public abstract int getTimePickerDialogDefaultLayoutId();

    protected void showAlarmTimePicker() {
        FragmentManager fragmentManager = getChildFragmentManager();

        // Find old fragment
        Fragment existingFragment = fragmentManager.findFragmentByTag(getTag());
        if (existingFragment == null) {

            // Create the new fragment
            Bundle argsBundle = new Bundle();
            // The picker starts at the last received alarm time; for example 07:30 gives Hour 7
            // and Minute 30, in 24-hour form.
            argsBundle.putInt("Hour", mAlarmCalendar.get(Calendar.HOUR_OF_DAY));
            argsBundle.putInt("Minute", mAlarmCalendar.get(Calendar.MINUTE));
            argsBundle.putInt("DefaultLayoutId", getTimePickerDialogDefaultLayoutId());
            if (mTdWeekDaysView != null) {
                // Without a week-days view the key is simply left out of the arguments.
                argsBundle.putBooleanArray("WeekDaysChecked", mTdWeekDaysView.getDaysChecked());
            }
            AlarmTimePickerDialogFragment fragment = new AlarmTimePickerDialogFragment();
            fragment.setArguments(argsBundle);

            // Display the dialog fragment
            fragment.show(fragmentManager, getTag());
        }
    }

    /**
     * Override this method to indicate which layout should be used by default in the AlarmSnoozeDialogFragment.
     *
     * @return The default layout id of the alarm snooze dialog.
     */
    public abstract int getAlarmSnoozeDialogDefaultLayoutId();

    private void showAlarmSnoozeDialog() {
        // Nothing happens unless the alarm "On" button is on screen, meaning it and all its
        // ancestors are visible; this is also what stops a snooze loop once the panel is hidden.
        if (mAlarmOnRadioButton != null && mAlarmOnRadioButton.isShown()) {
            // Create a recurrent update if it's not created
            final Context context = getActivity();
            // The handler is created lazily and then kept, so onDestroyViewAlarm can cancel
            // everything posted to it.
            if (mAlarmSnoozeHandler == null) {
                mAlarmSnoozeHandler = new Handler();
            }
            if (mAlarmSnoozeRunnable == null) {
                mAlarmSnoozeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Playing again and then reopening the dialog makes each snooze end in a
                        // new dialog; the context was captured when the runnable was first built.
                        StationPlayerService.play(context);
                        showAlarmSnoozeDialog();
                    }
                };
            }

            FragmentManager fragmentManager = getChildFragmentManager();

            // Find old fragment
            Fragment existingFragment = fragmentManager.findFragmentByTag(getTag());
            if (existingFragment == null) {
                Bundle argsBundle = new Bundle();
                argsBundle.putInt("DefaultLayoutId", getAlarmSnoozeDialogDefaultLayoutId());

                // The subclass is instantiated so that its onAlarmSnooze is the one called when
                // the user snoozes.
                AlarmSnoozeDialogFragment fragment = new SnoozeDialogFragment();
                fragment.setArguments(argsBundle);

                // Display the dialog fragment
                fragment.show(fragmentManager, getTag());
            }
        }
    }

    /**
     * The snooze dialog: a public static class, as support-v4 requires of the fragments it adds (it throws for an
     * anonymous one). It is a child fragment of the widget, whose handler replays the station.
     */
    public static class SnoozeDialogFragment extends AlarmSnoozeDialogFragment {
        @Override
        public void onAlarmSnooze() {
            // The parent is this widget, because the dialog was shown through its child fragment
            // manager; the handler and runnable read below were set up by showAlarmSnoozeDialog
            // before the dialog opened.
            AlarmWidget widget = (AlarmWidget) getParentFragment();
            // Playback stops now and is restarted by the delayed runnable.
            StationPlayerService.stop(widget.getActivity());
            // Snooze for 5 minutes
            widget.mAlarmSnoozeHandler.postDelayed(widget.mAlarmSnoozeRunnable, 300000L);
        }
    }

    private boolean isAlarmEnabled() {
        // A null bundle or a missing key both count as disabled.
        return  (mAlarmExtras != null && mAlarmExtras.getBoolean("com.brivalor.widget.extra.bool.enabled"));
    }

    /**
     * Override this method to indicate which layout should be used by default in the SleepDelayPickerDialogFragment.
     *
     * @return The default layout id of the sleep delay dialog.
     */
    public abstract int getSleepDelayDialogDefaultLayoutId();

    private void onCreateViewSleep(View view, Bundle savedInstanceState) {

        // Time picker button
        mSleepPickerButton = (TextView) view.findViewById(R.id.widgetLib_alarm_button_sleepDelayPicker);
        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSleepDelayPickerDialog();
                }
            });
        }

        // Binary state button
        mSleepToggleButton = (CompoundButton) view.findViewById(R.id.widgetLib_alarm_compoundButton_sleep);
        if (mSleepToggleButton != null) {
            mSleepToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The same loop guard as for the alarm toggle keeps programmatic setChecked
                    // calls from reaching SleepService.
                    if (isChecked != isSleepEnabled()) {
                        if (isChecked) {
                            SleepService.enableSleep(getActivity());
                        } else {
                            SleepService.disableSleep(getActivity());
                        }
                    }
                }
            });
        }

        // On radio button
        mSleepOnRadioButton = (RadioButton) view.findViewById(R.id.widgetLib_alarm_radioButton_sleepOn);
        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only the button that becomes checked acts, so the partner button's uncheck
                    // event is ignored.
                    if (isChecked && !isSleepEnabled()) {
                        SleepService.enableSleep(getActivity());
                    }
                }
            });
        }

        // Off radio button
        mSleepOffRadioButton = (RadioButton) view.findViewById(R.id.widgetLib_alarm_radioButton_sleepOff);
        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked && isSleepEnabled()) {
                        SleepService.disableSleep(getActivity());
                    }
                }
            });
        }
    }

    private void onActivityCreatedSleep(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Tells if the timer warning has been shown (if the sleep timer is lower than 1 minute)
            mSleepTimerDialogHasBeenShown = savedInstanceState.getBoolean("mSleepTimerDialogHasBeenShown");

            // Restore the last received sleep extras
            Bundle sleepExtras = savedInstanceState.getBundle("SleepExtras");
            onSleepExtraUpdated(sleepExtras);
        }

        // Get up-to-date extras from SleepService
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData) {
                // This is a one-shot sync, as for the alarm; later updates arrive by broadcast.
                resultReceiver.setListener(null);
                onSleepExtraUpdated(resultData);
            }
        });
        SleepService.sync(getActivity(), resultReceiver);

        // Get notified when mSleepExtras changes
        mSleepBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions are handled alike; an intent without extras yields null, which
                // resets the display to the 15-minute default.
                onSleepExtraUpdated(intent.getExtras());
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.media.SleepService.action.SLEEP_COMPLETED");
        intentFilter.addAction("com.brivalor.media.SleepService.action.SLEEP_UPDATED");

        // This registration is undone in onDestroyViewSleep.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSleepBroadcastReceiver, intentFilter);
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        // Last received sleep extras
        outState.putBundle("SleepExtras", mSleepExtras);
    }

    private void onDestroyViewSleep() {
        if (mSleepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSleepBroadcastReceiver);
            mSleepBroadcastReceiver = null;
        }

        // Release the sleep toggle button
        if (mSleepToggleButton != null) {
            mSleepToggleButton.setOnCheckedChangeListener(null);
            mSleepToggleButton = null;
        }

        // Release the sleep "On" radio button
        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(null);
            mSleepOnRadioButton = null;
        }

        // Release the sleep "Off" button
        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(null);
            mSleepOffRadioButton = null;
        }

        // Release the sleep count down
        if (mSleepCountDownTimer != null) {
            // Cancelling stops ticks that would otherwise write to the picker button after the
            // view is gone.
            mSleepCountDownTimer.cancel();
            mSleepCountDownTimer = null;
        }

        // Release the sleep picker
        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(null);
            mSleepPickerButton = null;
        }
    }

    private void onSleepExtraUpdated(Bundle sleepExtras) {
        mSleepExtras = sleepExtras;

        // This value is shown whenever no countdown is running, and again when a countdown
        // finishes.
        long resetDelayMillis;
        if (sleepExtras == null) {
            // 15 minutes
            resetDelayMillis = 900000L;
        } else {
            // A missing key yields 0, which updateSleepCountDown shows as "00:00".
            resetDelayMillis = sleepExtras.getLong("com.brivalor.media.extra.int.reset_delay_millis", 0);
        }

        boolean isEnabled = isSleepEnabled();

        // State button
        if (mSleepToggleButton != null) {
            mSleepToggleButton.setChecked(isEnabled);
        }

        // [On] radio button
        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setChecked(isEnabled);
        }

        // [Off] radio button
        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setChecked(!isEnabled);
        }

        // Sleep timer button
        if (mSleepPickerButton != null) {
            // The countdown is handled only when the picker button exists, because the button is
            // where it is displayed.
            mSleepPickerButton.setEnabled(isEnabled);

            // Release previous count down
            if (mSleepCountDownTimer != null) {
                // The old timer is cancelled before a new one starts, so only one timer writes to
                // the button.
                mSleepCountDownTimer.cancel();
                mSleepCountDownTimer = null;
            }

            if (isEnabled) {
                // The final copy lets the anonymous timer use the value in onFinish.
                final long finalResetDelayMillis = resetDelayMillis;

                // Get remaining time
                long deadlineMillis = sleepExtras.getLong("com.brivalor.media.extra.int.uptime_millis", 0);
                long remainingTimeMillis = deadlineMillis - System.currentTimeMillis();

                // If it's at least one minute, reset the "mSleepTimerDialogHasBeenShown" flag, so the warning is going to be shown
                if (remainingTimeMillis >= DateUtils.MINUTE_IN_MILLIS) {
                    mSleepTimerDialogHasBeenShown = false;
                }

                // Start the new count down
                mSleepCountDownTimer = new CountDownTimer(remainingTimeMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        updateSleepCountDown(millisUntilFinished);
                        showSleepTimerDialog(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        // When finished, the button returns to the reset delay, and passing 0
                        // reopens the warning even if it was already shown.
                        updateSleepCountDown(finalResetDelayMillis);
                        showSleepTimerDialog(0);
                    }
                }.start();

            } else {
                // Reset field
                updateSleepCountDown(resetDelayMillis);
            }
        }
    }

    private void showSleepDelayPickerDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();

        // Find current fragment
        Fragment fragment = fragmentManager.findFragmentByTag(getTag());
        if (fragment == null) {

            // The fragment is created and given its arguments once; later shows reuse it and only
            // refresh the default delay.
            if (mSleepDelayPickerDialogFragment == null) {
                // Create the dialog
                mSleepDelayPickerDialogFragment = new SleepDelayPickerDialogFragment();

                // Default parameters
                Bundle argsBundle = new Bundle();
                argsBundle.putInt("DefaultLayoutId", getSleepDelayDialogDefaultLayoutId());
                mSleepDelayPickerDialogFragment.setArguments(argsBundle);
            }

            // Update the default sleep delay
            if (mSleepExtras != null) {
                // The time left becomes the picker's default; for example, a deadline 5 minutes
                // ahead gives 300000 ms.
                long deadlineMillis = mSleepExtras.getLong("com.brivalor.media.extra.int.uptime_millis", 0);
                long remainingTimeMillis = deadlineMillis - System.currentTimeMillis();
                mSleepDelayPickerDialogFragment.getArguments().putLong("DefaultSleepDelayTimeMillis", remainingTimeMillis);
            }

            // Display the dialog
            mSleepDelayPickerDialogFragment.show(fragmentManager, getTag());
        }
    }

    /**
     * Override this method to indicate which layout should be used by default in the SleepTimerDialogFragment.
     *
     * @return The default layout id of the sleep timer dialog.
     */
    public abstract int getSleepTimerDialogDefaultLayoutId();

    private void showSleepTimerDialog(long timeRemainingMillis) {
        // The warning only applies while the sleep "On" button is on screen and less than a minute
        // remains.
        if (mSleepOnRadioButton != null && mSleepOnRadioButton.isShown() && timeRemainingMillis < DateUtils.MINUTE_IN_MILLIS) {
            // Show the warning once, and again when the timer is finished
            if (!mSleepTimerDialogHasBeenShown || timeRemainingMillis <= 0) {
                FragmentManager fragmentManager = getChildFragmentManager();

                // Find current fragment
                Fragment fragment = fragmentManager.findFragmentByTag(getTag());
                // A dialog already open under the shared tag blocks this one, and then the flag is
                // left unchanged.
                if (fragment == null) {
                    if (mSleepTimerDialogFragment == null) {
                        // Create the new fragment
                        mSleepTimerDialogFragment = new SleepTimerDialogFragment();

                        // Save the arguments
                        Bundle argsBundle = new Bundle();
                        argsBundle.putInt("DefaultLayoutId", getSleepTimerDialogDefaultLayoutId());
                        mSleepTimerDialogFragment.setArguments(argsBundle);
                    }

                    // Update the time remaining
                    mSleepTimerDialogFragment.getArguments().putLong("SleepRemaingTimeMillis", timeRemainingMillis);

                    // Display the fragment
                    mSleepTimerDialogFragment.show(fragmentManager, getTag());

                    // Indicates that the warning has been displayed
                    mSleepTimerDialogHasBeenShown = true;
                }
            }
        }
    }

    /**
     * Get the current state of the sleep feature.
     * @return "true" if enabled.
     */
    private boolean isSleepEnabled() {
        // Relies on SleepService to read the cached bundle, which may be null.
        return SleepService.isSleepEnabled(mSleepExtras);
    }

    /**
     * Display the sleep "count-down" on the sleep picker button.
     * @param millisUntilFinished The remaining time of the sleep count down timer.
     */
    private void updateSleepCountDown(long millisUntilFinished) {
        if (mSleepPickerButton != null) {
            long second = 0;
            long minute = 0;

            // Zero or negative time is shown as "00:00".
            if (millisUntilFinished > 0) {
                // For example, 125500 ms gives 125 s, then 2 minutes and 5 seconds, shown as
                // "02:05"; minutes are not capped, so 90 minutes shows "90:00".
                long totalSecond = (millisUntilFinished / 1000);
                minute = totalSecond / 60;
                second = totalSecond % 60;
            }

            // Format the minutes and seconds
            String timeText = String.format(Locale.getDefault(),"%02d:%02d", minute, second);
            mSleepPickerButton.setText(timeText);
        }
    }
}
