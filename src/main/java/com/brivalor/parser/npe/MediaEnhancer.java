/*
 * Looks up a song from the main artist name and the title in the data bundle set through setMedia.
 * createDynamicUri sends both as query parameters on a "song" path. The task then parses the
 * response's "song" object: it merges the "track" fields into the top level, stores the "artists"
 * list, and attaches the "album" bundle, which receives the same artist list.
 * AlbumBundle.normalize runs on the album before MediaBundle.normalize runs on the combined
 * result.
 */
package com.brivalor.parser.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.AlbumBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser that retrieve media informations from the main artist name and the song title.
 */
public class MediaEnhancer extends NpeParser {

    public MediaEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new MediaEnhancerTask(this);
    }


    public Bundle getMedia() {
        return getDataBundle();
    }


    public void setMedia(Bundle media) {
        setDataBundle(media);
    }


    /**
     * Create the dynamic URI from the main artist name and the song title.
     *
     * @return The song URI or null.
     */
    @Override
    protected Uri createDynamicUri() {
        // Both values are required. Uri.Builder percent-encodes them, so artist "A/B" and title
        // "Two Words" give song?artist=A%2FB&title=Two%20Words.
        Uri uri = null;
        if (mDataBundle != null) {

            String artistName = MediaBundle.getMainArtistName(mDataBundle);
            String title = mDataBundle.getString("Title");
            if (!StringUtil.isNullOrEmpty(artistName) && !StringUtil.isNullOrEmpty(title)) {

                Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                uriBuilder.appendPath("song");
                uriBuilder.appendQueryParameter("artist", artistName);
                uriBuilder.appendQueryParameter("title", title);
                uri = uriBuilder.build();
            }
        }

        return uri;
    }


    private static class MediaEnhancerTask extends NpeParser.NpeParserTask {

        public MediaEnhancerTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // parseSong returns null when there is no "song" object or the task is cancelled.
            Bundle result = parseSong(rootJsonObj, "song");
            MediaBundle.normalize(result);
            return result;
        }


        private Bundle parseSong(JSONObject parentObj, String npeKey) throws JSONException {

            // Get the Npe object
            JSONObject objectToParse = getJsonObject(parentObj, npeKey);

            Bundle result = null;
            if (objectToParse != null && !isCancelled()) {

                // Once the song object exists, the result is non-null even if track, artists and
                // album are all missing.
                result = new Bundle();

                // Media information
                Bundle track = parseMedia(objectToParse, "track");
                // putAll flattens the track keys into the song bundle itself rather than nesting
                // them.
                if (track != null) {
                    result.putAll(track);
                }

                // Artists information
                ArrayList<Bundle> artistArray = parseArtistArray(objectToParse, "artists");
                if (artistArray != null && !artistArray.isEmpty()) {
                    result.putParcelableArrayList("ArtistArrayList", artistArray);
                }

                // Album information
                Bundle albumBundle = parseAlbum(objectToParse, "album");
                // Without an album object, no AlbumBundle key is added.
                if (albumBundle != null) {
                    // Set the song's artist list on the album
                    albumBundle.putParcelableArrayList("ArtistsArrayList", artistArray);
                    AlbumBundle.normalize(albumBundle);
                    result.putBundle("AlbumBundle", albumBundle);
                }
            }

            return result;
        }
    }
}
