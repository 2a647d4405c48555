/*
 * Normalizes a companion-ad bundle in place: it marks the bundle type, gives it a default Id built
 * from the resource Uri and its dp size, then refreshes the Id hash from the final Id.
 */
package com.brivalor.data.vast;

import android.os.Bundle;

import com.brivalor.data.BundleUtil;
import com.brivalor.data.TdBundle;

/**
 * A companion ad of a VAST ad (shown beside the audio or video ad), kept in the ad bundle's
 * "CompanionAdBundleArrayList".
 * <br/>
 * Keys: "CompanionAdType" (a Serializable CompanionAdType), "Uri" (the resource to show),
 * "DensityWidth" and "DensityHeight" (its size in dp).
 */
public abstract class CompanionAdBundle extends TdBundle {
    public final static String TAG = CompanionAdBundle.class.getSimpleName();


    /**
     * The VAST resource kind of a companion ad.
     */
    public enum CompanionAdType {
        /** IFrameResource: a page to load in a web view. */
        IFRAME
    }


    public static void normalize(Bundle companionAdBundle) {
        if (companionAdBundle != null) {
            companionAdBundle.putString("BundleType", TAG);

            // Put a default Id from the resource Uri and the size
            String uri = String.valueOf(companionAdBundle.getParcelable("Uri"));
            String size = companionAdBundle.getInt("DensityWidth") + "x" + companionAdBundle.getInt("DensityHeight");
            BundleUtil.putDefaultId(companionAdBundle, uri, size);

            TdBundle.syncIdHash(companionAdBundle);
        }
    }
}
