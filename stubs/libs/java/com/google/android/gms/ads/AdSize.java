/*
 * Stand-in for the Google Mobile Ads SDK class AdSize: a banner size. Only the standard BANNER size
 * is provided; the stand-in banners show nothing, so it carries no dimensions.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize();


    private AdSize() {
    }
}
