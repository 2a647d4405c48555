/*
 * Headless widget that shows interstitial ads, here a single video preroll, when the station
 * player starts connecting. onActivityCreated creates the interstitial and applies an optional
 * layout argument. It then tracks the current station from saved state, a one-shot
 * StationPlayerService.sync reply and STATION_CHANGED broadcasts, forwarding it to the
 * interstitial only when it differs from mStation. STATE_CHANGED broadcasts whose state is
 * CONNECTING are forwarded as onStationPlayerConnecting, and every other state is ignored.
 * onDestroyView unregisters the receiver and destroys the interstitial, after which the null
 * checks on mInterstitialList turn any later calls into no-ops.
 */
package com.brivalor.widget.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.data.StationBundle;
import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.widget.R;
import com.brivalor.widget.Widget;

/** Triggers interstitial ads when the station player starts connecting. */
public class AdInterstitialWidget extends Widget {
    /**
     * Built in onActivityCreated and set to null in onDestroyView; each use checks for null first.
     */
    private Interstitial[] mInterstitialList;
    /**
     * Last station forwarded to the interstitials; null means none yet. It is persisted under
     * "StationBundle".
     */
    private Bundle mStation;
    /**
     * Listens for both STATE_CHANGED and STATION_CHANGED; null when not registered.
     */
    private BroadcastReceiver mStationPlayerBroadcastReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;  // This fragment has no view of its own
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        // Only video preroll ads are supported
        mInterstitialList = new Interstitial[1];
        // Created before mStation is reset and before any station is restored, so the first
        // onStationChanged call has a target to forward to.
        mInterstitialList[0] = new InterstitialVideoPreroll(activity);
        // The new interstitial has no station yet, even when the fragment kept its own (back stack).
        mStation = null;

        // Apply the arguments
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is missing, so an argument bundle without
            // "VideoPrerollLayout" passes 0 to setLayout.
            int videoPrerollLayout = args.getInt("VideoPrerollLayout");
            mInterstitialList[0].setLayout(videoPrerollLayout);
        }

        // Restore the station saved in the instance state
        if (savedInstanceState != null) {
            // Restoring first means that a later sync reply carrying the same station is skipped
            // rather than forwarded twice.
            Bundle station = savedInstanceState.getBundle("StationBundle");
            onStationChanged(station);
        }

        // Get the current station from the service
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                // Clearing the listener keeps this reply one-shot; later station changes come
                // through the broadcast receiver.
                resultReceiverWrapper.setListener(null);

                Bundle stationBundle = resultData.getBundle("com.brivalor.media.extra.stationbundle");
                onStationChanged(stationBundle);
            }
        });
        StationPlayerService.sync(activity, resultReceiver);

        // Receiver to get notified when the station change or the state change.
        mStationPlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();

                if (action.equals("com.brivalor.media.StationPlayerService.action.STATE_CHANGED")) {
                    MediaPlayerState state = (MediaPlayerState) extras.getSerializable("com.brivalor.media.extra.mediaplayerstate");
                    // Only the state CONNECTING triggers the interstitials here.
                    if (state == MediaPlayerState.CONNECTING) {
                        onStationPlayerConnecting();
                    }
                } else if (action.equals("com.brivalor.media.StationPlayerService.action.STATION_CHANGED")) {
                    Bundle stationBundle = extras.getBundle("com.brivalor.media.extra.stationbundle");
                    onStationChanged(stationBundle);
                } else {
                    // Only the two actions above are registered below, so anything else is
                    // reported through Assert.failUnhandledValue.
                    Assert.failUnhandledValue(getTag(), action);
                }
            }
        };

        // Register the receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.STATE_CHANGED");
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.STATION_CHANGED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mStationPlayerBroadcastReceiver, intentFilter);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores null when no station was seen, which onActivityCreated later hands to
        // onStationChanged, where it matches the reset mStation and does nothing.
        outState.putBundle("StationBundle", mStation);
    }


    @Override
    public void onDestroyView() {
        // Unregister the station player receiver
        if (mStationPlayerBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationPlayerBroadcastReceiver);
            mStationPlayerBroadcastReceiver = null;
        }

        // Null if onActivityCreated never ran or if this cleanup already ran once.
        if (mInterstitialList != null) {
            for (Interstitial interstitial : mInterstitialList) {
                interstitial.destroy();
            }
            mInterstitialList = null;
        }

        super.onDestroyView();
    }


    @Override
    protected int getDefaultLayoutId() {
        return 0;  // This fragment has no view of its own
    }


    @Override
    protected int getLabelId() {
        return R.string.widgetLib_ad_label;
    }


    private void onStationChanged(Bundle stationBundle) {
        // Example: a sync reply repeating the restored station is dropped here, while a change
        // from A to B, or from A to null, reaches each interstitial once.
        if (!StationBundle.equals(mStation, stationBundle)) {
            mStation = stationBundle;
            if (mInterstitialList != null) {
                for (Interstitial interstitial : mInterstitialList) {
                    interstitial.onStationChanged(stationBundle);
                }
            }
        }
    }

    private void onStationPlayerConnecting() {
        // The null check covers calls made after onDestroyView has released the interstitials.
        if (mInterstitialList != null) {
            for (Interstitial interstitial : mInterstitialList) {
                interstitial.onStationPlayerConnecting();
            }
        }
    }
}
