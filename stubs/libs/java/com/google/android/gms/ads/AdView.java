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


    /** No ad is ever shown, so the size is not kept. */
    public void setAdSize(AdSize adSize) {
    }


    /** Requests an ad; the listener hears no fill. */
    public void loadAd(AdRequest adRequest) {
        // Unlike the SDK, missing size or ad unit never throws.
        requestAd();
    }
}
