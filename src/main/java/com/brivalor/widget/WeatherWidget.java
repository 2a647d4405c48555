/*
 * Fragment base class that shows a forecast from WeatherService: a summary view holder, a daily
 * list capped at seven entries, an optional hourly strip capped at 24, and an optional alert
 * button and Celsius/Fahrenheit toggle. onCreateView finds the views, and onActivityCreated builds
 * the adapters before loading data: the saved forecast first, then one sync reply from the
 * service, then every UPDATED broadcast. Each forecast passes through onWeatherForecastUpdated,
 * which refills the adapter-backed lists in place. Subclasses supply the alert widget class and
 * the hourly item layout, and onDestroyView removes the broadcast receiver and the preference
 * listener.
 */
package com.brivalor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.brivalor.data.WeatherForecastBundle;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.TemperatureUnit;
import com.brivalor.widget.adapter.WeatherAdapter;
import com.brivalor.widget.view.TdHorizontalListView;
import com.brivalor.widget.viewholder.WeatherForecastViewHolder;

import java.util.ArrayList;

public abstract class WeatherWidget extends ListWidget {
    /**
     * Registered in loadInitialData and unregistered and nulled in onDestroyView.
     */
    protected BroadcastReceiver mWeatherBroadcastReceiver;
    protected WeatherAdapter mDailyWeatherAdapter;
    protected RadioButton mCelsiusRadioButton;
    protected RadioButton mFahrenheitRadioButton;
    /**
     * The daily adapter holds this same list instance, so updates clear and refill it in place;
     * assigning a new list here would leave the adapter showing old rows.
     */
    protected ArrayList<Bundle> mDailyWeatherBundleList = new ArrayList<Bundle>();

    /**
     * Last forecast shown, possibly null; it is saved in onSaveInstanceState and read by the alert
     * button.
     */
    protected Bundle mWeatherForecastBundle;
    protected WeatherForecastViewHolder mWeatherForecastViewHolder;
    /**
     * Same in-place rule as the daily list: the hourly adapter keeps this exact instance.
     */
    protected ArrayList<Bundle> mHourlyWeatherBundleList = new ArrayList<Bundle>();
    protected TdHorizontalListView mHourlyListView;
    protected WeatherAdapter mHourlyWeatherAdapter;
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, and
     * because unregistering needs the same instance.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener mTemperatureUnitChangedListener;

    //---------------------------------------------------------------------------------------------
    // Fragment
    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The view holder exists before any data loads, so onWeatherForecastUpdated can fill it;
        // the same bitmap cache is later given to both adapters.
        mWeatherForecastViewHolder = new WeatherForecastViewHolder(rootView, getBitmapMemoryCache());

        onCreateViewAlert(rootView, savedInstanceState);
        onCreateViewTemperatureUnit(rootView, savedInstanceState);
        onCreateViewDailyWeatherList(rootView, savedInstanceState);
        onCreateViewHourlyWeatherList(rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These must run before loadInitialData, which leads to onDailyWeatherListUpdated, and
        // that calls mDailyWeatherAdapter.notifyDataSetChanged with no null check.
        onActivityCreatedAlerts();
        onActivityCreatedTemperatureUnit();
        onActivityCreatedDailyWeatherList();
        onActivityCreatedHourlyWeatherList();

        loadInitialData(savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        // The receiver is removed first, so no broadcast reaches views that are about to be torn
        // down.
        if (mWeatherBroadcastReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.unregisterReceiver(mWeatherBroadcastReceiver);
            mWeatherBroadcastReceiver = null;
        }

        if (mWeatherForecastViewHolder != null) {
            mWeatherForecastViewHolder.release();
            mWeatherForecastViewHolder = null;
        }

        onDestroyViewAlerts();
        onDestroyViewTemperatureUnit();
        onDestroyViewDailyWeatherList();
        onDestroyViewHourlyWeatherList();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the forecast, null included, under the key loadInitialData reads back, so a
        // recreated fragment shows it before the service answers.
        bundle.putBundle("WeatherForeCastBundle", mWeatherForecastBundle);
    }

    //---------------------------------------------------------------------------------------------
    // ListWidget
    //---------------------------------------------------------------------------------------------
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_weather_label;
    }

    //---------------------------------------------------------------------------------------------
    // WeatherWidget
    //---------------------------------------------------------------------------------------------
    private void loadInitialData(Bundle savedInstanceState) {
        Bundle weatherForecastBundle = null;
        if (savedInstanceState != null) {
            weatherForecastBundle = savedInstanceState.getBundle("WeatherForeCastBundle");
        }

        // With no saved state this passes null, which empties both lists and ends the loading
        // state until the service replies.
        onWeatherForecastUpdated(weatherForecastBundle);

        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {

            @Override
            public void onReceiveResult(ResultReceiverWrapper sender,
                                        int resultCode,
                                        Bundle resultData) {
                // The listener is cleared after the first reply, so only that one sync answer
                // updates the widget; later changes come through the broadcast receiver.
                sender.setListener(null);
                Bundle weatherForecastBundle = resultData.getBundle("com.brivalor.widget.WeatherService.extra.bundle.WeatherForecast");
                onWeatherForecastUpdated(weatherForecastBundle);
            }
        });
        // If the service wasn't running this also starts it; the reply then carries a null
        // forecast, because the first parse hasn't happened yet, and real data follows as an
        // UPDATED broadcast.
        WeatherService.sync(getActivity(), resultReceiver);

        mWeatherBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // This key must match the one WeatherService.createExtras writes.
                Bundle weatherForecastBundle = extras.getBundle("com.brivalor.widget.WeatherService.extra.bundle.WeatherForecast");
                onWeatherForecastUpdated(weatherForecastBundle);
            }
        };
        // Matches only the action broadcastWeatherUpdated sends; the service's STARTED and STOPPED
        // broadcasts aren't received here.
        IntentFilter intentFilter = new IntentFilter("com.brivalor.widget.WeatherService.action.UPDATED");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(mWeatherBroadcastReceiver, intentFilter);
    }

    /**
     * Fans one forecast out to the summary holder, the daily list and the hourly list; a null
     * bundle clears both lists.
     */
    private void onWeatherForecastUpdated(Bundle weatherForecastBundle) {
        mWeatherForecastBundle = weatherForecastBundle;

        if (mWeatherForecastViewHolder != null) {
            mWeatherForecastViewHolder.update(weatherForecastBundle);
        }

        ArrayList<Bundle> dailyWeatherBundleList = null;
        ArrayList<Bundle> hourlyWeatherBundleList = null;
        if (weatherForecastBundle != null) {
            dailyWeatherBundleList = weatherForecastBundle.getParcelableArrayList("DailyForecastWeatherBundleArrayList");
            hourlyWeatherBundleList = weatherForecastBundle.getParcelableArrayList("HourlyForecastWeatherBundleArrayList");
        }

        onDailyWeatherListUpdated(dailyWeatherBundleList);
        onHourlyWeatherListUpdated(hourlyWeatherBundleList);
    }

    //---------------------------------------------------------------------------------------------
    // Alerts
    //---------------------------------------------------------------------------------------------
    private void onCreateViewAlert(View rootView, Bundle savedInstanceState) {
        View alertButton = rootView.findViewById(R.id.widgetLib_weather_button_alert);
        if (alertButton != null) {
            alertButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<Bundle> activeAlerts = WeatherForecastBundle.getActiveAlertBundleList(mWeatherForecastBundle);
                    // Only the first active alert is shown, and with none the click does nothing.
                    if (!activeAlerts.isEmpty()) {
                        showAlertDialog(activeAlerts.get(0));
                    }
                }
            });
        }
    }

    private void onActivityCreatedAlerts() {

    }

    private void onDestroyViewAlerts() {

    }

    private void showAlertDialog(Bundle weatherAlertBundle) {
        Bundle weatherAlertWidgetArgs = new Bundle();
        // "Class" carries the widget class from getWeatherAlertWidgetClass, and the chosen alert
        // bundle goes with it as an argument.
        weatherAlertWidgetArgs.putString("Class", getWeatherAlertWidgetClass());
        weatherAlertWidgetArgs.putBundle("WeatherAlertBundle", weatherAlertBundle);
        showWidgetInDialog(weatherAlertWidgetArgs);
    }

    //---------------------------------------------------------------------------------------------
    // Temperature Unit
    //---------------------------------------------------------------------------------------------
    private void onCreateViewTemperatureUnit(View rootView, Bundle savedInstanceState) {
        // Both buttons start from the stored unit; a unit that is neither CELCIUS nor FAHRENHEIT
        // leaves both unchecked.
        TemperatureUnit temperatureUnit = TemperatureUnit.getTemperatureUnit(getActivity());

        mCelsiusRadioButton = (RadioButton) rootView.findViewById(R.id.widgetLib_weather_radioButton_temperatureUnit_celcius);
        if (mCelsiusRadioButton != null) {
            mCelsiusRadioButton.setChecked(temperatureUnit == TemperatureUnit.CELCIUS);
            mCelsiusRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking is ignored; only a button that becomes checked writes the unit.
                    if (isChecked) {
                        TemperatureUnit.setTemperatureUnit(getActivity(), TemperatureUnit.CELCIUS);
                    }
                }
            });
        }

        mFahrenheitRadioButton = (RadioButton) rootView.findViewById(R.id.widgetLib_weather_radioButton_temperatureUnit_fahrenheit);
        if (mFahrenheitRadioButton != null) {
            mFahrenheitRadioButton.setChecked(temperatureUnit == TemperatureUnit.FAHRENHEIT);
            mFahrenheitRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        TemperatureUnit.setTemperatureUnit(getActivity(), TemperatureUnit.FAHRENHEIT);
                    }
                }
            });
        }
    }

    private void onActivityCreatedTemperatureUnit() {
        // The preference listener is created and registered only when at least one radio button
        // exists in the layout.
        if (mCelsiusRadioButton != null
                || mFahrenheitRadioButton != null) {
            mTemperatureUnitChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The key is ignored: any change in these preferences rereads the unit, so a
                    // change made elsewhere moves the buttons too. Any unit other than FAHRENHEIT
                    // checks the Celsius button.
                    TemperatureUnit temperatureUnit = TemperatureUnit.getTemperatureUnit(getActivity());
                    if (temperatureUnit == TemperatureUnit.FAHRENHEIT) {
                        if (mFahrenheitRadioButton != null) {
                            mFahrenheitRadioButton.setChecked(true);
                        }
                    } else {
                        if (mCelsiusRadioButton != null) {
                            mCelsiusRadioButton.setChecked(true);
                        }
                    }
                }
            };
            SharedPreferences sharedPrefs = TemperatureUnit.getSharedPreferences(getActivity());
            sharedPrefs.registerOnSharedPreferenceChangeListener(mTemperatureUnitChangedListener);
        }
    }

    private void onDestroyViewTemperatureUnit() {
        if (mTemperatureUnitChangedListener != null) {
            SharedPreferences sharedPrefs = TemperatureUnit.getSharedPreferences(getActivity());
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(mTemperatureUnitChangedListener);
            mTemperatureUnitChangedListener = null;
        }

        if (mCelsiusRadioButton != null) {
            // Clearing the check listeners stops the buttons from writing the preference once the
            // view is gone.
            mCelsiusRadioButton.setOnCheckedChangeListener(null);
            mCelsiusRadioButton = null;
        }

        if (mFahrenheitRadioButton != null) {
            mFahrenheitRadioButton.setOnCheckedChangeListener(null);
            mFahrenheitRadioButton = null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Daily Weather List
    //---------------------------------------------------------------------------------------------
    private void onCreateViewDailyWeatherList(View rootView, Bundle savedInstanceState) {

    }

    private void onActivityCreatedDailyWeatherList() {
        // getListItemLayoutId, getBitmapMemoryCache and setListAdapter come from ListWidget; the
        // adapter reads mDailyWeatherBundleList directly.
        mDailyWeatherAdapter = new WeatherAdapter(getActivity(), getListItemLayoutId(), mDailyWeatherBundleList);
        mDailyWeatherAdapter.setBitmapMemoryCache(getBitmapMemoryCache());
        setListAdapter(mDailyWeatherAdapter);
    }

    private void onDestroyViewDailyWeatherList() {

    }

    private void onDailyWeatherListUpdated(ArrayList<Bundle> dailyWeatherBundleList) {
        mDailyWeatherBundleList.clear();
        if (dailyWeatherBundleList != null) {
            // Example: 10 daily entries give 7 rows, 3 give 3, and a null list leaves the list
            // empty.
            int dayCount = Math.min(dailyWeatherBundleList.size(), 7); // Max 7 days
            for (int i = 0; i < dayCount; i++) {
                mDailyWeatherBundleList.add(dailyWeatherBundleList.get(i));
            }
        }

        mDailyWeatherAdapter.notifyDataSetChanged();

        // Runs even when the list is empty, so a missing forecast ends the loading state instead
        // of leaving it shown.
        setListLoading(false);
    }

    //---------------------------------------------------------------------------------------------
    // Hourly Weather List
    //---------------------------------------------------------------------------------------------
    private void onCreateViewHourlyWeatherList(View rootView, Bundle savedInstanceState) {
        mHourlyListView = (TdHorizontalListView) rootView.findViewById(R.id.widgetLib_weather_horizontalListView_hourly);
    }

    private void onActivityCreatedHourlyWeatherList() {
        // The hourly strip is optional; without it no adapter is made, which is why
        // onHourlyWeatherListUpdated checks mHourlyListView before touching mHourlyWeatherAdapter.
        if (mHourlyListView != null) {
            mHourlyWeatherAdapter = new WeatherAdapter(getActivity(), getDefaultHourlyListItemLayoutId(), mHourlyWeatherBundleList);
            mHourlyWeatherAdapter.setBitmapMemoryCache(getBitmapMemoryCache());
            mHourlyListView.setAdapter(mHourlyWeatherAdapter);
        }
    }

    private void onDestroyViewHourlyWeatherList() {
        if (mHourlyListView != null) {
            mHourlyListView.setOnItemClickListener(null);
            mHourlyListView = null;
        }
    }

    private void onHourlyWeatherListUpdated(ArrayList<Bundle> hourlyWeatherBundleList) {
        if (mHourlyListView != null) {
            // Update list
            mHourlyWeatherBundleList.clear();
            if (hourlyWeatherBundleList != null) {
                // Example: 48 hourly entries show 24, and 10 show 10.
                int hourCount = Math.min(hourlyWeatherBundleList.size(), 24); // Max 24 hours
                for (int i = 0; i < hourCount; i++) {
                    mHourlyWeatherBundleList.add(hourlyWeatherBundleList.get(i));
                }
            }
            mHourlyWeatherAdapter.notifyDataSetChanged();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Abstract
    //---------------------------------------------------------------------------------------------
    public abstract String getWeatherAlertWidgetClass();

    /**
     * Subclasses name the alert widget class passed to showWidgetInDialog and the layout used for
     * hourly items.
     */
    public abstract int getDefaultHourlyListItemLayoutId();
}
