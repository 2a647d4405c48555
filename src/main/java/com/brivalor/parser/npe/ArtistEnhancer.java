/*
 * Fetches artist data keyed by the "NpeId" string of the data bundle, which setArtist stores and
 * getArtist returns through the inherited data-bundle accessors. createDynamicUri builds the
 * artist path from that ID, and the task returned by createParserAsyncTask parses the response's
 * "artist" object and passes it to ArtistBundle.normalize.
 */
package com.brivalor.parser.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ArtistBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser that retrieve artist informations from the Npe ID.
 */
public class ArtistEnhancer extends NpeParser {

    public ArtistEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new ArtistEnhancerTask(this);
    }


    public Bundle getArtist() {
        return getDataBundle();
    }


    public void setArtist(Bundle artist) {
        setDataBundle(artist);
    }


    /**
     * Create the dynamic URI from the Npe ID.
     *
     * @return The artist URI or null.
     */
    @Override
    protected Uri createDynamicUri() {
        // Null unless a data bundle exists with a non-empty ID; for example, NpeId "7" yields
        // DYNAMIC_URI plus /artist/7.
        Uri uri = null;
        if (mDataBundle != null) {
            String npeArtistId = mDataBundle.getString("NpeId");
            if (!StringUtil.isNullOrEmpty(npeArtistId)) {
                Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                uriBuilder.appendPath("artist").appendPath(npeArtistId);
                uri = uriBuilder.build();
            }
        }

        return uri;
    }


    private static class ArtistEnhancerTask extends NpeParser.NpeParserTask {

        public ArtistEnhancerTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // Reads only the top-level "artist" object of the response.
            Bundle result = parseArtist(rootJsonObj, "artist");
            ArtistBundle.normalize(result);
            return result;
        }
    }
}
