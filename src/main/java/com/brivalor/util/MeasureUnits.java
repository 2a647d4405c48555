/*
 * Keeps the metric or imperial choice as a boolean in a private preferences file named after the
 * enum. When nothing is stored, imperial is used only for a US default locale.
 */
package com.brivalor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Distance measure units.
 */
public enum MeasureUnits
{
    METRIC,
    IMPERIAL;

    private static final String TAG = MeasureUnits.class.getSimpleName();


    public static float cmToIn(float cm)
    {
        // 1 cm is 0.39370078 in, so 10 cm gives about 3.937 in. mmToIn uses a tenth of this
        // factor.
        return cm * 0.39370078f;
    }


    public static float mmToIn(float mm)
    {
        return mm * 0.03937008f;
    }


    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }


    public static MeasureUnits getMeasureUnits(Context context)
    {
        // The country is read on each call, so a locale change alters the fallback whenever no
        // value is stored.
        boolean metricDefault = !Locale.getDefault().getCountry().equals("US");
        boolean isMetric = getSharedPreferences(context).getBoolean("MeasurementUnitsMetric", metricDefault);

        return (isMetric ? METRIC : IMPERIAL);
    }
}
