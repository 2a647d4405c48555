/*
 * Normalizes an artist bundle: it tags the type, marks the artist as a group when several members
 * are listed, keeps the image list and the main image consistent, derives an Id from the name when
 * none is set, then syncs the Id hash. getMainImageBundle is the read side that album and media
 * bundles use to borrow the artist's main image.
 */
package com.brivalor.data;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Get information about the Artist.
 */
public abstract class ArtistBundle extends TdBundle {
    private static final String TAG = ArtistBundle.class.getName();


    /**
     * Get the main image stored in an ArtistBundle.
     */
    public static Bundle getMainImageBundle(Bundle artistBundle) {
        return artistBundle == null ? null : artistBundle.getBundle("MainImageBundle");
    }


    public static void normalize(Bundle artistBundle) {
        if (artistBundle != null) {
            artistBundle.putString("BundleType", TAG);

            // IsGroup
            normalizeIsGroup(artistBundle);

            // Sync the keys ImageBundleArrayList <--> MainImageBundle
            BundleUtil.syncArrayAndMainItem(artistBundle,
                                            "ImageBundleArrayList",
                                            "MainImageBundle");

            // Put a default Id
            String artistName = artistBundle.getString("Name");
            // An empty second field yields the name followed by a space before scrubbing.
            BundleUtil.putDefaultId(artistBundle, artistName, "");

            TdBundle.syncIdHash(artistBundle);
        }
    }

    static void normalizeIsGroup(Bundle artistBundle) {
        boolean isGroup = artistBundle.getBoolean("IsGroup");
        ArrayList<Bundle> memberArrayList = artistBundle.getParcelableArrayList("MembersArtistsArrayList");

        // IsGroup is only ever raised, never cleared: two or more members set it to true, while
        // zero or one member leaves the stored value, which reads as false when absent.
        if (!isGroup) {
            if (memberArrayList != null) {
                if (memberArrayList.size() > 1) {
                    isGroup = true;
                    artistBundle.putBoolean("IsGroup", isGroup);
                }
            }
        }
    }
}
