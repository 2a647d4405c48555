/*
 * Stand-in for the Google Mobile Ads SDK class BaseAdView: the common part of the stand-in AdView and
 * PublisherAdView. It is an empty View that loads nothing: every ad request is answered with
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted on the main thread.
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

    private AdListener mAdListener;
    private boolean mDestroyed;


    protected BaseAdView(Context context) {
        super(context);
    }


    /** No ad is ever loaded, so the ad unit is not kept. */
    public void setAdUnitId(String adUnitId) {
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


    /**
     * Answers an ad request with no fill, posted on the main thread. A request still unanswered is
     * replaced, so the listener hears once per pending request.
     */
    protected void requestAd() {
        if (!mDestroyed) {
            mMainHandler.removeCallbacks(mReportNoFill);
            mMainHandler.post(mReportNoFill);
        }
    }
}
