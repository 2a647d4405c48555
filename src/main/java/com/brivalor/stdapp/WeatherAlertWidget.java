/*
 * Points the base weather alert widget at this app's alert layout.
 */
package com.brivalor.stdapp;

public final class WeatherAlertWidget extends com.brivalor.widget.WeatherAlertWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_weatheralert;
    }
}
