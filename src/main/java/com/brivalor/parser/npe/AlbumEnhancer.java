/*
 * Looks up an album by the "NpeId" string held in the data bundle. createDynamicUri turns that ID
 * into a path under DYNAMIC_URI, and the task returned by createParserAsyncTask reads the "album"
 * object of the JSON response into a Bundle that AlbumBundle.normalize then adjusts.
 */
package com.brivalor.parser.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.AlbumBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser that retrieve album informations from the Npe ID.
 */
public class AlbumEnhancer extends NpeParser {

    public AlbumEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new AlbumEnhancerTask(this);
    }


    /**
     * Create the dynamic URI from the Npe ID.
     *
     * @return The album URI or null.
     */
    @Override
    protected Uri createDynamicUri() {
        // Stays null when there is no data bundle or the ID is null or empty, so no album URI is
        // built; for example, NpeId "42" gives DYNAMIC_URI followed by /album/42.
        Uri uri = null;
        if (mDataBundle != null) {
            String npeAlbumId = mDataBundle.getString("NpeId");
            if (!StringUtil.isNullOrEmpty(npeAlbumId)) {
                Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                uriBuilder.appendPath("album").appendPath(npeAlbumId);
                uri = uriBuilder.build();
            }
        }

        return uri;
    }


    private static class AlbumEnhancerTask extends NpeParser.NpeParserTask {

        public AlbumEnhancerTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle result = parseAlbum(rootJsonObj, "album");
            AlbumBundle.normalize(result);
            return result;
        }
    }
}
