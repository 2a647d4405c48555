package com.brivalor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Date and time utilities.
 */
public abstract class TimeUtil
{
    public static String getFormattedTime(Context context, Calendar calendar)
    {
        // Follows the device's 12/24-hour setting.
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }


    public static boolean is24HourFormat(Context context)
    {
        return DateFormat.is24HourFormat(context);
    }


    public static boolean isToday(long when)
    {
        return DateUtils.isToday(when);
    }


    /**
     * Returns an array containing the weekdays' names sorted by the first day of week preference.
     * Example: Calendar.SUNDAY comes first in some locale country while it comes after Calendar.SATURDAY in other.
     */
    @SuppressLint("UseSparseArrays")
    public static String[] getOrderedWeekDaysNames(Context context)
    {
        Locale appLocale = ApplicationUtil.getAppLocale(context);
        Calendar cal = Calendar.getInstance(appLocale);

        // Week days names using the app's locale. Key: 'Sunday' - Value: 'Calendar.SUNDAY'
        Map<String, Integer> weekDaysVal = cal.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, appLocale);

        Map<Integer, String> daysMap = new HashMap<Integer, String>();
        for (Map.Entry<String, Integer> entry : weekDaysVal.entrySet())
        {
            // Inverted so that names can be looked up by day number.
            daysMap.put(entry.getValue(), entry.getKey());
        }

        // Day numbers run 1..7 (Calendar.SUNDAY..SATURDAY). Starting at the first day of the week,
        // the modulo wraps: for a Monday-first locale the order is 2..7, then 8 % 7 = 1 (Sunday).
        int dayIdx = cal.getFirstDayOfWeek();
        int maxWeekDayIdx = cal.getMaximum(Calendar.DAY_OF_WEEK);
        // The array is sized by the number of names the locale returns.
        String[] daysNames = new String[weekDaysVal.size()];
        for (int i = 0; i < daysNames.length; i++)
        {
            // Only 7 % 7 gives 0, and it maps back to 7 (SATURDAY).
            dayIdx = dayIdx % maxWeekDayIdx;

            if (dayIdx == 0)
                dayIdx = maxWeekDayIdx;

            daysNames[i] = daysMap.get(dayIdx);
            dayIdx += 1;
        }

        return daysNames;
    }


    /**
     * @return "Sunday, Monday, etc.".
     */
    public static String getCurrentDayOfWeekName(Context context)
    {
        Locale appLocale = ApplicationUtil.getAppLocale(context);
        Calendar cal = Calendar.getInstance(appLocale);

        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, appLocale);
    }
}
