/*
 * Normalizes an RSS item bundle. When only one of the full and thumbnail images is present, the
 * same bundle is also stored under the missing key, so either key can be read. A missing Id is
 * taken from the item Uri, or else from Title and Description joined without a separator, and the
 * Id hash is synced last.
 */
package com.brivalor.data;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.util.StringUtil;

/**
 * Represents information about an RSS feed item.
 */
public abstract class RssItemBundle extends TdBundle {
    public static final String TAG = RssItemBundle.class.getSimpleName();

    public static void normalise(Bundle rssItemBundle) {
        if (rssItemBundle != null) {
            rssItemBundle.putString("BundleType", TAG);

            Bundle thumbImageBundle = rssItemBundle.getBundle("ThumbnailImageBundle");
            Bundle imageBundle = rssItemBundle.getBundle("ImageBundle");

            // Nothing is copied when both images or neither are present.
            if (imageBundle != null || thumbImageBundle != null) {
                if (imageBundle == null || thumbImageBundle == null) {
                    if ((thumbImageBundle == null) && (imageBundle != null)) {
                        rssItemBundle.putBundle("ThumbnailImageBundle", imageBundle);
                    } else if ((thumbImageBundle != null) && (imageBundle == null)) {
                        rssItemBundle.putBundle("ImageBundle", thumbImageBundle);
                    }
                }
            }

            // Set a decent id if we don't have one
            String id = rssItemBundle.getString("Id");
            if (StringUtil.isNullOrEmpty(id)) {
                Uri uri = rssItemBundle.getParcelable("Uri");
                if (uri != null) {
                    rssItemBundle.putString("Id", uri.toString());
                } else {
                    // Title "News" and Description "Today" give the Id "NewsToday".
                    id = rssItemBundle.getString("Title") + rssItemBundle.getString("Description");
                    rssItemBundle.putString("Id", id);
                }
            }

            TdBundle.syncIdHash(rssItemBundle);
        }
    }

}
