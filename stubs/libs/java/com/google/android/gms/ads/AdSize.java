/*
 * Stand-in for the Google Mobile Ads SDK class AdSize: a banner size in density-independent
 * pixels. Only the standard 320x50 BANNER size is provided.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidthDp;
    private final int mHeightDp;


    private AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }


    /** Width in pixels for the given display density. */
    int getWidthInPixels(float density) {
        return Math.round(mWidthDp * density);
    }


    /** Height in pixels for the given display density. */
    int getHeightInPixels(float density) {
        return Math.round(mHeightDp * density);
    }


    @Override
    public String toString() {
        return mWidthDp + "x" + mHeightDp + "_mb";
    }
}
