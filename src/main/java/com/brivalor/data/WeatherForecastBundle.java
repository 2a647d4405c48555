/*
 * Filters a forecast's alert list down to the alerts that have not yet ended, measured against the
 * current wall-clock time. hasActiveAlerts is true only when that filtered list is non-empty.
 */
package com.brivalor.data;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Get information about a weather forecast.
 */
public abstract class WeatherForecastBundle extends TdBundle {
    public final static String TAG = WeatherForecastBundle.class.getSimpleName();


    /**
     * Check if there is a weather alert.
     */
    public static boolean hasActiveAlerts(Bundle bundle) {
        ArrayList<Bundle> alertBundleList = getActiveAlertBundleList(bundle);
        return (alertBundleList != null && alertBundleList.isEmpty() == false);
    }


    /**
     * Get the list of non expired AlerTBundles.
     */
    public static ArrayList<Bundle> getActiveAlertBundleList(Bundle bundle) {
        // A new list is always returned, empty when the bundle or its alert list is missing, so
        // callers need not check for null.
        final ArrayList<Bundle> activeAlertBundleList = new ArrayList<>();
        if (bundle != null) {
            ArrayList<Bundle> alertBundleList = bundle.getParcelableArrayList("WeatherAlertBundleArrayList");

            if (alertBundleList != null && alertBundleList.isEmpty() == false) {
                final long now = System.currentTimeMillis();
                long endTimestamp;

                for (Bundle alertBundle : alertBundleList) {
                    // An alert without EndTimestamp defaults to Long.MAX_VALUE and so stays
                    // active; an alert ending exactly now is dropped.
                    endTimestamp = alertBundle.getLong("EndTimestamp", Long.MAX_VALUE);

                    if (endTimestamp > now) {
                        activeAlertBundleList.add(alertBundle);
                    }
                }
            }
        }

        return activeAlertBundleList;
    }
}
