/*
 * Fetches one picture and its resolution variants for an album or an artist. setImageBundle
 * supplies the bundle whose "NpeId" names the picture and whose "NpeAlbumId" or "NpeArtistId"
 * names its owner, and createDynamicUri turns these into a request path. The task parses the
 * "picture" object with its own parseImage, which copies the ID and static URI and hands the
 * "files" array to parseImageVariantArray. That method calls parseImageVariant for each element,
 * so variants keep the order of the response.
 */
package com.brivalor.parser.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nexus image parser.<br/>
 * This parser returns a Bundle containing a list of ImageVariant. The ImageVariant are return in order of the Npe response.
 */
public class ImageEnhancer extends NpeParser {

    public ImageEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new ImageEnhancerTask(this);
    }


    public void setImageBundle(Bundle imageBundle) {
        setDataBundle(imageBundle);
    }


    /**
     * Create the dynamic URI from the Npe ID and the Npe AlbumID, or the Npe ArtistID if there is no AlbumID.
     *
     * @return The images URI or null.
     */
    @Override
    protected Uri createDynamicUri() {
        // Album takes precedence over artist: with NpeId "p1" and NpeAlbumId "a7" the path is
        // /album/a7/picture/p1. Only when the album ID is null or empty is NpeArtistId used,
        // giving for example /artist/b3/picture/p1. A missing picture ID, or missing album and
        // artist IDs, leaves the result null.
        Uri uri = null;
        if (mDataBundle != null) {
            String npeId = mDataBundle.getString("NpeId");
            if (!StringUtil.isNullOrEmpty(npeId)) {
                String npeAlbumId = mDataBundle.getString("NpeAlbumId");
                if (!StringUtil.isNullOrEmpty(npeAlbumId)) {
                    Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                    uriBuilder.appendPath("album").appendPath(npeAlbumId);
                    uriBuilder.appendPath("picture").appendPath(npeId);
                    uri = uriBuilder.build();
                } else {
                    String npeArtistId = mDataBundle.getString("NpeArtistId");
                    if (!StringUtil.isNullOrEmpty(npeArtistId)) {
                        Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                        uriBuilder.appendPath("artist").appendPath(npeArtistId);
                        uriBuilder.appendPath("picture").appendPath(npeId);
                        uri = uriBuilder.build();
                    }
                }
            }
        }

        return uri;
    }


    private static class ImageEnhancerTask extends NpeParser.NpeParserTask {

        public ImageEnhancerTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle result = parseImage(rootJsonObj, "picture");
            ImageBundle.normalize(result);
            return result;
        }

        /**
         * Overrides the inherited image parser so that this task's variant parsing is used. It
         * returns null when the key yields no object or the task is cancelled, and otherwise a
         * Bundle that may lack the variant list.
         */
        @Override
        protected Bundle parseImage(JSONObject parentObj, String npeKey) throws JSONException {

            // Get the Npe object
            JSONObject objectToParse = getJsonObject(parentObj, npeKey);

            Bundle result = null;
            if (objectToParse != null && !isCancelled()) {

                result = new Bundle();

                putStringInBundle(objectToParse, "id", result, "NpeId");
                putUriInBundle(objectToParse, "staticURL", result, "NpeStaticUri");

                // Parse image with resolution
                ArrayList<Bundle> imageVariantArrayList = parseImageVariantArray(objectToParse, "files");
                // The list key is set only when at least one usable variant exists.
                if (imageVariantArrayList != null && !imageVariantArrayList.isEmpty()) {
                    result.putParcelableArrayList("ImageVariantBundleArray", imageVariantArrayList);
                }
            }

            return result;
        }


        protected Bundle parseImageVariant(JSONObject imageJsonObj) throws JSONException {

            Bundle result = null;

            if (imageJsonObj != null && !isCancelled()) {

                // A variant is kept only when it has a "url" whose parsed form has a scheme. A
                // relative value such as "img/a.jpg" has no scheme and yields null, so the caller
                // drops it. Height and width are copied only after that check.
                if (hasKey(imageJsonObj, "url")) {
                    Uri uri = Uri.parse(imageJsonObj.getString("url"));
                    if (uri != null && uri.getScheme() != null) {

                        result = new Bundle();
                        result.putParcelable("Uri", uri);
                        // Every accepted variant gets the same cache expiration delay from
                        // IMAGE_CACHE_EXPIRATION_DELAY.
                        result.putLong("ExpirationDelayMs", IMAGE_CACHE_EXPIRATION_DELAY);
                        putIntInBundle(imageJsonObj, "height", result, "Height");
                        putIntInBundle(imageJsonObj, "width", result, "Width");
                    }
                }
            }

            return result;
        }


        protected ArrayList<Bundle> parseImageVariantArray(JSONObject parentObj, String npeKey) throws JSONException {

            // Get the Npe array
            JSONArray arrayToParse = getJsonArray(parentObj, npeKey);

            ArrayList<Bundle> result = null;
            if (arrayToParse != null && !isCancelled()) {

                result = new ArrayList<>();
                int count = arrayToParse.length();
                for (int i = 0; i < count; i++) {

                    // Avoid the useless parse if the task is canceled.
                    if (isCancelled()) {
                        // Cancellation mid-loop discards the variants gathered so far rather than
                        // returning a partial list.
                        result = null;
                        break;
                    }

                    // getJSONObject throws JSONException when an element is not an object, which
                    // aborts the whole array instead of skipping that element.
                    JSONObject image = arrayToParse.getJSONObject(i);
                    Bundle imageVariantBundle = parseImageVariant(image);

                    if (imageVariantBundle != null) {
                        result.add(imageVariantBundle);
                    }
                }

                // Dispose the results if there is none.
                if (result != null && result.isEmpty()) {
                    result = null;
                }
            }

            return result;
        }
    }
}
