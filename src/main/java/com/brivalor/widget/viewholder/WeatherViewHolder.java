/*
 * Binds a single weather reading: temperatures, humidity, precipitation chance, rain and snow
 * amounts, city, day and hour from the start timestamp, a description, and an image delegated to a
 * nested ImageViewHolder. Temperatures use a private updater that converts the stored Celsius
 * value to the chosen unit. That updater also listens to the unit preferences, so a change of unit
 * redraws the text from the last bundle without an outside update call. The listener is registered
 * in the updater's constructor and removed only in release, so it stays registered until release
 * runs.
 */
package com.brivalor.widget.viewholder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.StringUtil;
import com.brivalor.util.TemperatureUnit;
import com.brivalor.widget.R;

public class WeatherViewHolder extends ViewHolder {

    /**
     * Creates the view holder.
     */
    public WeatherViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_weatherViewHolder_imageView, false);
        imageViewHolder.setSelectButtonId(R.id.widgetLib_weatherViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }


    @Override
    protected void onAddViewUpdaters() {
        addCmInTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_snow, "SnowCentimeters");
        // City text comes from the "Coordinates" key, and day of week and hour of day both derive
        // from the same "StartTimestamp" value.
        addCityTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_city, "Coordinates");
        addDayOfWeekTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_dayOfWeek, "StartTimestamp");
        addFloatPercentTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_humidity, "Humidity");
        addFloatPercentTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_precipitationProbability, "PrecipitationsProbability");
        addHourOfDayTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_hourOfDay, "StartTimestamp");
        addMmInTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_rain, "RainMillimetres");
        addTemperatureTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_temperature, "TemperatureCelcius");
        addTemperatureTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_temperatureFeelslike, "TemperatureFeelsLikeCelcius");
        addTemperatureTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_temperatureMax, "TemperatureMaxCelcius");
        addTemperatureTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_temperatureMin, "TemperatureMinCelcius");
        addTextViewUpdater(R.id.widgetLib_weatherViewHolder_textView_description, "Description");
        setScrollViewId(R.id.widgetLib_weatherViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_weatherViewHolder_compoundButton_select);
    }


    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("ImageBundle");
    }


    private void addTemperatureTextViewUpdater(int viewId, String floatBundleKey) {
        TextView textView = (TextView) mRootView.findViewById(viewId);

        if (textView != null) {
            TemperatureTextViewUpdater viewUpdater = new TemperatureTextViewUpdater(textView, floatBundleKey);
            addViewUpdater(viewUpdater);
        }
    }



    private static class TemperatureTextViewUpdater extends TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Holds the last bundle passed to update, so a preference change can redraw with the same
         * data; it is null until the first update.
         */
        Bundle mBundle;

        TemperatureTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
            SharedPreferences sharedPrefs = TemperatureUnit.getSharedPreferences(view.getContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void release() {
            SharedPreferences sharedPrefs = TemperatureUnit.getSharedPreferences(mView.getContext());
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.release();
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;
            float temperature;
            mBundle = bundle;

            // Get the temperature value
            if (bundle == null) {
                // Float.MIN_VALUE, the smallest positive float, serves as the no-value marker both
                // for a null bundle and for a missing key.
                temperature = Float.MIN_VALUE;
            } else {
                temperature = bundle.getFloat(mBundleKey, Float.MIN_VALUE);
            }

            // Set the text
            if (temperature != Float.MIN_VALUE) {
                TemperatureUnit temperatureUnit = TemperatureUnit.getTemperatureUnit(mView.getContext());

                // Conversion happens only for FAHRENHEIT; any other unit shows the stored Celsius
                // value as is.
                if (temperatureUnit == TemperatureUnit.FAHRENHEIT) {
                    temperature = TemperatureUnit.celsiusToFahrenheit(temperature);
                }

                // Math.round gives the nearest int with halves rounded up, so 21.5 becomes 22 and
                // -0.5 becomes 0; the unit's toString is then appended directly.
                valueStr = Math.round(temperature) + temperatureUnit.toString();
            }

            // Check if the string has to be updated
            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            update(mBundle);
        }
    }
}
