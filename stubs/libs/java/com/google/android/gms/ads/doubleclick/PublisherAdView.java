/*
 * Stand-in for the Google Mobile Ads SDK class doubleclick.PublisherAdView: a banner View that loads
 * nothing. Every loadAd is answered with onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) on the main
 * thread.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class PublisherAdView extends BaseAdView {

    public PublisherAdView(Context context) {
        super(context);
    }


    /** No ad is ever shown, so the sizes are not kept. */
    public void setAdSizes(AdSize... adSizes) {
    }


    /** Requests an ad; the listener hears no fill. */
    public void loadAd(PublisherAdRequest publisherAdRequest) {
        // Unlike the SDK, missing sizes or ad unit never throw.
        requestAd();
    }
}
