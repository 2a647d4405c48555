package com.brivalor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * Listener identifiers and the query parameters sent with stream and ad requests.
 */
public abstract class TrackingUtil {
    private static final String TAG = "TrackingUtil";

    private static final String PREF_LSID_UUID = "LsidUuid";
    private static final String PREF_ADVERTISING_ID = "AdvertisingId";

    private static String sLsidUuid;
    private static volatile String sAdvertisingId;
    private static volatile boolean sAdvertisingIdFetchStarted;


    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }


    /**
     * Returns the advertising id known so far and, on the first call, starts fetching a fresh one
     * in the background; so a first call made early (e.g. when the app starts) prefetches it.
     * <br/>
     * The id comes from Google Play Services, and only when the user didn't limit ad tracking.
     * Otherwise the result stays null.
     *
     * @return The advertising id stored by an earlier fetch, or null when none is known.
     */
    public static String getAdvertisingId(Context context) {
        if (context == null) {
            return sAdvertisingId;
        }

        final Context appContext = context.getApplicationContext();
        if (sAdvertisingId == null) {
            sAdvertisingId = getSharedPreferences(appContext).getString(PREF_ADVERTISING_ID, null);
        }

        if (!sAdvertisingIdFetchStarted) {
            sAdvertisingIdFetchStarted = true;

            Runnable fetch = new Runnable() {
                @Override
                public void run() {
                    fetchAdvertisingId(appContext);
                }
            };

            // The Play Services call blocks and refuses to run on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread thread = new Thread(fetch, "AdvertisingIdFetch");
                thread.setDaemon(true);
                thread.start();
            } else {
                fetch.run();
            }
        }

        return sAdvertisingId;
    }


    /**
     * A random UUID made on first use and kept in SharedPreferences: one listener id per install.
     *
     * @return The id, or null when it was never made and no context is given.
     */
    public static synchronized String getLsidUuid(Context context) {
        if (sLsidUuid == null && context != null) {
            SharedPreferences preferences = getSharedPreferences(context);
            String uuid = preferences.getString(PREF_LSID_UUID, null);

            if (StringUtil.isNullOrEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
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

        Location location = LocationUtil.getLastKnownLocation(context);
        if (location != null) {
            uriBuilder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            uriBuilder.appendQueryParameter("long", String.valueOf(location.getLongitude()));
        }
    }


    /**
     * Blocking: reads the id through Play Services and stores it (or clears it when the user
     * limited ad tracking).
     */
    private static void fetchAdvertisingId(Context appContext) {
        String id = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            if (info != null && !info.isLimitAdTrackingEnabled())
                id = info.getId();
        } catch (Exception e) {
            Log.w(TAG, "Advertising id unavailable: " + e);
            return;
        }

        sAdvertisingId = id;
        SharedPreferences.Editor editor = getSharedPreferences(appContext).edit();
        if (id == null) {
            editor.remove(PREF_ADVERTISING_ID);
        } else {
            editor.putString(PREF_ADVERTISING_ID, id);
        }
        editor.apply();
    }
}
