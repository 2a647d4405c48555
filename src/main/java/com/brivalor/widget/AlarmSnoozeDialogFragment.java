/*
 * Shows a snooze popup built from a layout id passed in the arguments, with a time label and two
 * buttons. The label's runnable is posted when the content view is built and reposts itself every
 * five seconds through the shared Handler. onDestroy stops it by removing all callbacks and
 * clearing the fields. Snooze dismisses the dialog and then calls the subclass hook onAlarmSnooze,
 * while OK only dismisses it.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.util.TimeUtil;

import java.util.Calendar;
import java.util.Locale;

public abstract class AlarmSnoozeDialogFragment extends TdDialogFragment {
    private Locale mAppLocale;
    private int mDefaultLayoutId;
    private TextView mSnoozeTimeTextView;
    private Handler mHandler = new Handler();
    /**
     * The runnable reposts itself every 5000 ms and stops once the text view or the locale has
     * been cleared.
     */
    private Runnable mSnoozeTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if ((mSnoozeTimeTextView != null) && (mAppLocale != null)) {
                // The label shows the current time in the app locale, not a computed snooze end
                // time.
                String snoozeTimeStr = TimeUtil.getFormattedTime(mSnoozeTimeTextView.getContext(), Calendar.getInstance(mAppLocale));
                mSnoozeTimeTextView.setText(snoozeTimeStr);
                mHandler.postDelayed(this, 5000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is missing, and inflating resource id 0 in
            // onCreateContentView would then throw.
            mDefaultLayoutId = args.getInt("DefaultLayoutId");
        }
    }

    @Override
    public void onDestroy() {
        if (mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        mAppLocale = null;
        mSnoozeTimeRunnable = null;
        mSnoozeTimeTextView = null;

        super.onDestroy();
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        // The layout is inflated with a null parent, so layout params on the root element are not
        // applied.
        View view = inflater.inflate(mDefaultLayoutId, null);

        if (view != null) {
            mAppLocale = ApplicationUtil.getAppLocale(view.getContext());
            
            mSnoozeTimeTextView = (TextView) view.findViewById(R.id.widgetLib_alarm_snoozePopup_textView_snoozeTime);
            // Posting fills the label on the next main-loop pass and starts the five-second cycle.
            mHandler.post(mSnoozeTimeRunnable);

            Button snoozeButton = (Button) view.findViewById(R.id.widgetLib_alarm_snoozePopup_button_snooze);
            if (snoozeButton != null) {
                snoozeButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog is dismissed first, so the hook runs while it is
                                // closing.
                                dismiss();
                                onAlarmSnooze();
                            }
                        }
                );
            }

            Button okButton = (Button) view.findViewById(R.id.widgetLib_alarm_snoozePopup_button_ok);
            // The OK text is loaded in the app locale so it matches the time label even when that
            // locale differs from the device locale.
            String okStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_ok, mAppLocale);
            if (okButton != null) {
                okButton.setText(okStr);
                okButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view){
                                dismiss();
                            }
                        }
                );
            }
        }

        return view;
    }

    abstract public void onAlarmSnooze();
}
