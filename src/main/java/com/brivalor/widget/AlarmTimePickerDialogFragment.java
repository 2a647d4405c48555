/*
 * Shows a dialog for picking an alarm time and the weekdays it repeats on. The view is built from
 * the fragment's arguments: a layout id, an hour, a minute and weekday flags. It wires up the
 * AM/PM radio buttons, the time picker, the weekday view and Cancel/Set buttons. The picker
 * reports each change back through onTimeChanged. That method turns the picked time into a 24-hour
 * hour of day, builds an alarm timestamp, makes sure at least one weekday is checked, and stores
 * the result through AlarmService.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.util.TimeUtil;
import com.brivalor.widget.view.TdRadioButton;
import com.brivalor.widget.view.TdTimePicker;
import com.brivalor.widget.view.TdWeekDaysView;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class AlarmTimePickerDialogFragment extends TdDialogFragment implements TdTimePicker.OnTimeChangedListener {

    public int getTitleResourceId() {
        return 0;
    }

    private RadioGroup mAmPmRadioGroup;
    private TdRadioButton mAmTdRadioButton;
    private TdRadioButton mPmTdRadioButton;
    private TdTimePicker mTdTimePicker;
    private TdWeekDaysView mTdWeekDaysView;

    @Override
    public View onCreateContentView(LayoutInflater inflater) {

        Bundle args = getArguments();
        // The hour is read as 24-hour (0-23), since AM/PM is derived from it below; missing int
        // keys read as 0.
        int defaultLayoutId = args.getInt("DefaultLayoutId");
        int hour = args.getInt("Hour");
        int minute = args.getInt("Minute");
        boolean[] weekDaysChecked = args.getBooleanArray("WeekDaysChecked");

        View view = inflater.inflate(defaultLayoutId, null);
        if (view != null) {
            boolean is24Hours = TimeUtil.is24HourFormat(view.getContext());
            // For example, hour 15 gives am false, so the PM button starts checked.
            boolean am = hour < 12;

            // AM / PM
            mAmPmRadioGroup = (RadioGroup) view.findViewById(R.id.widgetLib_alarm_picker_radioGroup_AmPm);
            // The group is only hidden in 24-hour format; both buttons still get text and a
            // checked state.
            mAmPmRadioGroup.setVisibility(is24Hours ? View.GONE : View.VISIBLE);
            // AM/PM strings come from the default locale, with AM at index 0 and PM at index 1.
            String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
            mAmTdRadioButton = (TdRadioButton) view.findViewById(R.id.widgetLib_alarm_picker_radioButton_am);
            mAmTdRadioButton.setText(amPmStrings[0]);
            mAmTdRadioButton.setChecked(am);

            mPmTdRadioButton = (TdRadioButton) view.findViewById(R.id.widgetLib_alarm_picker_radioButton_pm);
            mPmTdRadioButton.setText(amPmStrings[1]);
            mPmTdRadioButton.setChecked(!am);

            mTdTimePicker = (TdTimePicker) view.findViewById(R.id.widgetLib_alarm_picker_viewGroup_time);
            // The picker receives the 24-hour hour plus the format flag, so it decides how to
            // display the hour itself.
            mTdTimePicker.initializeTime(hour, minute, is24Hours);
            mTdTimePicker.setOnTimeChangedListener(this);

            mTdWeekDaysView = (TdWeekDaysView) view.findViewById(R.id.widgetLib_alarm_picker_viewGroup_weekDays);
            mTdWeekDaysView.setDaysChecked(weekDaysChecked);

            Locale appLocale = ApplicationUtil.getAppLocale(view.getContext());

            // Set default 'Cancel' button action to the button and update the text
            Button b = (Button) view.findViewById(R.id.widgetLib_alarm_picker_button_cancel);
            if(b != null) {
                String cancelStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_cancel, appLocale);
                b.setText(cancelStr);

                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            // Set default 'Set' button action to the button and update the text
            b = (Button) view.findViewById(R.id.widgetLib_alarm_picker_button_set);
            if(b != null) {
                String okStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_ok, appLocale);
                b.setText(okStr);

                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The picker is told the time was set before the dialog is dismissed.
                        mTdTimePicker.onTimeSet();
                        dismiss();
                    }
                });
            }
        }

        return view;
    }

    public void onTimeChanged(TdTimePicker view, int hour, int minute) {
        int hourOfDay = hour;
        // In 12-hour view the radio buttons supply the half of the day; hour % 12 maps 12 to 0.
        // For example, AM with 12 gives 0, PM with 12 gives 12, and PM with 7 gives 19.
        if (!view.is24HourView()) {

            if (mAmTdRadioButton.isChecked())
                hourOfDay = (hour % 12);
            else
                hourOfDay = (hour % 12) + 12;
        }

        long timestamp = AlarmService.createAlarmTimestamp(hourOfDay, minute);
        // The day flags come from the weekday view and may be changed in place before they are
        // stored.
        boolean[] weekDaysChecked = normalizeWeekDaysChecked(mTdWeekDaysView.getDaysChecked(), timestamp);

        AlarmService.setTimestamp(view.getContext(), timestamp, weekDaysChecked);
    }


    /**
     * Finds the position of today's name in the ordered weekday names, comparing
     * case-insensitively, and returns -1 when no name matches.
     */
    private int getCurrentDayIndex(boolean[] weekDaysChecked) {

        // Get the current day and list of days
        String[] weekDays = TimeUtil.getOrderedWeekDaysNames(getActivity());
        String currentDay = TimeUtil.getCurrentDayOfWeekName(getActivity());

        for (int i = 0; i < weekDays.length; i++) {
            if (currentDay.equalsIgnoreCase(weekDays[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the same array it receives. When no day is checked, it checks today, or the
     * following day if the timestamp is not today.
     */
    private boolean[] normalizeWeekDaysChecked(boolean[] weekdaysChecked, long timestamp) {

        boolean daySet = false;
        for (int i = 0; i < weekdaysChecked.length; i++) {
            if (weekdaysChecked[i]) {
                daySet = true;
                break;
            }
        }

        // No day is set, set the current day if any or take the next day
        if (!daySet) {

            int currentDayIdx = getCurrentDayIndex(weekdaysChecked);
            // If today's name is not found, no day is checked and the array is returned unchanged.
            if (currentDayIdx >= 0) {

                boolean onToday = TimeUtil.isToday(timestamp);
                if (!onToday)
                    ++currentDayIdx;

                // Wraps past the last day: with 7 days, current index 6 and a timestamp not today,
                // the index becomes 7 and then 0.
                if (currentDayIdx >= weekdaysChecked.length)
                    currentDayIdx = 0;

                weekdaysChecked[currentDayIdx] = true;
            }
        }

        return weekdaysChecked;
    }
}
