/*
 * Banner backed by a Google Mobile Ads AdView, chosen by the station's "AdXId" unit id.
 * loadStationAd records the station and calls loadAd, which rebuilds the AdView only when the unit
 * id changes. refresh then requests an ad with station extras, the last known location and the
 * test devices. The AdListener turns load success and failure into the Banner notifications, and
 * reset tears the view down.
 */
package com.brivalor.widget.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

class BannerAdX extends Banner {
    /**
     * Null when the station has no usable unit id, and after destroy.
     */
    private AdView mAdView;
    /**
     * Unit id of the current AdView, compared on each load to skip rebuilding for the same id.
     */
    private String mUnitId;
    /**
     * Kept so that refresh can attach station extras to each request.
     */
    private Bundle mStation;


    public BannerAdX(Context context) {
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
        // Stored even when the unit id is unchanged; the new station then only affects the next
        // refresh request.
        mStation = stationBundle;

        loadAd(getAdUnitId(stationBundle));
    }


    private void loadAd(String unitId) {
        // Example: stations A and B that both have AdXId "x" keep the same AdView and make no new
        // request. A station without the key gives null, which differs from "x", so the view is
        // reset and no new one is created.
        if (!StringUtil.equals(mUnitId, unitId)) {
            mUnitId = unitId;
            // Hides the banner through notifyBannerUnavailable before the old view is destroyed.
            reset();

            if (!StringUtil.isNullOrEmpty(unitId)) {
                mAdView = new AdView(getContext());
                mAdView.setAdUnitId(unitId);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        notifyBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.w(TAG, "Banner error: " + GoogleAdsUtil.errorToStr(errorCode));
                        notifyBannerUnavailable();
                    }
                });
                addView(mAdView);
                refresh();
            }
        }
    }


    public void refresh() {
        if (mAdView != null) {
            // Add the station info to each request
            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtras(GoogleAdsUtil.createAdRequestExtras(getContext(), mStation))
                    .setLocation(LocationUtil.getLastKnownLocation(getContext()));

            // Test device ids from GoogleAdsUtil are added to every request.
            for (String deviceId : GoogleAdsUtil.TEST_DEVICES) {
                builder.addTestDevice(deviceId);
            }

            mAdView.loadAd(builder.build());
        }
    }


    private void reset() {
        if (mAdView != null) {
            // The notification comes first, so the widget hides this banner before its view is
            // removed.
            notifyBannerUnavailable();
            removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }


    private static String getAdUnitId(Bundle stationBundle) {
        return (stationBundle == null) ? null : stationBundle.getString("AdXId");
    }
}
