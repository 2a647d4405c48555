/*
 * Keeps a weather forecast for the device's network location current and shares it with the app's
 * UI. onCreate posts a poll that asks the network provider for a single location fix; each fix
 * schedules the next poll an hour later and starts an asynchronous WeatherParser request for that
 * position. The parse result, or null on failure, is stored in mWeatherForecastBundle and sent out
 * as a local UPDATED broadcast. Callers reach the service through sync, which starts it if needed
 * and gets back whatever forecast is held at that moment. The service stops itself a day after
 * creation, and onDestroy releases the parser and cancels pending runnables and location updates.
 */
package com.brivalor.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.brivalor.parser.Parser;
import com.brivalor.parser.WeatherParser;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;

import java.util.Locale;

public class WeatherService extends Service {
    /**
     * Key under which sync stores the caller's ResultReceiverWrapper and processSync reads it
     * back, so both sides must use this same constant.
     */
    private static final String EXTRA_RESULT_RECEIVER = "com.brivalor.widget.WeatherService.extra.parcelable.result";

    private static final String WEATHER_API_KEY = "YOUR_WEATHER_API_KEY";

    private static final String TAG = WeatherService.class.getSimpleName();
    /**
     * 360 lies outside the valid range of both latitude (±90) and longitude (±180); the location
     * listener resets both coordinates to it when it gets a null location.
     */
    private double mLatitude = 360;
    private double mLongitude = 360;
    private Handler mHandler;
    private LocalBroadcastManager mLocalBroadcastManager;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private Uri mWeatherUri;
    /**
     * Most recent parsed forecast, or null before the first result, after a parse failure or after
     * a null location; createExtras hands this same instance to every UPDATED broadcast and sync
     * reply.
     */
    private Bundle mWeatherForecastBundle;
    private Runnable mLocationPollingRunnable;
    private Runnable mStopServiceRunnable;
    private WeatherParser mWeatherParser;
    Parser.ParserListener mWeatherParserListener;

    /**
     * startService creates the service if it isn't running, which alone begins polling, and then
     * delivers an ACTION_SYNC intent so the caller gets the current forecast through the receiver.
     */
    public static void sync(Context context, ResultReceiverWrapper resultReceiver) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction(Intent.ACTION_SYNC);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, WeatherService.class);
        context.stopService(intent);
    }

    //---------------------------------------------------------------------------------------------
    // Service
    //---------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can't be bound; clients reach it only through start
        // intents, the ResultReceiver and local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mLocationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);

        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                if (mLocationManager != null) {
                    // Updates were requested with zero minimum time and distance, so removing them
                    // on the first callback turns the request into a single fix; polling is then
                    // driven by the hourly repost below.
                    mLocationManager.removeUpdates(this);
                }
                if (mHandler != null) {
                    // Removing first keeps at most one poll pending.
                    mHandler.removeCallbacks(mLocationPollingRunnable);
                    // The one-hour delay is set whether or not the fix is null, so a missing
                    // location is retried on the same schedule as a good one.
                    mHandler.postDelayed(mLocationPollingRunnable, DateUtils.HOUR_IN_MILLIS);

                    // A null location clears the held forecast and broadcasts that empty state
                    // right away, so receivers stop showing data for an unknown position.
                    if (location == null) {
                        mLatitude = 360;
                        mLongitude = 360;
                        mWeatherForecastBundle = null;
                        broadcastWeatherUpdated();
                    } else {
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();
                        if (mWeatherParser != null) {
                            Locale locale = ApplicationUtil.getAppLocale(WeatherService.this);
                            mWeatherUri = WeatherParser.createUri(WEATHER_API_KEY, mLatitude, mLongitude, locale);
                            // Any parse still running for an earlier position is cancelled before
                            // the parser gets the new URI; onParseCancelled does nothing, so a
                            // cancelled request produces no broadcast.
                            mWeatherParser.cancel();
                            mWeatherParser.setUri(mWeatherUri);
                            mWeatherParser.parseAsync();
                        }
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

        };

        mLocationPollingRunnable = new Runnable() {

            @Override
            public void run() {
                // Request a location update from the network provider
                if (mLocationManager != null) {
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        if (mLocationListener != null) {
                            try {
                                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                                        0,
                                                                        0,
                                                                        mLocationListener);
                            } catch (IllegalArgumentException e) {
                                // Nothing reposts the poll on this path. The next poll is only
                                // posted from onLocationChanged or while the provider is off.
                                Log.w(TAG, "Illegal Argument: " + e);
                                return;
                            } catch (SecurityException e) {
                                Assert.fail(TAG, e);
                            }
                        }
                    } else if (mHandler != null) {
                        // The provider is off: the poll is tried again in an hour, as after a fix.
                        mHandler.postDelayed(mLocationPollingRunnable, DateUtils.HOUR_IN_MILLIS);
                    }
                }
            }

        };

        mWeatherParserListener = new Parser.ParserListener() {

            @Override
            public void onParseSuccess(Parser parser) {
                // The parser's result replaces the held forecast and goes to every UPDATED
                // receiver; clients that call sync later read it through createExtras.
                mWeatherForecastBundle = mWeatherParser.getWeatherForecastBundle();
                broadcastWeatherUpdated();
            }

            @Override
            public void onParseFailed(Parser parser, Parser.Result result) {
                // On failure the old forecast is dropped rather than kept, so receivers get a null
                // forecast bundle.
                mWeatherForecastBundle = null;
                broadcastWeatherUpdated();
            }

            @Override
            public void onParseCancelled(Parser parser) {

            }
        };
        // The parser and its listener are ready before the first poll is posted below, so a fix
        // always has a parser to hand its URI to while the service is alive.
        mWeatherParser = new WeatherParser(this);
        mWeatherParser.setParserListener(mWeatherParserListener);

        // Sent from onCreate, so STARTED goes out once per service instance, not once per sync
        // call.
        broadcastServiceStarted();

        // Posted rather than run directly, so the first poll happens on the handler's looper after
        // onCreate returns.
        mHandler.post(mLocationPollingRunnable);

        mStopServiceRunnable = new Runnable() {

            @Override
            public void run() {
                // The static helper calls stopService with an explicit intent, which ends the
                // service and triggers onDestroy.
                WeatherService.stopService(WeatherService.this);
            }

        };
        // The service stops itself one day after creation.
        mHandler.postDelayed(mStopServiceRunnable, DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each field is nulled after teardown, so the null checks in the listener and runnables
        // skip their work if they still run after this point.
        if (mWeatherParser != null) {
            mWeatherParser.release();
            mWeatherParser = null;
        }

        if (mHandler != null) {
            // Both pending runnables are removed, so neither a poll nor the one-day stop fires on
            // a destroyed service.
            mHandler.removeCallbacks(mLocationPollingRunnable);
            mHandler.removeCallbacks(mStopServiceRunnable);
            mHandler = null;
        }

        if (mLocationManager != null) {
            // Drops any location request still waiting for its first fix.
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }

        broadcastServiceStopped();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed and call this with
        // a null intent; that case only logs, since onCreate has already restarted polling.
        if (intent == null) {
            Log.w(TAG, "Starting service with a null intent.");
        } else {
            String actionStr = intent.getAction();
            if (actionStr.equals(Intent.ACTION_SYNC)) {
                processSync(intent);
            } else {
                Assert.fail(TAG, "Unknown action: " + actionStr);
            }
        }
        return START_STICKY;
    }

    /**
     * The same key serves broadcasts and sync replies, and a null forecast is stored as-is, so
     * readers get null from getBundle.
     */
    private Bundle createExtras() {
        Bundle extras = new Bundle();
        extras.putBundle("com.brivalor.widget.WeatherService.extra.bundle.WeatherForecast", mWeatherForecastBundle);
        return extras;
    }

    //---------------------------------------------------------------------------------------------
    // Actions
    //---------------------------------------------------------------------------------------------
    private void broadcastServiceStarted() {
        Intent intent = new Intent("com.brivalor.widget.WeatherService.action.STARTED");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastServiceStopped() {
        Intent intent = new Intent("com.brivalor.widget.WeatherService.action.STOPPED");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Success, failure and a lost location all report through this one broadcast, which carries
     * the current forecast, null included.
     */
    private void broadcastWeatherUpdated() {
        Intent intent = new Intent("com.brivalor.widget.WeatherService.action.UPDATED");
        intent.putExtras(createExtras());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Replies with result code 0 and the forecast held right now, which is null until the first
     * parse completes; later results reach the caller only through the UPDATED broadcast.
     */
    private void processSync(Intent intent) {
        // Send back data to ResultReceiver
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle extras = createExtras();
            resultReceiver.send(0, extras);
        }
    }
}
