/*
 * Provides the per-install listener id, the advertising id and location query parameters for
 * outgoing requests. The listener id is made once, saved in private SharedPreferences and cached
 * in a static field. The advertising id is fetched once on a background daemon thread and read
 * from a volatile field, so callers get null until that fetch has finished.
 */
package com.brivalor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * Listener identifiers and the query parameters sent with stream and ad requests.
 */
public abstract class TrackingUtil {
    private static final String TAG = TrackingUtil.class.getSimpleName();

    /**
     * SharedPreferences key of the listener id; the preferences file itself is named after this
     * class.
     */
    private static final String PREF_LSID_UUID = "LsidUuid";

    private static String sLsidUuid;
    /**
     * Written by the fetch thread and read by callers, hence volatile.
     */
    private static volatile String sAdvertisingId;
    /**
     * Set before the thread starts, so later calls never start another fetch, even after a failed
     * one.
     */
    private static volatile boolean sAdvertisingIdFetchStarted;


    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }


    /**
     * Returns the advertising id known so far and, on the first call, starts fetching it in the
     * background; so a first call made early (e.g. when the app starts) prefetches it.
     * <br/>
     * The id comes from Google Play Services, and only when the user didn't limit ad tracking.
     * Otherwise the result stays null.
     *
     * @return The advertising id of an earlier fetch, or null when none is known.
     */
    public static String getAdvertisingId(Context context) {
        // Without a context no fetch can start, so the cached id is returned as it is.
        if (context == null) {
            return sAdvertisingId;
        }

        if (!sAdvertisingIdFetchStarted) {
            sAdvertisingIdFetchStarted = true;

            final Context appContext = context.getApplicationContext();
            // The Play Services call blocks and refuses to run on the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchAdvertisingId(appContext);
                }
            }, "AdvertisingIdFetch");
            // A daemon thread doesn't keep the JVM alive while the blocking call waits.
            thread.setDaemon(true);
            thread.start();
        }

        return sAdvertisingId;
    }


    /**
     * A random UUID made on first use and kept in SharedPreferences: one listener id per install.
     *
     * @return The id, or null when it was never made and no context is given.
     */
    public static synchronized String getLsidUuid(Context context) {
        // synchronized makes the read-or-create step happen only once, so two threads can't each
        // create and save a different id.
        if (sLsidUuid == null && context != null) {
            SharedPreferences preferences = getSharedPreferences(context);
            String uuid = preferences.getString(PREF_LSID_UUID, null);

            // An empty stored string counts as missing and is replaced by a new id.
            if (StringUtil.isNullOrEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                // apply writes to disk in the background; the static field already holds the id
                // for this process.
                preferences.edit().putString(PREF_LSID_UUID, uuid).apply();
            }

            sLsidUuid = uuid;
        }

        return sLsidUuid;
    }


    /**
     * Appends "lat" and "long" (decimal degrees) from the best last known location. Nothing is
     * appended when no location is known or allowed.
     */
    public static void appendLocationParams(Context context, Uri.Builder uriBuilder) {
        if (uriBuilder == null) {
            return;
        }

        // Example: a fix at 45.5, -73.6 appends lat=45.5&long=-73.6. With a null context,
        // getLastKnownLocation returns null and nothing is added.
        Location location = LocationUtil.getLastKnownLocation(context);
        if (location != null) {
            uriBuilder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            uriBuilder.appendQueryParameter("long", String.valueOf(location.getLongitude()));
        }
    }


    /**
     * Blocking: reads the id through Play Services (none when the user limited ad tracking).
     */
    private static void fetchAdvertisingId(Context appContext) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            // With tracking limited, sAdvertisingId stays null for the rest of the process, since
            // no second fetch is started.
            if (info != null && !info.isLimitAdTrackingEnabled())
                sAdvertisingId = info.getId();
        } catch (Exception e) {
            // Catches everything the Play Services call throws, such as when the services are
            // missing; the id then stays null.
            Log.w(TAG, "Advertising id unavailable: " + e);
        }
    }
}
