package com.brivalor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Listener identifiers and the query parameters sent with stream and ad requests.
 */
public abstract class TrackingUtil {
    private static final String TAG = "TrackingUtil";

    private static final String PREF_LSID_UUID = "LsidUuid";
    private static final String PREF_ADVERTISING_ID = "AdvertisingId";

    /** Play Services' advertising id client, looked up by name since the app doesn't link it. */
    private static final String ADVERTISING_ID_CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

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
     * The id can only come from Google Play Services, which this app doesn't link: it is read
     * only when its client library is present at run time, and only when the user didn't limit ad
     * tracking. Otherwise the result stays null.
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
     * Blocking: reads the id through Play Services when present and stores it (or clears it when
     * the user limited ad tracking).
     */
    private static void fetchAdvertisingId(Context appContext) {
        Object info;
        try {
            Class<?> clientClass = Class.forName(ADVERTISING_ID_CLIENT_CLASS);
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            info = getInfo.invoke(null, appContext);
        } catch (ClassNotFoundException e) {
            // No Play Services client library in this build: there is no advertising id.
            return;
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Advertising id unavailable: " + e);
            return;
        }

        String id = null;
        if (info != null) {
            try {
                Boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
                if (limited == null || !limited) {
                    id = (String) info.getClass().getMethod("getId").invoke(info);
                }
            } catch (Exception e) {
                Log.w(TAG, "Advertising id unreadable: " + e);
                return;
            }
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
