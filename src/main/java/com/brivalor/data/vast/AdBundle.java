/*
 * Fills a missing ad Id from the inline VAST XML or, failing that, from the VAST URI, then syncs
 * the Id hash.
 */
package com.brivalor.data.vast;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.TdBundle;
import com.brivalor.util.StringUtil;

/**
 * Ad elements.
 */
public abstract class AdBundle extends TdBundle {

    /**
     * Normalize the ad bundle parameters.
     *
     * @param adBundle Ad bundle
     */
    public static void normalize(Bundle adBundle) {

        if (adBundle != null) {

            // Create a non-null ID
            if (StringUtil.isNullOrEmpty(adBundle.getString("Id"))) {

                String id = adBundle.getString("VastInStreamXml");

                // Only a null inline XML falls back to the URI; an empty XML string skips the URI
                // and leaves Id unset.
                if (id == null) {
                    Uri vastUri = adBundle.getParcelable("VastUri");
                    if (vastUri != null)
                        id = vastUri.toString();
                }

                if (!StringUtil.isNullOrEmpty(id))
                    adBundle.putString("Id", id);
            }

            // Called whether or not an Id was set.
            syncIdHash(adBundle);
        }
    }
}
