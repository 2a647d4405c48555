/*
 * Keeps the Celsius or Fahrenheit choice as a boolean in a private preferences file named after
 * the enum. toString returns the unit symbol, and celsiusToFahrenheit converts readings for
 * display.
 */
package com.brivalor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public enum TemperatureUnit
{
    CELCIUS {
        @Override
        public String toString()
        {
            return "\u2103"; // Unicode: ℃
        }
    },

    FAHRENHEIT {
        @Override
        public String toString()
        {
            return "\u2109"; // Unicode: ℉
        }
    };

    private static final String TAG = TemperatureUnit.class.getSimpleName();


    public static float celsiusToFahrenheit(float c)
    {
        // 100 °C gives 9 * 100 / 5 + 32 = 212 °F.
        return ((9.0f * c) / 5.0f) + 32.0f;
    }


    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }


    /**
     * Return the stored temperature unit. When none is stored, the default is fahrenheit for the US country
     * and celsius for the other countries.
     */
    public static TemperatureUnit getTemperatureUnit(Context context)
    {
        boolean defaultCelsius = !Locale.getDefault().getCountry().equals("US");
        // This key must match the one in setTemperatureUnit exactly, or the stored choice is never
        // read back.
        boolean isCelsius = getSharedPreferences(context).getBoolean("TemperatureUnitCelcius", defaultCelsius);

        return (isCelsius ? CELCIUS : FAHRENHEIT);
    }


    public static void setTemperatureUnit(Context context, TemperatureUnit temperatureUnit)
    {
        Assert.assertNotNull(temperatureUnit);

        SharedPreferences.Editor prefEditor = getSharedPreferences(context).edit();
        prefEditor.putBoolean("TemperatureUnitCelcius", (temperatureUnit == TemperatureUnit.CELCIUS));
        // commit() writes synchronously, so a getTemperatureUnit call right afterwards already
        // returns the new unit.
        prefEditor.commit();
    }
}
