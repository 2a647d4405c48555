/*
 * Stand-in for the Google Mobile Ads SDK class AdListener: the ad view callbacks, empty by default
 * so that a subclass overrides only the ones it needs.
 */
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdOpened, onAdClosed and onAdLeftApplication callbacks.
 */
public abstract class AdListener {

    /** Called when an ad was received. The stand-in ad views never call it: they serve no ads. */
    public void onAdLoaded() {
    }


    /**
     * Called when an ad request failed.
     *
     * @param errorCode one of the AdRequest.ERROR_CODE_* constants
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
