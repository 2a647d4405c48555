/*
 * Banner backed by a Google Publisher AdView for the station's "DfpUnitId" unit id. Each station
 * passes through loadStationAd to loadAd, which replaces the view only when the unit id changes
 * and then issues the first request through refresh. Requests carry station extras and the last
 * known location, and the listener callbacks become notifyBannerLoaded or notifyBannerUnavailable.
 * Unlike the AdX banner, no test devices are added.
 */
package com.brivalor.widget.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

class BannerDfp extends Banner {
    /**
     * Current publisher view; null while no unit id applies, and after destroy.
     */
    private PublisherAdView mAdView;
    /**
     * Id that the current view was built for; null or empty means there is no view.
     */
    private String mUnitId;
    /**
     * Latest station, read by refresh for the request extras.
     */
    private Bundle mStation;


    public BannerDfp(Context context) {
        super(context);
    }


    @Override
    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }


    @Override
    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }


    @Override
    public void destroy() {
        reset();
    }


    @Override
    public void loadStationAd(Bundle stationBundle) {
        // Set before loadAd so that the first request of a new view uses this station's extras; if
        // the id is unchanged, no request is made now.
        mStation = stationBundle;

        loadAd(getAdUnitId(stationBundle));
    }


    private void loadAd(String unitId) {
        // Example: a change from "a" to "b" destroys the old view and builds a new one, while a
        // change from "a" to "" only destroys it.
        if (!StringUtil.equals(mUnitId, unitId)) {
            mUnitId = unitId;
            reset();

            if (!StringUtil.isNullOrEmpty(unitId)) {
                mAdView = new PublisherAdView(getContext());
                mAdView.setAdUnitId(unitId);
                // One fixed banner size is requested.
                mAdView.setAdSizes(AdSize.BANNER);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        notifyBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // GoogleAdsUtil turns the error code into text for the log, then the
                        // widget is told to hide the banner.
                        Log.w(TAG, "Banner error: " + GoogleAdsUtil.errorToStr(errorCode));
                        notifyBannerUnavailable();
                    }
                });
                addView(mAdView);
                refresh();
            }
        }
    }


    /** Replace the current ad by a new one. */
    public void refresh() {
        if (mAdView != null) {
            // Add the station info to each request
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder()
                    .addNetworkExtras(GoogleAdsUtil.createAdRequestExtras(getContext(), mStation))
                    .setLocation(LocationUtil.getLastKnownLocation(getContext()));

            mAdView.loadAd(builder.build());
        }
    }


    private void reset() {
        if (mAdView != null) {
            // The listener is notified before removal, so the widget hides the banner first.
            notifyBannerUnavailable();
            removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }


    private static String getAdUnitId(Bundle stationBundle) {
        String unitId = null;

        if (stationBundle != null) {
            // A missing key gives null, which loadAd treats as no ad.
            unitId = stationBundle.getString("DfpUnitId");
        }

        return unitId;
    }
}
