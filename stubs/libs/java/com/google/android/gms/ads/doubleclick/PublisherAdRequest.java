/*
 * Stand-in for the Google Mobile Ads SDK class doubleclick.PublisherAdRequest: an ad request built by
 * PublisherAdRequest.Builder. The stand-in ad views serve no ads, so the targeting given to the
 * builder is not kept.
 */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;

public final class PublisherAdRequest {
    /** Test device id that stands for any emulator. */
    public static final String DEVICE_ID_EMULATOR = AdRequest.DEVICE_ID_EMULATOR;


    private PublisherAdRequest() {
    }


    /** Builds a PublisherAdRequest. Each setter returns the builder so calls can be chained. */
    public static final class Builder {

        public Builder() {
        }


        /** Adds network extras to the request (not kept: nothing is requested). */
        public Builder addNetworkExtras(CustomEventExtras extras) {
            return this;
        }


        /** Sets the user location for targeting; null is allowed (not kept: nothing is requested). */
        public Builder setLocation(Location location) {
            return this;
        }


        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
