/*
 * A time picker made of an hour spinner and a minute spinner, both inflated from the layout named
 * by the timePickerLayout attribute. The minute spinner is fixed at 0 to 59. When it wraps past
 * either end, it moves the hour spinner one step the same way. initializeTime sets the hour range,
 * both values and the hour format. Callers are told the time only when onTimeSet is called, not on
 * each spinner change.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.brivalor.widget.R;

import net.simonvt.numberpicker.NumberPicker;

public class TdTimePicker extends TdLinearLayout {

    private TdNumberPicker mHourSpinner;
    private TdNumberPicker mMinuteSpinner;
    private boolean mIs24HourView;
    private OnTimeChangedListener mOnTimeChangedListener;

    public interface OnTimeChangedListener {
        void onTimeChanged(TdTimePicker alarmTimePicker, int newHour, int newMinutes);
    }

    public TdTimePicker(Context context) {
        this(context, null);
    }

    public TdTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Retrieve the custom attributes
        int layout = 0;
        // timePickerLayout names the layout to inflate. Without it, layout stays 0 and inflation
        // finds no resource.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TdTimePicker);
        // No attribute array means the layout id stays 0.
        if (array != null) {
            TypedValue typedValue = array.peekValue(R.styleable.TdTimePicker_timePickerLayout);
            if (typedValue != null) {
                // peekValue gives the raw attribute, and resourceId is the layout reference
                // written in XML.
                layout = typedValue.resourceId;
            }
            array.recycle();
        }

        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the inflated views children of this picker, so the findViewById
        // calls below can reach them.
        inflater.inflate(layout, this, true);

        // The layout must hold views with these two ids of type TdNumberPicker, or the minute
        // setup below fails.
        mHourSpinner = (TdNumberPicker) findViewById(R.id.widgetLib_alarm_numberpicker_hour);
        mMinuteSpinner = (TdNumberPicker) findViewById(R.id.widgetLib_alarm_numberpicker_minute);

        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        // Holding down a spinner arrow steps the value every 100 ms.
        mMinuteSpinner.setOnLongPressUpdateInterval(100);
        mMinuteSpinner.setFormatter(TdNumberPicker.getTwoDigitFormatter());
        mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                int minValue = mMinuteSpinner.getMinValue();
                int maxValue = mMinuteSpinner.getMaxValue();

                // Going from 59 to 0 means the minutes rolled forward, so 10:59 followed by a step
                // becomes 11:00. Going from 0 to 59 is the backward roll and takes one hour off.
                if (oldVal == maxValue && newVal == minValue) {  // Changing from 59 to 0
                    int newHour = mHourSpinner.getValue() + 1;
                    mHourSpinner.setValue(newHour);
                } else if (oldVal == minValue && newVal == maxValue) {  // Changing from 0 to 59
                    int newHour = mHourSpinner.getValue() - 1;
                    mHourSpinner.setValue(newHour);
                }
            }
        });
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void initializeTime(int hour, int minute, boolean is24HourView) {

        // If the view was not on 24H, transform the 24H hour value in 12H hour value
        if (!is24HourView) {
            // Maps 24-hour input to 12-hour form: 15 becomes 3 and 0 becomes 12. AM/PM is not
            // stored, so getCurrentHour later returns only the 12-hour value.
            if (hour >= 12) {
                hour -= 12;
            } else if (hour == 0) {
                hour = 12;
            }
        }

        // The flag is stored first because the range and formatter choices below read it.
        mIs24HourView = is24HourView;
        int minHour = mIs24HourView ? 0 : 1;
        int maxHour = mIs24HourView ? 23 : 12;

        mHourSpinner.setMaxValue(maxHour);
        mHourSpinner.setMinValue(minHour);
        // The value is set after the range, so it is held against the new bounds.
        mHourSpinner.setValue(hour);

        mMinuteSpinner.setValue(minute);

        // In 24-hour mode hours are padded to two digits, so 7 shows as "07". In 12-hour mode the
        // formatter is removed and plain numbers show.
        mHourSpinner.setFormatter(mIs24HourView ? NumberPicker.getTwoDigitFormatter() : null);
    }

    /**
     * Sends the spinners' current values to the listener. Nothing in this class calls it, so the
     * owner must call it to confirm a time.
     */
    public void onTimeSet() {

        if (mOnTimeChangedListener != null)
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
    }

    /**
     * Returns 0 to 23 or 1 to 12, depending on the mode last passed to initializeTime.
     */
    public int getCurrentHour() {
        return mHourSpinner.getValue();
    }

    public int getCurrentMinute() {
        return mMinuteSpinner.getValue();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }
}
