/*
 * Provides accessors and normalization for a playable item bundle. The put helpers create the
 * nested album or main-artist bundle when needed before writing into it. normalize runs in a set
 * order: the artist list is synced first so MainArtistBundle exists for the image fallback and the
 * Id; then the timing fields are completed, a missing image is borrowed from the album or else the
 * artist, the Id is derived from artist name and title, and the Id hash is synced last. Comparator
 * orders items by the chosen sort key and uses the title as tie-breaker.
 */
package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;

/**
 * Data representing information about a song, ad or anything that is playable in the Player.
 */
public abstract class MediaBundle extends TdBundle {
    public static final String TAG = MediaBundle.class.getSimpleName();


    /**
     * Get the first artist name in the MainArtistBundle.
     */
    public static String getMainArtistName(Bundle mediaBundle) {
        // Returns null when the media bundle, its main artist or the name is missing.
        Bundle artistBundle = getMainArtist(mediaBundle);
        return artistBundle == null ? null : artistBundle.getString("Name");
    }


    /**
     * Get the first MainArtistBundle.
     */
    public static Bundle getMainArtist(Bundle mediaBundle) {
        return mediaBundle == null ? null : mediaBundle.getBundle("MainArtistBundle");
    }


    /**
     * Put a new album title.
     */
    public static void putAlbumTitle(Bundle mediaBundle, String albumTitle) {
        // A null title is still written and replaces any existing one.
        if (mediaBundle != null) {
            Bundle albumBundle = mediaBundle.getBundle("AlbumBundle");
            if (albumBundle == null) {
                albumBundle = new Bundle();
                mediaBundle.putBundle("AlbumBundle", albumBundle);
            }

            albumBundle.putString("Title", albumTitle);
        }
    }


    /**
     * Put a new artist name.
     */
    public static void putMainArtistName(Bundle mediaBundle, String artistName) {
        // Unlike the album title, a null or empty name is ignored and no artist bundle is created.
        if (mediaBundle != null && !StringUtil.isNullOrEmpty(artistName)) {
            Bundle mainArtistBundle = mediaBundle.getBundle("MainArtistBundle");
            if (mainArtistBundle == null) {
                mainArtistBundle = new Bundle();
                mediaBundle.putBundle("MainArtistBundle", mainArtistBundle);
            }

            mainArtistBundle.putString("Name", artistName);
        }
    }


    public static void normalize(Bundle mediaBundle) {
        if (mediaBundle != null) {
            mediaBundle.putString("BundleType", TAG);

            // Sync the keys ArtistArrayList <--> MainArtistBundle
            BundleUtil.syncArrayAndMainItem(mediaBundle,
                                            "ArtistArrayList",
                                            "MainArtistBundle");

            // DurationSec is in seconds; whichever of start, end and duration is missing is filled
            // in from the other two.
            BundleUtil.normalizeStartEndDuration(mediaBundle,
                                                 "StartTimestamp",
                                                 "EndTimestamp",
                                                 "DurationSec");

            // Get the main image variant
            normalizeImageBundle(mediaBundle);

            // Put a default Id
            String mainArtistName = MediaBundle.getMainArtistName(mediaBundle);
            String title = mediaBundle.getString("Title");
            // The artist name comes first in the Id: artist X and title Y give "X Y" before
            // scrubbing, and only when no Id exists yet.
            BundleUtil.putDefaultId(mediaBundle, mainArtistName, title);

            TdBundle.syncIdHash(mediaBundle);
        }
    }


    private static void normalizeImageBundle(Bundle mediaBundle) {
        if (mediaBundle != null) {
            // If we don't have an ImageBundle, use the ImageBundle from the album or artist.
            Bundle imageBundle = mediaBundle.getBundle("ImageBundle");
            // The album image takes priority over the artist's main image, and the early return
            // skips the artist lookup once an album image is found. An existing ImageBundle is
            // never replaced.
            if (imageBundle == null) {
                Bundle albumBundle = mediaBundle.getBundle("AlbumBundle");
                if (albumBundle != null) {
                    imageBundle = albumBundle.getBundle("ImageBundle");
                    if (imageBundle != null) {
                        mediaBundle.putBundle("ImageBundle", imageBundle);
                        return;
                    }
                }

                Bundle artistBundle = mediaBundle.getBundle("MainArtistBundle");
                if (artistBundle != null) {
                    imageBundle = ArtistBundle.getMainImageBundle(artistBundle);
                    if (imageBundle != null) {
                        mediaBundle.putBundle("ImageBundle", imageBundle);
                    }
                }
            }
        }
    }


    /**
     * Helper class to compare 2 bundles.
     */
    public static class Comparator extends TdBundle.Comparator {

        @Override
        public int internalCompare(Bundle bundle1, Bundle bundle2) {
            final String sortId = getSortId();
            int result;

            // Each case returns early only when its key decides the order; ties, and the Title
            // case, fall through to the title comparison below.
            switch (sortId) {
                case "StartTimestamp":
                    result = compareLongField(bundle1, bundle2, "StartTimestamp");
                    if (result != 0) {
                        return result;
                    }
                    break;

                case "TrackIdx":
                    result = compareIntField(bundle1, bundle2, "TrackIdx");
                    if (result != 0) {
                        return result;
                    }
                    break;

                case "MainArtist":
                    // Compare the artist name
                    String artistName1 = MediaBundle.getMainArtistName(bundle1);
                    String artistName2 = MediaBundle.getMainArtistName(bundle2);
                    result = mCollator.compare(artistName1, artistName2);
                    if (result != 0) {
                        return result;
                    }
                    break;

                case "AlbumTitle":
                    // Compare the album
                    Bundle albumBundle1 = bundle1.getBundle("AlbumBundle");
                    // A missing album or title yields null for that side before the collator
                    // compares the two.
                    String albumTitle1 = albumBundle1 == null ? null : albumBundle1.getString("Title");
                    Bundle albumBundle2 = bundle2.getBundle("AlbumBundle");
                    String albumTitle2 = albumBundle2 == null ? null : albumBundle2.getString("Title");
                    result = mCollator.compare(albumTitle1, albumTitle2);
                    if (result != 0) {
                        return result;
                    }
                    break;

                case "Title":
                    // No need to add code, the title is compared by default
                    break;

                // Any other sort id is reported through Assert; if execution continues, the title
                // comparison still runs.
                default:
                    Assert.failUnhandledValue(getTag(), sortId);
            }

            // Compare the title
            result = compareStrField(bundle1, bundle2, "Title");
            return result;
        }
    }

}
