package com.brivalor.data;

import android.os.Bundle;

/**
 * Data representing information about an Album that holds Songs
 */
public abstract class AlbumBundle extends TdBundle {
    private static final String TAG = AlbumBundle.class.getName();

    /**
     * Order matters. The artist array and main artist are synced first, so the image fallback and
     * the default Id can read MainArtistBundle even when only ArtistsArrayList was supplied.
     */
    public static void normalize(Bundle albumBundle) {
        if (albumBundle != null) {
            albumBundle.putString("BundleType", TAG);

            // Sync the keys ArtistsArrayList <--> MainArtistBundle
            BundleUtil.syncArrayAndMainItem(albumBundle,
                                            "ArtistsArrayList",
                                            "MainArtistBundle");

            // Get the main image variant
            normalizeImageBundle(albumBundle);

            // Put a decent Id
            Bundle mainArtistBundle = albumBundle.getBundle("MainArtistBundle");
            String mainArtistName = mainArtistBundle == null ? null : mainArtistBundle.getString("Name");
            String albumTitle = albumBundle.getString("Title");
            // The default Id is the title, a space and the main artist name before scrubbing. It
            // is set only when Id is null or empty.
            BundleUtil.putDefaultId(albumBundle, albumTitle, mainArtistName);

            TdBundle.syncIdHash(albumBundle);
        }
    }


    private static void normalizeImageBundle(Bundle albumBundle) {
        if (albumBundle != null) {
            albumBundle.putString("BundleType", TAG);

            // If we don't have an ImageBundle, use the ImageBundle from the MainArtistBundle.
            Bundle imageBundle = albumBundle.getBundle("ImageBundle");
            // An existing album image is never replaced. The artist's main image is used only when
            // the album has none.
            if (imageBundle == null) {
                Bundle artistBundle = albumBundle.getBundle("MainArtistBundle");
                imageBundle = ArtistBundle.getMainImageBundle(artistBundle);

                if (imageBundle != null) {
                    albumBundle.putBundle("ImageBundle", imageBundle);
                }
            }
        }
    }
}
