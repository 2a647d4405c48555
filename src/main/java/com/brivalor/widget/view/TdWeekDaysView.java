/*
 * A row of seven day views, inflated from the layout named by weekDaysLayout and labelled with the
 * first letter of each day name in the order TimeUtil returns. Each day is either a
 * TdToggleButton, whose checked state marks the day as selected, or another TextView, whose
 * enabled state stands in for selection. getDaysChecked and setDaysChecked follow the same rule,
 * so a seven-entry boolean array, indexed in view order, passes between them unchanged.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.util.TimeUtil;
import com.brivalor.widget.R;

public class TdWeekDaysView extends TdLinearLayout {

    /**
     * Slot i holds the view with id suffix _i and matches position i of the ordered names.
     */
    private TextView[] mWeekDayTextViews = new TextView[7];


    public TdWeekDaysView(Context context) {
        this(context, null);
    }

    public TdWeekDaysView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Retrieve the custom attributes
        int layout = 0;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TdWeekDaysView);
        // No attribute array means the layout id stays 0.
        if (array != null) {
            TypedValue typedValue = array.peekValue(R.styleable.TdWeekDaysView_weekDaysLayout);
            if (typedValue != null) {
                layout = typedValue.resourceId;
            }
            array.recycle();
        }

        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the inflated views children of this layout, so the lookups below
        // can reach them.
        inflater.inflate(layout, this, true);

        // Retrieve the week day views
        mWeekDayTextViews[0] = (TextView) findViewById(R.id.widgetLib_alarm_weekDay_textView_0);
        mWeekDayTextViews[1] = (TextView) findViewById(R.id.widgetLib_alarm_weekDay_textView_1);
        mWeekDayTextViews[2] = (TextView) findViewById(R.id.widgetLib_alarm_weekDay_textView_2);
        mWeekDayTextViews[3] = (TextView) findViewById(R.id.widgetLib_alarm_weekDay_textView_3);
        mWeekDayTextViews[4] = (TextView) findViewById(R.id.widgetLib_alarm_weekDay_textView_4);
        mWeekDayTextViews[5] = (TextView) findViewById(R.id.widgetLib_alarm_weekDay_textView_5);
        mWeekDayTextViews[6] = (TextView) findViewById(R.id.widgetLib_alarm_weekDay_textView_6);

        // Display the first letter of each week day name
        String[] orderedWeekDaysNames = TimeUtil.getOrderedWeekDaysNames(getContext());
        for (int i = 0; i < mWeekDayTextViews.length; i++) {
            // Needs at least seven non-empty names: "Monday" gives "M".
            String weekDayLabel = String.valueOf(orderedWeekDaysNames[i].charAt(0));

            // A ToggleButton shows textOn or textOff once its state is applied, so both labels are
            // set as well as the text.
            if (mWeekDayTextViews[i] instanceof TdToggleButton) {
                ((TdToggleButton) mWeekDayTextViews[i]).setTextOff(weekDayLabel);
                ((TdToggleButton) mWeekDayTextViews[i]).setTextOn(weekDayLabel);
            }
            mWeekDayTextViews[i].setText(weekDayLabel);
        }
    }

    /**
     * Enables or disables the children of the inflated content, except plain text views.
     */
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // Takes the first child as the root of the inflated layout and walks only its direct
        // children. TdTextView days are skipped because their enabled state holds the selection.
        ViewGroup parent = (ViewGroup) getChildAt(0);
        if (parent != null) {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = parent.getChildAt(i);
                if (!(view instanceof TdTextView)) {
                    view.setEnabled(enabled);
                }
            }
        }
    }

    public boolean[] getDaysChecked() {

        // One entry per day view, always seven.
        boolean[] checkedDays = new boolean[mWeekDayTextViews.length];

        for (int i = 0; i < mWeekDayTextViews.length; i++) {
            if (mWeekDayTextViews[i] instanceof TdToggleButton) {
                checkedDays[i] = ((TdToggleButton) mWeekDayTextViews[i]).isChecked();
            } else {
                // A view that is not a toggle counts as selected when it is enabled.
                checkedDays[i] = mWeekDayTextViews[i].isEnabled();
            }
        }

        return checkedDays;
    }

    public void setDaysChecked(boolean[] daysChecked) {

        // daysChecked needs at least seven entries, or the loop overruns it.
        for (int i = 0; i < mWeekDayTextViews.length; i++) {

            if (mWeekDayTextViews[i] instanceof TdToggleButton) {
                ((TdToggleButton) mWeekDayTextViews[i]).setChecked(daysChecked[i]);
            } else {
                mWeekDayTextViews[i].setEnabled(daysChecked[i]);
            }
        }
    }

    public void setDaysEditable(boolean editable) {

        for (int i = 0; i < mWeekDayTextViews.length; i++) {
            // When not editable, taps no longer change a day, but setDaysChecked still can.
            mWeekDayTextViews[i].setClickable(editable);
            mWeekDayTextViews[i].setFocusable(editable);
        }
    }
}
