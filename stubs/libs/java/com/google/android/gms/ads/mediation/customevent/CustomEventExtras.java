/*
 * Stand-in for the Google Mobile Ads SDK class mediation.customevent.CustomEventExtras: labelled
 * values passed to custom mediation events with an ad request. The stand-in keeps them in a map.
 */
package com.google.android.gms.ads.mediation.customevent;

import java.util.HashMap;

public final class CustomEventExtras {
    /**
     * Unlike the SDK, no getExtra reads these values back.
     */
    private final HashMap<String, Object> mExtras = new HashMap<String, Object>();


    public CustomEventExtras() {
    }


    /** Sets the value for a label, replacing any previous one. */
    public void setExtra(String label, Object value) {
        mExtras.put(label, value);
    }
}
