/*
 * Shows station-specific ad banners from four banner sources stacked in one centered slot, each
 * hidden until it reports a loaded ad. onCreateView builds the banners. onActivityCreated then
 * feeds them the current station from three sources in turn: the saved instance state, a one-shot
 * reply from StationPlayerService.sync, and STATION_CHANGED local broadcasts. Every station update
 * goes through onStationChanged, which passes it to all banners only when it differs from
 * mStation, so repeated reports of the same station do not reload ads. Banners report back through
 * the BannerListener callbacks, which only toggle visibility, and resume, pause and destroy are
 * forwarded to each banner.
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
import android.widget.RelativeLayout;

import com.brivalor.data.StationBundle;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.widget.R;
import com.brivalor.widget.Widget;

import java.util.ArrayList;

/** Displays ad banners from multiple sources, showing each one once it is loaded. */
public class AdBannerWidget extends Widget implements Banner.BannerListener {
    /**
     * Banner sources, created in onCreateView and destroyed and emptied in onDestroyView.
     * onResume, onPause and onStationChanged iterate it, so they rely on onCreateView having run
     * first.
     */
    private ArrayList<Banner> mBanners;
    /**
     * Last station sent to the banners; null means none yet. It is saved under "StationBundle" so
     * a recreated widget can restore it.
     */
    private Bundle mStation;
    /**
     * Set in onActivityCreated and set back to null once unregistered in onDestroyView, so a
     * second onDestroyView does not unregister it again.
     */
    private BroadcastReceiver mStationPlayerReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        Context context = layout.getContext();

        // New banners have no station yet, even when the fragment kept its own (back stack).
        mStation = null;

        mBanners = new ArrayList<>();
        mBanners.add(new BannerWebView(context));
        mBanners.add(new BannerDfp(context));
        mBanners.add(new BannerAdX(context));
        mBanners.add(new BannerWebViewSync(context));

        // All banners share one 320 by 50 density-independent pixel slot centered in the layout,
        // converted to pixels for the current screen. They overlap, and visibility decides which
        // one shows.
        int width = ResourcesUtil.densityPixelsToPixels(context, 320);
        int height = ResourcesUtil.densityPixelsToPixels(context, 50);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Each banner starts hidden; onBannerLoaded reveals it only once it has an ad.
        for (Banner banner : mBanners) {
            banner.setVisibility(View.GONE);
            banner.setBannerListener(this);
            layout.addView(banner, params);
        }
        return layout;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        // Restore the station saved in the instance state
        if (savedInstanceState != null) {
            Bundle station = savedInstanceState.getBundle("StationBundle");
            onStationChanged(station);
        }

        // Sync the state
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                // Clearing the listener makes this reply act once; later station changes arrive
                // through the broadcast receiver instead.
                resultReceiverWrapper.setListener(null);

                Bundle station = resultData.getBundle("com.brivalor.media.extra.stationbundle");
                onStationChanged(station);
            }
        });
        StationPlayerService.sync(activity, resultReceiver);

        mStationPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();

                // Only STATION_CHANGED is registered below, so any other action is passed to
                // Assert.failUnhandledValue.
                if (action.equals("com.brivalor.media.StationPlayerService.action.STATION_CHANGED")) {
                    Bundle station = extras.getBundle("com.brivalor.media.extra.stationbundle");
                    onStationChanged(station);
                } else {
                    Assert.failUnhandledValue(getTag(), action);
                }
            }
        };

        // Register a receiver to know when the station change
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.STATION_CHANGED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mStationPlayerReceiver, intentFilter);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may store null when no station has been seen; onActivityCreated then passes null,
        // which matches the null mStation and loads nothing.
        outState.putBundle("StationBundle", mStation);
    }


    @Override
    public void onDestroyView() {
        // Null when onActivityCreated has not run or the receiver was already removed.
        if (mStationPlayerReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationPlayerReceiver);
            mStationPlayerReceiver = null;
        }

        for (Banner banner : mBanners) {
            banner.destroy();
        }
        // Emptied after destroying, so the list holds no destroyed banners.
        mBanners.clear();

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        for (Banner banner : mBanners) {
            banner.resume();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        for (Banner banner : mBanners) {
            banner.pause();
        }
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.widgetlib_adbanner;
    }


    @Override
    protected int getLabelId() {
        return R.string.widgetLib_ad_label;
    }


    /**
     * A banner becomes visible when its source delivers an ad, and onBannerUnavailable hides it
     * again when the source reports none or is reset.
     */
    @Override
    public void onBannerLoaded(Banner banner) {
        banner.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBannerUnavailable(Banner banner) {
        banner.setVisibility(View.GONE);
    }


    private void onStationChanged(Bundle station) {
        // Example: station A followed by A again loads ads once. A followed by null hands null to
        // each banner, which the shown banner types treat as a reason to remove their ad.
        if (!StationBundle.equals(mStation, station)) {
            this.mStation = station;

            for (Banner banner : mBanners) {
                banner.loadStationAd(station);
            }
        }
    }
}
