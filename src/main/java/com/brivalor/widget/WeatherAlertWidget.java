/*
 * Shows one weather alert bundle through a view holder. The bundle is kept in a field so it can be
 * saved with the instance state. After the activity is created, the bundle is taken from saved
 * state first, else from the fragment arguments, then pushed to the holder. The holder exists only
 * between onCreateView and onDestroyView, so bundles set outside that window are only stored.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.widget.viewholder.WeatherAlertViewHolder;

/**
 * Displays a weather alert.
 */
public abstract class WeatherAlertWidget extends Widget {

    private Bundle mWeatherAlertBundle;

    private WeatherAlertViewHolder mWeatherAlertViewHolder;


    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(layoutInflater, parent, savedInstanceState);
        // Built on the view returned by the base class and shares the widget's bitmap memory
        // cache.
        mWeatherAlertViewHolder = new WeatherAlertViewHolder(view, getBitmapMemoryCache());
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("WeatherAlertBundle", mWeatherAlertBundle);
    }


    @Override
    public void onDestroyView() {
        // Released before the base class tears the view down; nulling the field stops
        // setWeatherAlertBundle from updating a destroyed view.
        if (mWeatherAlertViewHolder != null) {
            mWeatherAlertViewHolder.release();
            mWeatherAlertViewHolder = null;
        }

        super.onDestroyView();
    }


    @Override
    protected int getLabelId() {
        return R.string.widgetLib_weatherAlert_label;
    }


    /**
     * Set the weather alert bundle and update the view.
     *
     * @param weatherAlertBundle Weather alert bundle or null.
     */
    public void setWeatherAlertBundle(Bundle weatherAlertBundle) {
        mWeatherAlertBundle = weatherAlertBundle;

        if (mWeatherAlertViewHolder != null) {
            mWeatherAlertViewHolder.update(weatherAlertBundle);
        }
    }


    private void initData(Bundle savedInstanceState) {
        Bundle weatherAlertBundle = null;

        // Restored from onSaveInstanceState()
        if (savedInstanceState != null) {
            weatherAlertBundle = savedInstanceState.getBundle("WeatherAlertBundle");
        }

        // Fragment arguments
        Bundle params = getArguments();
        // Arguments are read only when no saved bundle exists, so a restored alert takes
        // precedence over the one first passed in.
        if (weatherAlertBundle == null && params != null) {
            weatherAlertBundle = params.getBundle("WeatherAlertBundle");
        }

        setWeatherAlertBundle(weatherAlertBundle);
    }
}
