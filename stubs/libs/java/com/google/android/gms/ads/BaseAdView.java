/*
 * Stand-in for the Google Mobile Ads SDK class BaseAdView: the common part of the stand-in AdView and
 * PublisherAdView. It is an empty View of the ad size that loads nothing: every ad request is answered
 * with onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class BaseAdView extends View {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReportNoFill = new Runnable() {
        @Override
        public void run() {
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    };

    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private boolean mDestroyed;


    protected BaseAdView(Context context) {
        super(context);
    }


    /**
     * Sets the ad unit id. Like the SDK, it can only be set once.
     *
     * @throws IllegalStateException if the ad unit id was already set
     */
    public void setAdUnitId(String adUnitId) {
        if (mAdUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on an ad view.");
        }
        mAdUnitId = adUnitId;
    }


    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }


    /** Nothing is shown or refreshed, so there is nothing to resume. */
    public void resume() {
    }


    /** Nothing is shown or refreshed, so there is nothing to pause. */
    public void pause() {
    }


    /** Drops any pending answer and the listener. Later requests are ignored. */
    public void destroy() {
        mDestroyed = true;
        mMainHandler.removeCallbacks(mReportNoFill);
        mAdListener = null;
    }


    /** Sets the size the view measures to. */
    protected void setSize(AdSize adSize) {
        mAdSize = adSize;
        requestLayout();
    }


    /**
     * Answers an ad request with no fill, posted on the main thread. A request still unanswered is
     * replaced, so the listener hears once per pending request.
     *
     * @throws IllegalStateException if the ad size or the ad unit id is not set
     */
    protected void requestAd() {
        if (mAdSize == null || mAdUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }

        if (!mDestroyed) {
            mMainHandler.removeCallbacks(mReportNoFill);
            mMainHandler.post(mReportNoFill);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            float density = getResources().getDisplayMetrics().density;
            setMeasuredDimension(
                    resolveSize(mAdSize.getWidthInPixels(density), widthMeasureSpec),
                    resolveSize(mAdSize.getHeightInPixels(density), heightMeasureSpec));
        }
    }
}
