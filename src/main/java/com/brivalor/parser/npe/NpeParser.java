/*
 * Turns NPE JSON responses into nested Android Bundles for albums, artists, tracks, images and
 * genres, and merges the result into a caller-supplied data bundle. setDataBundle must come first:
 * it stores the bundle and points the parser at the bundle's static URI. parseAsync then either
 * reports success at once for a bundle already marked NpeDone or starts the inherited parse, whose
 * task uses the recursive NpeParserTask helpers. syncTaskData merges parsed values back while
 * keeping the bundle's ids and static URI. If the static-URI attempt ends neither successful nor
 * cancelled, onParseCompleted retries once against the subclass's dynamic URI.
 */
package com.brivalor.parser.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.data.AlbumBundle;
import com.brivalor.data.ArtistBundle;
import com.brivalor.data.ImageBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.net.DownloadService;
import com.brivalor.parser.JsonParser;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.NetUtil;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for NPE parsers.
 */
public abstract class NpeParser extends JsonParser {

    /**
     * DYNAMIC_URI is the prefix for all dynamic URI
     */
    protected static final Uri DYNAMIC_URI = Uri.parse("http://npe.example:80/services/");
    /**
     * Evaluates to 86,400,000 ms. The int product fits without overflow before widening to long.
     * The field is public and not final, so it can be reassigned at run time.
     */
    public static long IMAGE_CACHE_EXPIRATION_DELAY = 24 * 3600 * 1000; // 24 h

    /**
     * The bundle being enhanced, shared by setDataBundle, syncTaskData and isAlreadyEnhanced.
     * syncTaskData mutates it in place. When it is null, nothing is merged and the parser never
     * counts as enhanced.
     */
    protected Bundle mDataBundle;
    /**
     * Captured from the data bundle when it is set. onParseCompleted compares it with the current
     * URI to tell whether a failure came from the static attempt, which is the only case that
     * triggers the dynamic fallback.
     */
    private Uri mStaticUri;

    public NpeParser(Context context) {
        super(context);
    }

    @Override
    public void parseAsync() {
        // Skips any download for an already enhanced bundle. mParsing is set, then SUCCESS is
        // reported through the one-argument onParseCompleted, so the bundle is left untouched.
        if (isAlreadyEnhanced()) {
            mParsing = true;
            onParseCompleted(Parser.Result.SUCCESS);
        }
        else {
            super.parseAsync();
        }
    }

    @Override
    protected DownloadService.UpdateFrequency getDownloadUpdateFrequency() {
        // Fixed to NEVER for every NPE parser unless a subclass overrides it.
        return DownloadService.UpdateFrequency.NEVER;
    }

    /**
     * Shared JSON-to-Bundle helpers. Each parseX(JSONObject) returns null for a null object or a
     * cancelled task. Each parseX(parent, key) first looks up the child, then delegates. Each
     * array parser returns null instead of an empty list, and also returns null as soon as
     * cancellation is seen mid-loop, discarding items already parsed.
     */
    protected abstract static class NpeParserTask extends JsonParserTask {

        public NpeParserTask(Parser parser) {
            super(parser);
        }

        /**
         * Copies the scalar album fields, then nests artists, the cover image, genres, rating and
         * tracks. Nesting recurses: artists may carry albums, which carry artists again, as deep
         * as the JSON goes.
         */
        protected Bundle parseAlbum(JSONObject albumObj) throws JSONException {
            Bundle album = null;
            if (albumObj != null && !isCancelled()) {
                album = new Bundle();

                putIntInBundle(albumObj, "duration", album, "DurationSec");
                putStringInBundle(albumObj, "id", album, "NpeId");
                putStringInBundle(albumObj, "label", album, "Label");
                putStringInBundle(albumObj, "review", album, "Review");
                putStringInBundle(albumObj, "reviewAuthor", album, "ReviewAuthor");
                putStringInBundle(albumObj, "title", album, "Title");
                putUriInBundle(albumObj, "staticURL", album, "NpeStaticUri");
                putYearInBundle(albumObj, "release", album, "Year");

                // Kept in a local because every track of the album later receives this same list.
                ArrayList<Bundle> artistList = parseArtistArray(albumObj, "artists");
                if (artistList != null && !artistList.isEmpty()) {
                    album.putParcelableArrayList("ArtistsArrayList", artistList);
                }

                // Image
                final Bundle imageBundle = parseImage(albumObj, "cover");
                if (imageBundle != null) {
                    // May be null when the JSON has no "id". NpeAlbumId is then stored as null and
                    // appendStaticUriRewriteId leaves the URI unchanged.
                    final String albumId = album.getString("NpeId");

                    album.putBundle("ImageBundle", imageBundle);

                    // Image -> Album reference
                    imageBundle.putString("NpeAlbumId", albumId);
                    // For album id 42, a cover static URI without a query gains "?rewrite_id=42".
                    // One that already has a query gains "&rewrite_id=42".
                    appendStaticUriRewriteId(imageBundle, "NpeStaticUri", albumId);
                }

                // Genres
                ArrayList<String> genreList = parseGenreArray(albumObj, "genres");
                if (genreList != null && !genreList.isEmpty()) {
                    album.putStringArrayList("GenreArrayList", genreList);
                }

                // Rating
                if (hasKey(albumObj, "rating")) {
                    // The service rates on ten and the bundle stores on five, so "7.5" becomes
                    // 3.75. A non-numeric string goes to Assert.fail and no RatingOnFive is
                    // stored.
                    String ratingOnTen = albumObj.getString("rating");
                    if (!StringUtil.isNullOrEmpty(ratingOnTen)) {
                        try {
                            float ratingOnFive = Float.parseFloat(ratingOnTen) / 2.0f;
                            album.putFloat("RatingOnFive", ratingOnFive);
                        }
                        catch (NumberFormatException e) {
                            Assert.fail(getTag(), "Album rating: e:" + e);
                        }
                    }
                }

                // Medias
                ArrayList<Bundle> mediaBundleList = parseMediaArray(albumObj, "tracks");
                if (mediaBundleList != null && !mediaBundleList.isEmpty()) {

                    // Overwrites the per-track ArtistArrayList that parseMedia stored with the
                    // album's list, even when that list is null. Each track is then normalized
                    // again, after parseMediaArray already normalized it once.
                    for (Bundle media : mediaBundleList) {
                        media.putParcelableArrayList("ArtistArrayList", artistList);
                        MediaBundle.normalize(media);
                    }

                    album.putParcelableArrayList("MediaBundleArrayList", mediaBundleList);
                }
            }
            return album;
        }

        protected Bundle parseAlbum(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONObject albumObj = getJsonObject(parentObj, jsonKey);
            return parseAlbum(albumObj);
        }

        /**
         * org.json's getJSONObject throws JSONException when an element is not an object, which
         * aborts the whole array. A null album is skipped. Each kept album is normalized before it
         * is added.
         */
        protected ArrayList<Bundle> parseAlbumArray(JSONArray albumArray) throws JSONException {
            ArrayList<Bundle> albumList = null;
            if (albumArray != null && !isCancelled()) {
                albumList = new ArrayList<Bundle>();

                final int length = albumArray.length();
                for (int i = 0; i < length; ++i) {
                    if (isCancelled()) {
                        return null;
                    }
                    final JSONObject albumObj = albumArray.getJSONObject(i);
                    final Bundle album = parseAlbum(albumObj);
                    if (album != null) {
                        AlbumBundle.normalize(album);
                        albumList.add(album);
                    }
                }

                if (albumList.isEmpty()) {
                    albumList = null;
                }
            }
            return albumList;
        }

        /**
         * Whatever getJsonArray returns for a missing key passes straight through; a null array
         * yields a null result.
         */
        protected ArrayList<Bundle> parseAlbumArray(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONArray albumArray = getJsonArray(parentObj, jsonKey);
            return parseAlbumArray(albumArray);
        }

        /**
         * Copies place, name, id, social and website fields, then nests albums, biography, genres,
         * pictures, group members and similar artists.
         */
        protected Bundle parseArtist(JSONObject artistObj) throws JSONException {
            Bundle artist = null;
            if (artistObj != null && !isCancelled()) {
                artist = new Bundle();

                putStringInBundle(artistObj, "beginPlace", artist, "PlaceStart");
                putStringInBundle(artistObj, "endPlace", artist, "PlaceEnd");
                putStringInBundle(artistObj, "id", artist, "NpeId");
                putStringInBundle(artistObj, "name", artist, "Name");
                putStringInBundle(artistObj, "twitter", artist, "TwitterId");
                putUriInBundle(artistObj, "facebook", artist, "FacebookUri");
                putUriInBundle(artistObj, "staticURL", artist, "NpeStaticUri");
                putUriInBundle(artistObj, "website", artist, "WebsiteUri");

                putYearInBundle(artistObj, "beginDate", artist, "YearStart");
                putYearInBundle(artistObj, "endDate", artist, "YearEnd");

                // Albums
                ArrayList<Bundle> albumList = parseAlbumArray(artistObj, "albums");
                if (albumList != null && !albumList.isEmpty()) {
                    artist.putParcelableArrayList("AlbumBundleArrayList", albumList);
                }

                // Biography
                if (!artistObj.isNull("biography")) {
                    String biography = artistObj.getString("biography");
                    if (!StringUtil.isNullOrEmpty(biography)) {

                        // Make biography more readable by doubling end-of-lines
                        biography = biography.replace("\n", "\n\n").replace("\n\n\n\n", "\n\n");

                        artist.putString("Biography", biography);
                    }
                }

                // Genres
                ArrayList<String> genreList = parseGenreArray(artistObj, "genres");
                if (genreList != null && !genreList.isEmpty()) {
                    artist.putStringArrayList("GenreArrayList", genreList);
                }

                // Images
                ArrayList<Bundle> imageBundleList = parseImageArray(artistObj, "pictures");
                if (imageBundleList != null && !imageBundleList.isEmpty()) {
                    final String artistId = artist.getString("NpeId");
                    // Without an artist id, the pictures are still stored but carry no NpeArtistId
                    // and no rewrite_id.
                    if (artistId != null) {
                        // Image -> Artist reference
                        for (Bundle imageBundle : imageBundleList) {
                            imageBundle.putString("NpeArtistId", artistId);
                            appendStaticUriRewriteId(imageBundle, "NpeStaticUri", artistId);
                        }
                    }
                    artist.putParcelableArrayList("ImageBundleArrayList", imageBundleList);
                }

                // Group of artists
                if (artistObj.has("isGroup") && artistObj.getBoolean("isGroup")) {
                    artist.putBoolean("IsGroup", true);
                    ArrayList<Bundle> memberArtists = parseArtistArray(artistObj, "members");
                    if (memberArtists != null && !memberArtists.isEmpty()) {
                        artist.putParcelableArrayList("MembersArtistsArrayList", memberArtists);
                    }
                }

                // Similar artists
                ArrayList<Bundle> similarArtists = parseArtistArray(artistObj, "similars");
                if (similarArtists != null && !similarArtists.isEmpty()) {
                    artist.putParcelableArrayList("SimilarArtistsArrayList", similarArtists);
                }
            }

            return artist;
        }

        /**
         * Does nothing for a null bundle, a null or empty id, or a bundle without a URI under the
         * key. Otherwise it replaces the stored URI with a copy that has rewrite_id appended, with
         * the value URI-encoded by the builder.
         */
        private static void appendStaticUriRewriteId(Bundle bundle, String bundleStaticUriKey, String rewriteId) {
            if (bundle != null && !StringUtil.isNullOrEmpty(rewriteId)) {
                Uri staticUri = bundle.getParcelable(bundleStaticUriKey);
                if (staticUri != null) {
                    Uri.Builder uriBuilder = staticUri.buildUpon();

                    uriBuilder.appendQueryParameter("rewrite_id", rewriteId);
                    bundle.putParcelable(bundleStaticUriKey, uriBuilder.build());
                }
            }
        }

        protected Bundle parseArtist(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONObject artistObj = getJsonObject(parentObj, jsonKey);
            return parseArtist(artistObj);
        }

        /**
         * Same pattern as parseAlbumArray, with ArtistBundle.normalize applied to each kept
         * artist.
         */
        protected ArrayList<Bundle> parseArtistArray(JSONArray artistArray) throws JSONException {
            ArrayList<Bundle> artistList = null;
            if (artistArray != null && !isCancelled()) {
                artistList = new ArrayList<Bundle>();

                final int length = artistArray.length();
                for (int i = 0; i < length; ++i) {
                    if (isCancelled()) {
                        return null;
                    }
                    final JSONObject artistObj = artistArray.getJSONObject(i);
                    final Bundle artist = parseArtist(artistObj);
                    if (artist != null) {
                        ArtistBundle.normalize(artist);
                        artistList.add(artist);
                    }
                }

                if (artistList.isEmpty()) {
                    artistList = null;
                }
            }
            return artistList;
        }

        protected ArrayList<Bundle> parseArtistArray(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONArray artistArray = getJsonArray(parentObj, jsonKey);
            return parseArtistArray(artistArray);
        }

        /**
         * Keeps only each genre object's "name" string and skips entries whose name is missing or
         * null. An empty result becomes null.
         */
        protected ArrayList<String> parseGenreArray(JSONArray genreArray) throws JSONException {
            ArrayList<String> genreStrList = null;
            if (genreArray != null && !isCancelled()) {
                genreStrList = new ArrayList<String>();

                final int length = genreArray.length();
                for (int i = 0; i < length; ++i) {
                    if (isCancelled()) {
                        return null;
                    }
                    final JSONObject genreObj = genreArray.getJSONObject(i);
                    if (genreObj != null && !genreObj.isNull("name")) {
                        genreStrList.add(genreObj.getString("name"));
                    }
                }

                if (genreStrList.isEmpty()) {
                    genreStrList = null;
                }
            }
            return genreStrList;
        }

        protected ArrayList<String> parseGenreArray(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONArray genreArray = getJsonArray(parentObj, jsonKey);
            return parseGenreArray(genreArray);
        }

        /**
         * Reads only "id" and "staticURL". Callers add the owning album or artist id afterwards.
         */
        protected Bundle parseImage(JSONObject imageObj) throws JSONException {
            Bundle imageBundle = null;
            if (imageObj != null && !isCancelled()) {
                imageBundle = new Bundle();

                putStringInBundle(imageObj, "id", imageBundle, "NpeId");
                putUriInBundle(imageObj, "staticURL", imageBundle, "NpeStaticUri");
            }
            return imageBundle;
        }

        protected Bundle parseImage(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONObject imageObj = getJsonObject(parentObj, jsonKey);
            return parseImage(imageObj);
        }

        protected ArrayList<Bundle> parseImageArray(JSONArray imageArray) throws JSONException {
            ArrayList<Bundle> imageBundleList = null;
            if (imageArray != null && !isCancelled()) {
                imageBundleList = new ArrayList<Bundle>();

                final int length = imageArray.length();
                for (int i = 0; i < length; ++i) {
                    if (isCancelled()) {
                        return null;
                    }
                    final JSONObject imageObj = imageArray.getJSONObject(i);
                    final Bundle imageBundle = parseImage(imageObj);
                    if (imageBundle != null) {
                        ImageBundle.normalize(imageBundle);
                        imageBundleList.add(imageBundle);
                    }
                }

                if (imageBundleList.isEmpty()) {
                    imageBundleList = null;
                }
            }
            return imageBundleList;
        }

        protected ArrayList<Bundle> parseImageArray(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONArray imageArray = getJsonArray(parentObj, jsonKey);
            return parseImageArray(imageArray);
        }

        /**
         * Reads disc, duration, id, review, title and static URL, plus the track's own artists.
         * TrackIdx is not set here; parseMediaArray assigns it.
         */
        protected Bundle parseMedia(JSONObject mediaObj) throws JSONException {
            Bundle media = null;
            if (mediaObj != null && !isCancelled()) {
                media = new Bundle();

                putIntInBundle(mediaObj, "disc", media, "Disc");
                putIntInBundle(mediaObj, "duration", media, "DurationSec");
                putStringInBundle(mediaObj, "id", media, "NpeId");
                putStringInBundle(mediaObj, "review", media, "Review");
                putStringInBundle(mediaObj, "reviewAuthor", media, "ReviewAuthor");
                putStringInBundle(mediaObj, "title", media, "Title");
                putUriInBundle(mediaObj, "staticURL", media, "NpeStaticUri");

                // Artists
                ArrayList<Bundle> artistList = parseArtistArray(mediaObj, "artists");
                if (artistList != null && !artistList.isEmpty()) {
                    media.putParcelableArrayList("ArtistArrayList", artistList);
                }
            }
            return media;
        }

        protected Bundle parseMedia(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONObject mediaObj = getJsonObject(parentObj, jsonKey);
            return parseMedia(mediaObj);
        }

        /**
         * TrackIdx restarts at 1 whenever Disc differs from the previous track. Discs [1,1,2,2,2]
         * give 1,2,1,2,3. Only adjacent tracks are compared, so discs [1,2,1] give 1,1,1. A track
         * without a disc reads as 0 through Bundle.getInt's default.
         */
        protected ArrayList<Bundle> parseMediaArray(JSONArray mediaArray) throws JSONException {
            ArrayList<Bundle> mediaBundleList = null;
            if (mediaArray != null && !isCancelled()) {
                mediaBundleList = new ArrayList<Bundle>();

                int prevDisc = -1;
                int mediaIdxInDisc = 0;

                final int length = mediaArray.length();
                for (int i = 0; i < length; ++i) {
                    if (isCancelled()) {
                        return null;
                    }
                    final JSONObject mediaObj = mediaArray.getJSONObject(i);
                    if (mediaObj != null) {
                        final Bundle media = parseMedia(mediaObj);
                        if (media != null) {
                            // The track index restarts at 1 when the disc changes
                            int disc = media.getInt("Disc");
                            if (prevDisc != disc) {
                                prevDisc = disc;
                                mediaIdxInDisc = 0;
                            }
                            ++mediaIdxInDisc;
                            media.putInt("TrackIdx", mediaIdxInDisc);

                            MediaBundle.normalize(media);
                            mediaBundleList.add(media);
                        }
                    }
                }

                if (mediaBundleList.isEmpty()) {
                    mediaBundleList = null;
                }
            }
            return mediaBundleList;
        }

        protected ArrayList<Bundle> parseMediaArray(JSONObject parentObj, String jsonKey) throws JSONException {
            final JSONArray mediaArray = getJsonArray(parentObj, jsonKey);
            return parseMediaArray(mediaArray);
        }

        /**
         * Put a year in a bundle using a date as a String as source.
         * Extract the year in jsonObj.getString(jsonKey).substring(0, 4).
         */
        private void putYearInBundle(final JSONObject jsonObj, final String jsonKey, final Bundle bundle, final String bundleKey) throws JSONException {
            // Dates shorter than four characters are ignored. "2003-05-12" stores 2003. A
            // non-numeric prefix such as "abcd" goes to Assert.fail and stores nothing.
            if (hasKey(jsonObj, jsonKey)) {
                String fullDate = jsonObj.getString(jsonKey);
                if (fullDate != null && fullDate.length() >= 4) {
                    try {
                        int year = Integer.valueOf(fullDate.substring(0, 4));
                        bundle.putInt(bundleKey, year);
                    }
                    catch (NumberFormatException e) {
                        Assert.fail(getTag(), e);
                    }
                }
            }
        }
    }

    /**
     * Merge the parsed data into the data bundle, keeping its ids and static URI, and mark it as enhanced.
     */
    @Override
    protected void syncTaskData(final Bundle parsedData) {
        // putAll overwrites matching keys, so the existing ids and static URI are read before the
        // merge and written back after it.
        if (mDataBundle != null) {
            //  Preserve data already loaded
            final String id = mDataBundle.getString("Id");
            final String npeId = mDataBundle.getString("NpeId");
            final Uri npeStaticUri = mDataBundle.getParcelable("NpeStaticUri");

            // Merge new data
            mDataBundle.putAll(parsedData);

            // Set before the restore step. isAlreadyEnhanced reads this flag, so later parseAsync
            // calls on this bundle skip the download.
            mDataBundle.putBoolean("NpeDone", true);

            // Restore old data
            if (!StringUtil.isNullOrEmpty(id)) {
                mDataBundle.putString("Id", id);
            }
            if (!StringUtil.isNullOrEmpty(npeId)) {
                mDataBundle.putString("NpeId", npeId);
            }
            if (npeStaticUri != null) {
                mDataBundle.putParcelable("NpeStaticUri", npeStaticUri);
            }

            Assert.assertTrue(TAG, mDataBundle.getBoolean("NpeDone"));
        }
    }

    /**
     * Function called when parsing is completed.
     * If the parsing of the static URI failed, fallback to the dynamic URI instead.
     *
     * @param result     Indicate if the parsing was successful.
     * @param parsedData The parsed data
     */
    @Override
    protected void onParseCompleted(final Parser.Result result, final Bundle parsedData) {
        // Check if we must fallback to dynamicUri
        if (result != Parser.Result.CANCELLED && result != Parser.Result.SUCCESS) {
            // Fallback happens only while the parser still points at the static URI. After the
            // switch, getUri returns the dynamic URI, so a failure of that second attempt reaches
            // the superclass unless both URIs are equal.
            if (NetUtil.equals(mStaticUri, getUri())) {
                // If the context is detached, do nothing
                if (getContext() != null) {
                    final Uri dynUri = createDynamicUri();
                    if (dynUri != null) {
                        Log.d(TAG, "Fallback to dynamic URI: " + dynUri);

                        // Override parameters
                        mParsing = false;
                        super.setUri(dynUri);
                        parseAsync();

                        return;
                    }
                }
            }
        }

        super.onParseCompleted(result, parsedData);
    }

    /**
     * Create the dynamic URI.
     *
     * @return The dynamic URI.
     */
    protected abstract Uri createDynamicUri();

    /**
     * Returns the same instance that syncTaskData mutates, so callers observe the merged data in
     * place.
     */
    public Bundle getDataBundle() {
        return mDataBundle;
    }

    /**
     * Must be called before parseAsync. It records the static URI for the fallback check and makes
     * it the parse target; a null bundle sets both to null.
     */
    public void setDataBundle(Bundle dataBundle) {
        mDataBundle = dataBundle;
        mStaticUri = mDataBundle == null ? null : mDataBundle.getParcelable("NpeStaticUri");
        super.setUri(mStaticUri);
    }

    /**
     * Check if the enhancement of this Bundle was properly done.
     *
     * @return True if the enhancement was already performed.
     */
    public final boolean isAlreadyEnhanced() {
        // True once syncTaskData has merged into this bundle, or when the supplied bundle already
        // carried NpeDone.
        return (mDataBundle != null && mDataBundle.getBoolean("NpeDone"));
    }
}
