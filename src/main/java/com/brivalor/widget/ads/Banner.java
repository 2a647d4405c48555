/*
 * Base view for one ad source: a FrameLayout that centers its ad child and reports to a single
 * BannerListener when an ad has loaded or become unavailable. Subclasses implement the lifecycle
 * and station-loading methods and call the notify helpers.
 */
package com.brivalor.widget.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.brivalor.util.Log;

abstract class Banner extends FrameLayout {
    /**
     * Log tag for each subclass, for example "Ads BannerDfp".
     */
    protected final String TAG = "Ads " + getClass().getSimpleName();

    private FrameLayout.LayoutParams mCenteredParams = new FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
    /**
     * At most one listener; setting another replaces it, and null silences the notifications.
     */
    private BannerListener mListener;


    public Banner(Context context) {
        super(context);
        // Set here because the params object is built by the field initializer; every
        // single-argument addView reuses it.
        mCenteredParams.gravity = Gravity.CENTER;
    }


    public abstract void resume();

    public abstract void pause();

    public abstract void destroy();

    public abstract void loadStationAd(Bundle stationBundle);


    public void setBannerListener(BannerListener listener) {
        mListener = listener;
    }


    @Override
    public void addView(View child) {
        // Subclasses add their ad view this way, so it wraps its content and sits centered instead
        // of taking FrameLayout's default params.
        addView(child, mCenteredParams);
    }


    protected void notifyBannerLoaded() {
        Log.i(TAG, "Banner loaded");
        if (mListener != null) {
            mListener.onBannerLoaded(this);
        }
    }


    protected void notifyBannerUnavailable() {
        Log.i(TAG, "Banner unavailable");
        if (mListener != null) {
            mListener.onBannerUnavailable(this);
        }
    }


    /** Used to notify when a specific banner failed or succeeded to load. */
    interface BannerListener {
        void onBannerLoaded(Banner bannerView);

        void onBannerUnavailable(Banner bannerView);
    }
}
