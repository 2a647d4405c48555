/*
 * Gives callers a best-guess location without waiting for a fix. prefetchLocation asks the network
 * provider for one fix on the main thread and stores it in a shared field. getLastKnownLocation
 * compares that stored fix with every provider's cached one using isBetterLocation. At most one
 * prefetch runs at a time: its listener is kept in sPrefetchListener until a fix arrives, the
 * provider is disabled or the one-minute timeout fires, and stopPrefetch then clears it.
 */
package com.brivalor.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Location helpers built on the platform LocationManager. Everything returns null (or does
 * nothing) without a location permission.
 */
public abstract class LocationUtil {
    private static final String TAG = LocationUtil.class.getSimpleName();

    /** A prefetch request that got no fix after this delay is cancelled. */
    private static final long PREFETCH_TIMEOUT_MS = 60 * 1000L;

    /** Two fixes closer in time than this are ranked by accuracy instead of age. */
    private static final long SAME_AGE_DELAY_MS = 2 * 60 * 1000L;

    /** The fix received by the last prefetch; written on the main thread. */
    private static volatile Location sPrefetchedLocation;

    /** The listener of the prefetch in progress, null when none is. Main thread only. */
    private static LocationListener sPrefetchListener;


    /**
     * Asks the network provider for one fresh fix, so that later calls to getLastKnownLocation
     * have a recent one. It returns at once; the request is dropped after a minute without a fix.
     * Does nothing without permission, with the provider off or while a prefetch is running.
     */
    public static void prefetchLocation(final Context context) {
        if (context == null || !hasLocationPermission(context)) {
            return;
        }

        // The request and its callbacks live on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so sPrefetchListener is only ever read and written
                // there.
                startPrefetch(context.getApplicationContext(), handler);
            }
        });
    }


    /**
     * @return The best last known fix over all providers (and the prefetched one): the newest, or
     * the most accurate of fixes of about the same age. Null when there is none, or without a
     * location permission.
     */
    public static Location getLastKnownLocation(Context context) {
        // The prefetched fix is the first candidate, so it is returned unless a provider has a
        // better one. It is read before the permission check but only returned after that check
        // passes.
        Location best = sPrefetchedLocation;

        if (context == null || !hasLocationPermission(context)) {
            return null;
        }

        LocationManager locationManager = getLocationManager(context);
        if (locationManager != null) {
            List<String> providers;
            try {
                // getAllProviders also lists disabled providers, and their cached fixes are
                // compared too.
                providers = locationManager.getAllProviders();
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to list the location providers: " + e);
                providers = null;
            }

            if (providers != null) {
                for (String provider : providers) {
                    try {
                        Location location = locationManager.getLastKnownLocation(provider);
                        // A provider without a cached fix returns null, which isBetterLocation
                        // always rejects.
                        if (isBetterLocation(location, best)) {
                            best = location;
                        }
                    } catch (SecurityException e) {
                        // e.g. the gps provider with only the coarse permission
                    } catch (IllegalArgumentException e) {
                        // Provider removed meanwhile
                    }
                }
            }
        }

        return best;
    }


    private static void startPrefetch(Context appContext, Handler handler) {
        // A second prefetch while one is pending is dropped, so at most one listener is ever
        // registered.
        if (sPrefetchListener != null) {
            return;
        }

        final LocationManager locationManager = getLocationManager(appContext);
        // Only the network provider is used. When it is disabled, no request is made and
        // sPrefetchedLocation keeps its old value.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // A null fix is not stored, so an earlier prefetched fix survives; the request
                    // ends either way.
                    sPrefetchedLocation = location;
                }
                stopPrefetch(locationManager, this);
            }


            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }


            @Override
            public void onProviderEnabled(String provider) {

            }


            @Override
            public void onProviderDisabled(String provider) {
                // A disabled provider ends the wait at once instead of keeping the listener until
                // the timeout.
                stopPrefetch(locationManager, this);
            }
        };

        try {
            // requestSingleUpdate delivers at most one fix, on the main looper, so the callbacks
            // run on the same thread as this method.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Location prefetch failed: " + e);
            return;
        }
        // Set only after the request succeeds, so a failed request leaves nothing marked as
        // running and a later call can try again.
        sPrefetchListener = listener;

        // The timeout is posted even if a fix arrives first. stopPrefetch then just removes the
        // listener again and, through the identity check, leaves any newer prefetch alone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopPrefetch(locationManager, listener);
            }
        }, PREFETCH_TIMEOUT_MS);
    }


    private static void stopPrefetch(LocationManager locationManager, LocationListener listener) {
        try {
            locationManager.removeUpdates(listener);
        } catch (RuntimeException e) {
            Log.w(TAG, "removeUpdates failed: " + e);
        }

        // A timeout from an earlier prefetch can fire after a newer one has started; comparing
        // listeners keeps it from clearing the newer one's marker.
        if (sPrefetchListener == listener) {
            sPrefetchListener = null;
        }
    }


    private static boolean isBetterLocation(Location location, Location best) {
        if (location == null) {
            return false;
        }
        if (best == null) {
            return true;
        }

        long timeDelta = location.getTime() - best.getTime();
        // timeDelta is in milliseconds, positive when location is newer than best. Example: a fix
        // taken 3 minutes after best gives 180000 > 120000, so it wins whatever its accuracy.
        if (timeDelta > SAME_AGE_DELAY_MS) {
            return true;
        }
        if (timeDelta < -SAME_AGE_DELAY_MS) {
            return false;
        }

        // About the same age: the more accurate wins (a fix without accuracy loses), then the
        // newer.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
        float bestAccuracy = best.hasAccuracy() ? best.getAccuracy() : Float.MAX_VALUE;
        // Example: two fixes 1 minute apart with accuracies 50 m and 20 m: the 20 m fix wins even
        // if it is the older one.
        if (accuracy != bestAccuracy) {
            return accuracy < bestAccuracy;
        }
        // Equal accuracy, including both fixes lacking one: the newer wins, and an identical time
        // keeps best.
        return timeDelta > 0;
    }


    private static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
