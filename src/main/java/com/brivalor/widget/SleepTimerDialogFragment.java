/*
 * Shows the remaining sleep time as a live mm:ss countdown and lets the user change it in 5-minute
 * steps before confirming. The starting value comes from the fragment arguments, or from saved
 * state after recreation. Every one-second tick of the CountDownTimer writes the shown value back
 * into mSleepRemainingTimeMillis, so saving, the step buttons and OK all work on the current
 * countdown. OK hands the value to SleepService.enableSleep only if a step button was pressed
 * since the view was created; timer and listeners are released in onDestroyView.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.ResourcesUtil;

import java.util.Locale;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class SleepTimerDialogFragment extends TdDialogFragment {
    // Layout inflated by onCreateContentView; it must hold the delay and message views and the
    // increment, decrement and cancel buttons, since setSleepTimeRemaining uses them all.
    private int mDefaultLayoutId;
    // Remaining milliseconds, overwritten by each timer tick and by the step buttons.
    private long mSleepRemainingTimeMillis;
    // Cleared each time the content view is built and set only by the step buttons; OK applies the
    // time only when it is true.
    private boolean mSleepRemainingTimeModified;

    private Button mIncrementDelayButton;
    private Button mDecrementDelayButton;
    private Button mCancelButton;
    private TextView mDelayTextView;
    private TextView mMessageTextView;

    private CountDownTimer mSleepCountDownTimer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Argument keys must match the caller's spelling exactly, including "Remaing".
        Bundle args = getArguments();
        if (args != null) {
            mDefaultLayoutId = args.getInt("DefaultLayoutId");
            mSleepRemainingTimeMillis = args.getLong("SleepRemaingTimeMillis");
        }

        // Saved state wins over the arguments, so recreation resumes from the last ticked value
        // rather than the original one.
        if (savedInstanceState != null)
            mSleepRemainingTimeMillis = savedInstanceState.getLong("SavedSleepRemaingTimeMillis");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("SavedSleepRemaingTimeMillis", mSleepRemainingTimeMillis);
    }

    // Cancelling the timer stops ticks from writing into views that are being torn down.
    @Override
    public void onDestroyView() {

        // Cancel the count down timer
        if (mSleepCountDownTimer != null) {
            mSleepCountDownTimer.cancel();
            mSleepCountDownTimer = null;
        }

        // Cancel button
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(null);
            mCancelButton = null;
        }

        // Increment delay
        if (mIncrementDelayButton != null) {
            mIncrementDelayButton.setOnClickListener(null);
            mIncrementDelayButton = null;
        }

        // Decrement delay
        if (mDecrementDelayButton != null) {
            mDecrementDelayButton.setOnClickListener(null);
            mDecrementDelayButton = null;
        }

        super.onDestroyView();
    }

    @Override
    public int getTitleResourceId() {
        return R.string.widgetLib_alarm_sleepDelayPicker_title;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        // Because this runs on every view creation, after recreation OK applies the time only if a
        // step button is pressed again.
        mSleepRemainingTimeModified = false;

        View view = inflater.inflate(mDefaultLayoutId, null);

        if (view != null) {

            mDelayTextView = (TextView) view.findViewById(R.id.widgetLib_alarm_sleepTimer_textView_delay);
            mMessageTextView = (TextView) view.findViewById(R.id.widgetLib_alarm_sleepTimer_textView_message);


            // Quantity 5 picks the plural form and fills in the number, matching the 300000 ms
            // step of both buttons.
            String stepMnsText = getResources().getQuantityString(R.plurals.widgetLib_alarm_sleepDelayTime, 5, 5);

            // #### Increment delay
            mIncrementDelayButton = (Button) view.findViewById(R.id.widgetLib_alarm_sleepTimer_button_increment);
            if (mIncrementDelayButton != null) {
                mIncrementDelayButton.setText("+" + stepMnsText);
                mIncrementDelayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 300000 ms is 5 minutes; the timer is restarted so the countdown
                        // continues from the new value.
                        mSleepRemainingTimeMillis += 300000L;
                        updateCountDownTimer();
                        mSleepRemainingTimeModified = true;
                    }
                });
            }

            // #### Decrement delay
            mDecrementDelayButton = (Button) view.findViewById(R.id.widgetLib_alarm_sleepTimer_button_decrement);
            if (mDecrementDelayButton != null) {
                mDecrementDelayButton.setText("-" + stepMnsText);
                mDecrementDelayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only above 5 minutes, so a step never reaches zero: 420000 becomes
                        // 120000, while 300000 stays as it is.
                        if (mSleepRemainingTimeMillis > 300000L) {
                            mSleepRemainingTimeMillis -= 300000L;
                            updateCountDownTimer();
                            mSleepRemainingTimeModified = true;
                        }
                    }
                });
            }


            Locale appLocale = ApplicationUtil.getAppLocale(view.getContext());

            // #### Cancel button
            mCancelButton = (Button) view.findViewById(R.id.widgetLib_alarm_sleepTimer_button_cancel);
            if (mCancelButton != null) {
                String cancelStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_cancel, appLocale);
                mCancelButton.setText(cancelStr);
                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            // #### OK button
            Button setButton = (Button) view.findViewById(R.id.widgetLib_alarm_sleepTimer_button_ok);
            if (setButton != null) {
                String okStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_ok, appLocale);
                setButton.setText(okStr);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a change or with nothing left, the service keeps its current
                        // deadline; the dialog closes either way.
                        if (mSleepRemainingTimeMillis > 0 && mSleepRemainingTimeModified)
                            SleepService.enableSleep(getActivity(), mSleepRemainingTimeMillis);
                        dismiss();
                    }
                });
            }

            // Starts the countdown from the restored or argument value once all views are found.
            updateCountDownTimer();
        }

        return view;
    }

    // Cancels the previous timer first so two timers never update the views; a value of 0 makes
    // the new timer finish at once, showing 00:00.
    private void updateCountDownTimer() {
        if (mSleepCountDownTimer != null) {
            mSleepCountDownTimer.cancel();
            mSleepCountDownTimer = null;
        }

        mSleepCountDownTimer = new CountDownTimer(mSleepRemainingTimeMillis, DateUtils.SECOND_IN_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                setSleepTimeRemaining(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setSleepTimeRemaining(0);
            }
        }.start();
    }

    private void setSleepTimeRemaining(long millisUntilFinished) {
        mSleepRemainingTimeMillis = millisUntilFinished;

        long minutes = 0;
        long seconds = 0;

        if (millisUntilFinished > 0) {
            // Minutes are not capped at 59: 125000 ms shows 02:05, and 3900000 ms shows 65:00.
            minutes = (millisUntilFinished / DateUtils.MINUTE_IN_MILLIS);
            seconds = (millisUntilFinished / DateUtils.SECOND_IN_MILLIS) % 60;
        }

        String formattedTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        mDelayTextView.setText(formattedTime);

        int msgResId;
        // Message0 while time remains, message1 once the countdown has reached zero.
        if (mSleepRemainingTimeMillis > 0)
            msgResId = R.string.widgetLib_alarm_sleepDelayTime_message0;
        else
            msgResId = R.string.widgetLib_alarm_sleepDelayTime_message1;
        mMessageTextView.setText(msgResId);

        // Mirrors the decrement click guard; at zero the increment and cancel buttons are disabled
        // as well.
        boolean decrementButtonEnabled = (mSleepRemainingTimeMillis > 300000L);
        mIncrementDelayButton.setEnabled((mSleepRemainingTimeMillis > 0));
        mDecrementDelayButton.setEnabled(decrementButtonEnabled);
        mCancelButton.setEnabled((mSleepRemainingTimeMillis > 0));
    }
}
