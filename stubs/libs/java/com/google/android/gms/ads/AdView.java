/*
 * Stand-in for the Google Mobile Ads SDK class AdView: a banner View that loads nothing. Every
 * loadAd is answered with onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }


    public void setAdSize(AdSize adSize) {
        setSize(adSize);
    }


    /**
     * Requests an ad; the listener hears no fill.
     *
     * @throws IllegalStateException if the ad size or the ad unit id is not set
     */
    public void loadAd(AdRequest adRequest) {
        if (adRequest == null) {
            throw new NullPointerException("adRequest");
        }
        requestAd();
    }
}
