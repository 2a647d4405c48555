/*
 * Dialog that picks a sleep delay in whole minutes on a circular seek bar from 0 to 60, showing
 * the chosen value as plural text. The layout comes from the "DefaultLayoutId" argument, and the
 * starting value comes from the delay argument or saved state. The listener keeps mProgress and
 * the label in step with the bar, and OK passes the delay in milliseconds to
 * SleepService.enableSleep before closing.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.widget.view.TdCircularSeekBar;

import java.util.Locale;

public class SleepDelayPickerDialogFragment extends TdDialogFragment
{
    /**
     * Layout inflated for the content view; it stays 0 if there are no arguments.
     */
    private int mDefaultLayoutId;
    /**
     * Selected delay in minutes, saved across recreation under "ProgressSaved".
     */
    private int mProgress = 15;
    private TextView mSleepTimeView;
    private TdCircularSeekBar mCircularSeekBar;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the arguments
        long delayMillis = -1;

        Bundle args = getArguments();
        if (args != null) {

            mDefaultLayoutId = args.getInt("DefaultLayoutId");
            delayMillis = args.getLong("DefaultSleepDelayTimeMillis");
        }

        // Get the delay
        if (delayMillis > 0 && savedInstanceState == null) {
            // A positive delay argument sets a new dialog's progress. Integer division
            // truncates, so 90000 ms becomes 1 minute.
            mProgress = (int) (delayMillis / DateUtils.MINUTE_IN_MILLIS);
        }
        else {

            // A restored dialog keeps the progress it saved. Without a positive delay argument
            // or saved state, the default stays at 15 minutes.
            if (savedInstanceState != null) {
                mProgress = savedInstanceState.getInt("ProgressSaved", 15);
            }
        }
    }


    @Override
    public int getTitleResourceId()
    {
        return R.string.widgetLib_alarm_sleepDelayPicker_title;
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater)
    {
        // Inflated with no parent; the controls below are wired only when inflation returns a
        // view.
        View view = inflater.inflate(mDefaultLayoutId, null);

        if (view != null) {

            mCircularSeekBar = (TdCircularSeekBar) view.findViewById(R.id.widgetLib_alarm_sleepDelayPicker_circularSeekBar);
            mCircularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser)
                {
                    // Each bar change updates the stored minutes and the label together.
                    mProgress = progress;
                    updateSleepTimeView();
                }
            });
            // The range is set before the progress, so the starting value is applied within the 0
            // to 60 scale.
            mCircularSeekBar.setMax(60);
            mCircularSeekBar.setProgress(mProgress);

            mSleepTimeView = (TextView) view.findViewById(R.id.widgetLib_alarm_sleepDelayPicker_textView_time);

            // Cancel Button
            Locale appLocale = ApplicationUtil.getAppLocale(view.getContext());

            Button cancelButton = (Button)view.findViewById(R.id.widgetLib_alarm_sleepDelayPicker_button_cancel);
            // Button labels are resolved in the app's locale rather than the device locale.
            String cancelStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_cancel, appLocale);

            if (cancelButton != null) {
                cancelButton.setText(cancelStr);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                    }
                });
            }

            // Ok Button
            Button setButton = (Button)view.findViewById(R.id.widgetLib_alarm_sleepDelayPicker_button_set);
            String okStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_ok, appLocale);

            if (setButton != null) {
                setButton.setText(okStr);
                setButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mCircularSeekBar != null) {

                            // Long.valueOf makes the multiplication run in long: 20 minutes gives
                            // 20 × 60000 = 1200000 ms, and 0 minutes passes 0.
                            long delayMillis = Long.valueOf(mCircularSeekBar.getProgress()) * DateUtils.MINUTE_IN_MILLIS;
                            SleepService.enableSleep(getActivity(), delayMillis);
                        }

                        dismiss();
                    }
                });
            }
        }

        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs once the content view exists, so the label shows the starting value before any bar
        // change.
        updateSleepTimeView();

        // Fix the skin
        if (mCircularSeekBar != null) {
            // Applied after creation, since the bar is found only in onCreateContentView.
            mCircularSeekBar.updateSkin();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This key must match the one onCreate reads.
        outState.putInt("ProgressSaved", mProgress);
    }


    private void updateSleepTimeView()
    {
        if (mSleepTimeView != null) {

            // mProgress selects the plural form and is also the format argument, for example "1"
            // versus "15" minutes.
            mSleepTimeView.setText(getResources().getQuantityString(R.plurals.widgetLib_alarm_sleepDelayTime, mProgress, mProgress));
        }
    }
}
