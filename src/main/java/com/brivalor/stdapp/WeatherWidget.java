/*
 * Supplies this app's layouts for the weather view and its daily and hourly rows. For the alert
 * widget, it returns the class name of this package's WeatherAlertWidget instead of the base one.
 */
package com.brivalor.stdapp;

public final class WeatherWidget extends com.brivalor.widget.WeatherWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_weather;
    }

    @Override
    public int getDefaultListItemLayoutId() {
        return R.layout.stdapp_weather_daily;
    }

    @Override
    public int getDefaultHourlyListItemLayoutId() {
        return R.layout.stdapp_weather_hourly;
    }

    @Override
    public String getWeatherAlertWidgetClass() {
        return WeatherAlertWidget.class.getName();
    }
}
