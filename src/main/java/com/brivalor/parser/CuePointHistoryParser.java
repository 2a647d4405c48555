/*
 * Fetches a station's recent track history as XML and turns each nowplaying-info element into a
 * normalized media Bundle. A query Uri is built from a station callsign, a count and a fixed event
 * type, either against a caller-given server or against DEFAULT_SERVER_URI. The background task
 * walks the list element, reads each entry's timestamp attribute and its property children, and
 * returns the list under "MediaBundleArrayList". syncTaskData then caches the list, and
 * getMediaList hands it out. Cancelling the task makes the list null.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.util.Assert;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser retrieve the cue-point history of a station
 */
public class CuePointHistoryParser extends XmlParser {
    /**
     * Base endpoint used by the two-argument createUri.
     */
    public static final Uri DEFAULT_SERVER_URI = Uri.parse("http://playerservices.streamtheworld.com/public/nowplaying");
    /**
     * Null until a parse completes, and null again after a cancelled parse.
     */
    private ArrayList<Bundle> mMediaBundleList;

    /**
     * Constructor
     *
     * @param context Context
     */
    public CuePointHistoryParser(Context context) {
        super(context);
    }

    /**
     * Creates the parser task for this parser.
     */
    @Override
    protected ParserTask createParserAsyncTask() {
        return new CuePointHistoryParserTask(this);
    }

    /**
     * Copy the parsed data to the locally cached data
     */
    @Override
    protected void syncTaskData(Bundle parsedData) {
        // Reads back the key the task wrote in doInBackgroundXmlParse; the two key strings must
        // stay the same.
        mMediaBundleList = parsedData.getParcelableArrayList("MediaBundleArrayList");
    }


    /**
     * Adds encoded query parameters to the server Uri; for example, callsign "ABC" with count 5
     * gives ...?mountName=ABC&numberToFetch=5&eventType=track.
     */
    public static Uri createUri(Uri serverUri, String stationCallSign, int requestedItemCount) {
        Uri.Builder uriBuilder = serverUri.buildUpon();
        uriBuilder.appendQueryParameter("mountName", stationCallSign);
        uriBuilder.appendQueryParameter("numberToFetch", String.valueOf(requestedItemCount));
        uriBuilder.appendQueryParameter("eventType", "track");
        return uriBuilder.build();
    }

    public static Uri createUri(String stationCallSign, int requestedItemCount) {
        return createUri(DEFAULT_SERVER_URI, stationCallSign, requestedItemCount);
    }

    /**
     * Get a list of Bundle.
     */
    public ArrayList<Bundle> getMediaList() {
        return mMediaBundleList;
    }


    /**
     * AsyncTask that parse the XML in background.
     */
    private static class CuePointHistoryParserTask extends XmlParserTask {
        /**
         * Scratch state that readProperty writes and readNowPlayingInfo reads right after; it is
         * valid only between those two calls.
         */
        private String mReadPropertyKey;
        private String mReadPropertyValue;

        /**
         * Constructor
         */
        public CuePointHistoryParserTask(Parser parser) {
            super(parser);
        }

        /**
         * Do the XML parse in background.
         */
        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The result Bundle always holds the key, but its value is null when the task was
            // cancelled.
            ArrayList<Bundle> mediaBundleList = readNowPlayingInfoList(parser);

            Bundle resultBundle = new Bundle();
            resultBundle.putParcelableArrayList("MediaBundleArrayList", mediaBundleList);
            return resultBundle;
        }

        /**
         * Read a "nowplaying-info-list" tag.
         */
        private ArrayList<Bundle> readNowPlayingInfoList(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> mediaBundleList = new ArrayList<Bundle>();

            // The document must start at a nowplaying-info-list element, or require throws.
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "nowplaying-info-list");
            // Stops at the list's own closing tag, because each child element is consumed whole,
            // either by readNowPlayingInfo or by skip.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    // Returns null instead of a partial list, so a cancelled parse is never taken
                    // for a short history.
                    mediaBundleList = null;
                    break;
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    if (tagName != null && tagName.equals("nowplaying-info")) {
                        // A null entry, returned after a cancel, is added here, but the next pass
                        // sees the cancel and discards the whole list.
                        mediaBundleList.add(readNowPlayingInfo(parser));
                    } else {
                        skip(parser);
                    }
                }
            }

            return mediaBundleList;
        }


        /**
         * Read a "nowplaying-info" tag.
         */
        private Bundle readNowPlayingInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
            Bundle mediaBundle = new Bundle();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "nowplaying-info");

            String timestampStr = parser.getAttributeValue(null, "timestamp");
            if (timestampStr != null) {
                try {
                    // The attribute is in seconds and is stored in milliseconds; for example,
                    // "1500" becomes 1500000. A malformed value is reported and StartTimestamp is
                    // left unset.
                    long startTimestamp = Long.parseLong(timestampStr) * 1000L;
                    mediaBundle.putLong("StartTimestamp", startTimestamp);

                } catch (NumberFormatException e) {
                    Assert.fail(getTag(), e);
                }
            }

            // Reads this entry's children up to its own closing tag; children that are not
            // property elements are skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return null;
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    if (tagName != null && tagName.equals("property")) {
                        // Cleared before each property so that values never carry over from the
                        // previous one.
                        mReadPropertyKey = null;
                        mReadPropertyValue = null;
                        readProperty(parser);

                        try {
                            // A bad number in one property is reported and only that property is
                            // lost; the other properties of the entry are still read.
                            if (mReadPropertyKey.equals("cue_time_duration")) {
                                mediaBundle.putInt("DurationSec", Integer.parseInt(mReadPropertyValue));

                            } else if (mReadPropertyKey.equals("cue_time_start")) {
                                // cue_time_start is used only when the tag has no timestamp
                                // attribute. It is already in milliseconds and stored as parsed.
                                if (timestampStr == null) {
                                    // Stored without scaling, unlike the timestamp attribute.
                                    mediaBundle.putLong("StartTimestamp", Long.parseLong(mReadPropertyValue));
                                }

                            } else if (mReadPropertyKey.equals("cue_title")) {
                                mediaBundle.putString("Title", mReadPropertyValue);

                            } else if (mReadPropertyKey.equals("track_album_name")) {
                                MediaBundle.putAlbumTitle(mediaBundle, mReadPropertyValue);

                            } else if (mReadPropertyKey.equals("track_artist_name")) {
                                MediaBundle.putMainArtistName(mediaBundle, mReadPropertyValue);

                            } else if (mReadPropertyKey.equals("track_cover_url")) {
                                Uri coverUri = Uri.parse(mReadPropertyValue);

                                if (coverUri != null) {
                                    // Each cover URL clears the existing image Bundle first, so
                                    // the last cover property in an entry wins.
                                    Bundle imageBundle = mediaBundle.getBundle("ImageBundle");

                                    if (imageBundle == null) {
                                        imageBundle = new Bundle();
                                        mediaBundle.putBundle("ImageBundle", imageBundle);
                                    } else {
                                        imageBundle.clear();
                                    }

                                    Bundle imageVariantBundle = new Bundle();
                                    imageVariantBundle.putParcelable("Uri", coverUri);
                                    ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
                                }

                            } else if (mReadPropertyKey.equals("track_nowplaying_url")) {
                                mediaBundle.putParcelable("NpeStaticUri", Uri.parse(mReadPropertyValue));
                            }

                        } catch (NumberFormatException e) {
                            Assert.fail(getTag(), e);
                        }
                    } else {
                        skip(parser);
                    }
                }
            }

            // Normalizing runs once all properties are in, so it sees the whole entry.
            MediaBundle.normalize(mediaBundle);
            return mediaBundle;
        }


        /**
         * Fills the two scratch fields; the key is null when the property has no name attribute.
         */
        private void readProperty(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "property");
            mReadPropertyKey = parser.getAttributeValue(null, "name");
            mReadPropertyValue = readText(parser);
            // Checks that reading the text left the parser on the closing property tag, so the
            // caller's loop goes on with the next sibling.
            parser.require(XmlPullParser.END_TAG, sXmlNamespace, "property");
        }
    }
}
