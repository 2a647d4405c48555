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


    /**
     * Sets the sizes the ad may take. The view measures to the first one.
     *
     * @throws IllegalArgumentException if no size is given
     */
    public void setAdSizes(AdSize... adSizes) {
        if (adSizes == null || adSizes.length < 1 || adSizes[0] == null) {
            throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
        }
        setSize(adSizes[0]);
    }


    /**
     * Requests an ad; the listener hears no fill.
     *
     * @throws IllegalStateException if the ad sizes or the ad unit id are not set
     */
    public void loadAd(PublisherAdRequest publisherAdRequest) {
        if (publisherAdRequest == null) {
            throw new NullPointerException("publisherAdRequest");
        }
        requestAd();
    }
}
