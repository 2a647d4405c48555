/*
 * Stand-in for the Google Mobile Ads SDK class AdRequest: an ad request built by AdRequest.Builder.
 * The stand-in ad views serve no ads, so the targeting given to the builder is not kept.
 */
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;

public final class AdRequest {
    /** Something went wrong inside the SDK. */
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    /** The request was invalid, e.g. a bad ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** The request failed because of the network. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    /** The request succeeded but no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Test device id that stands for any emulator. */
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";


    private AdRequest() {
    }


    /** Builds an AdRequest. Each setter returns the builder so calls can be chained. */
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


        /** Marks requests from the given device as test requests (not kept: nothing is requested). */
        public Builder addTestDevice(String deviceId) {
            return this;
        }


        public AdRequest build() {
            return new AdRequest();
        }
    }
}
