/*
 * Reads a VAST ad response with nested pull-parser loops. Each read method owns one element: it
 * loops until its own end tag and hands child elements either to a deeper method or to skip().
 * Everything is collected into one Bundle that grows through addToList() and putFirstUri(). Every
 * loop also checks isCancelled(), so a cancelled parse stops early. The task captures its source
 * when it is created and records it in the bundle before AdBundle.normalize() runs.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.data.vast.AdBundle;
import com.brivalor.data.vast.CompanionAdBundle;
import com.brivalor.util.MimeType;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a VAST (IAB Video Ad Serving Template, 2.0/3.0) document into an AdBundle. The document
 * is fetched from getUri() (on-demand pre-rolls) or given with setContentString() (VAST carried
 * in a stream cue point).
 * <p>
 * Only the first Ad of the document is read, InLine or Wrapper (a Wrapper's VASTAdTagURI is not
 * followed). AdBundle keys:
 * <ul>
 * <li>"AdImpressionBundleArrayList": one {"TrackingUri"} per non-empty Impression;</li>
 * <li>"LinearAdBundle", from the first Linear creative: "MediaBundleArrayList" (one {"MimeType",
 * "Uri"} per MediaFile), "VideoClickThroughUri" and "VideoClickTrackingUri" (first
 * VideoClicks/ClickThrough and ClickTracking);</li>
 * <li>"CompanionAdBundleArrayList": one {"CompanionAdType", "DensityWidth", "DensityHeight",
 * "Uri"} per Companion with an IFrameResource (IFRAME); other resources are not kept;</li>
 * <li>"VastInStreamXml" (the content string) or else "VastUri" (the URI), then
 * AdBundle.normalize(): the Id comes from them, so an ad parsed from the same source keeps its
 * Id.</li>
 * </ul>
 * Lists and the linear bundle are left out when the document has none. A document without Ad
 * (an empty VAST response) is a success with neither.
 */
public class VastParser extends XmlParser {
    /**
     * Replaced only on a successful parse; a failure keeps the previous ad.
     */
    private Bundle mAdBundle;


    public VastParser(Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        // The source is captured now: the parser's URI may change while the task runs.
        return new VastParserTask(this, getUri(), getContentString());
    }

    @Override
    protected void syncTaskData(Bundle parsedData) {
        // The task's bundle is kept as it is, since Parser has already removed KEY_ENUM_RESULT
        // from it.
        mAdBundle = parsedData;
    }

    /**
     * AdBundle of the last successful parse, or null.
     */
    public Bundle getAdBundle() {
        return mAdBundle;
    }


    /**
     * AsyncTask that parses the VAST XML document in a background thread.
     */
    private static class VastParserTask extends XmlParserTask {
        /**
         * Held on the task because the parser's own URI and content string may change while the
         * worker runs.
         */
        private final Uri mVastUri;
        private final String mVastXml;

        VastParserTask(Parser parser, Uri vastUri, String vastXml) {
            super(parser);
            mVastUri = vastUri;
            mVastXml = vastXml;
        }

        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            Bundle adBundle = new Bundle();
            // Throws XmlPullParserException when the root element is not VAST.
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "VAST");

            // Later Ad elements are skipped whole, so a pod of several ads yields only the first
            // one.
            boolean adRead = false;
            // Each loop ends at the END_TAG of its own element; nested end tags are consumed by
            // the read or skip calls made for the children.
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (!adRead && parser.getName().equals("Ad")) {
                        readAd(parser, adBundle);
                        adRead = true;
                    }
                    else {
                        skip(parser);
                    }
                }
            }

            // Source of the ad, from which AdBundle.normalize() makes the Id
            if (mVastXml != null) {
                // The content string is recorded in preference to the URI, matching
                // executeParserTask(), which parses the string whenever it is set.
                adBundle.putString("VastInStreamXml", mVastXml);
            }
            else if (mVastUri != null) {
                adBundle.putParcelable("VastUri", mVastUri);
            }
            // Runs for empty responses too, so even an ad-less bundle has its source-derived
            // entries.
            AdBundle.normalize(adBundle);

            return adBundle;
        }

        private void readAd(XmlPullParser parser, Bundle adBundle) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "Ad");
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // InLine and Wrapper fill the same keys; a Wrapper usually brings only
                    // impressions and tracking.
                    if (name.equals("InLine") || name.equals("Wrapper")) {
                        readAdContent(parser, adBundle);
                    }
                    else {
                        skip(parser);
                    }
                }
            }
        }

        /** Reads an InLine or a Wrapper element. */
        private void readAdContent(XmlPullParser parser, Bundle adBundle) throws XmlPullParserException, IOException {
            // Saved before the loop because getName() changes as the parser moves to child
            // elements.
            final String elementName = parser.getName();
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("Impression")) {
                        Uri impressionUri = readOptionalUri(parser);
                        if (impressionUri != null) {
                            Bundle impressionBundle = new Bundle();
                            impressionBundle.putParcelable("TrackingUri", impressionUri);
                            addToList(adBundle, "AdImpressionBundleArrayList", impressionBundle);
                        }
                    }
                    else if (name.equals("Creatives")) {
                        readCreatives(parser, adBundle);
                    }
                    else {
                        skip(parser);
                    }
                }
            }
            // Confirms the loop ended on the matching InLine or Wrapper end tag. A cancelled parse
            // that left the loop early can fail here with XmlPullParserException.
            parser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);
        }

        private void readCreatives(XmlPullParser parser, Bundle adBundle) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("Creative")) {
                        readCreative(parser, adBundle);
                    }
                    else {
                        skip(parser);
                    }
                }
            }
        }

        private void readCreative(XmlPullParser parser, Bundle adBundle) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Only the first Linear is read; any later one falls through to skip().
                    if (name.equals("Linear") && adBundle.getBundle("LinearAdBundle") == null) {
                        adBundle.putBundle("LinearAdBundle", readLinear(parser));
                    }
                    else if (name.equals("CompanionAds")) {
                        // Companions from every creative are collected into one list, in document
                        // order.
                        readCompanionAds(parser, adBundle);
                    }
                    else {
                        skip(parser);
                    }
                }
            }
        }

        private Bundle readLinear(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Returned even when empty, so a Linear without MediaFiles still produces a
            // LinearAdBundle.
            Bundle linearAdBundle = new Bundle();
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("VideoClicks")) {
                        readVideoClicks(parser, linearAdBundle);
                    }
                    else if (name.equals("MediaFiles")) {
                        readMediaFiles(parser, linearAdBundle);
                    }
                    else {
                        skip(parser);
                    }
                }
            }
            return linearAdBundle;
        }

        private void readVideoClicks(XmlPullParser parser, Bundle linearAdBundle) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("ClickThrough")) {
                        // putFirstUri() keeps the first non-empty value, so of two ClickThrough
                        // elements only the first counts.
                        putFirstUri(linearAdBundle, "VideoClickThroughUri", readOptionalUri(parser));
                    }
                    else if (name.equals("ClickTracking")) {
                        putFirstUri(linearAdBundle, "VideoClickTrackingUri", readOptionalUri(parser));
                    }
                    else {
                        skip(parser);
                    }
                }
            }
        }

        private void readMediaFiles(XmlPullParser parser, Bundle linearAdBundle) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("MediaFile")) {
                        // Read before readOptionalUri(), because attributes belong to the current
                        // start tag and are lost once the text is consumed.
                        MimeType mimeType = MimeType.strToMimeType(parser.getAttributeValue(null, "type"));
                        Uri mediaUri = readOptionalUri(parser);
                        // A MediaFile with blank text is dropped, even when its type is known.
                        if (mediaUri != null) {
                            Bundle mediaBundle = new Bundle();
                            mediaBundle.putParcelable("Uri", mediaUri);
                            // An unrecognised type leaves the MimeType key out rather than storing
                            // null.
                            if (mimeType != null) {
                                mediaBundle.putSerializable("MimeType", mimeType);
                            }
                            addToList(linearAdBundle, "MediaBundleArrayList", mediaBundle);
                        }
                    }
                    else {
                        skip(parser);
                    }
                }
            }
        }

        private void readCompanionAds(XmlPullParser parser, Bundle adBundle) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("Companion")) {
                        Bundle companionAdBundle = readCompanion(parser);
                        if (companionAdBundle != null) {
                            addToList(adBundle, "CompanionAdBundleArrayList", companionAdBundle);
                        }
                    }
                    else {
                        skip(parser);
                    }
                }
            }
        }

        /** Returns null when the companion has no IFrameResource. */
        private Bundle readCompanion(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Read while the parser still sits on the Companion start tag, before the loop moves
            // past it.
            int width = readIntAttribute(parser, "width");
            int height = readIntAttribute(parser, "height");

            CompanionAdBundle.CompanionAdType type = null;
            Uri uri = null;

            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // The first IFrameResource is kept
                    if (name.equals("IFrameResource") && type == null) {
                        Uri resourceUri = readOptionalUri(parser);
                        // A blank IFrameResource leaves type null, so a later IFrameResource can
                        // still be taken.
                        if (resourceUri != null) {
                            type = CompanionAdBundle.CompanionAdType.IFRAME;
                            uri = resourceUri;
                        }
                    }
                    else {
                        skip(parser);
                    }
                }
            }

            Bundle companionAdBundle = null;
            // A companion with only static or HTML resources returns null and is not listed.
            if (type != null) {
                companionAdBundle = new Bundle();
                companionAdBundle.putSerializable("CompanionAdType", type);
                companionAdBundle.putInt("DensityWidth", width);
                companionAdBundle.putInt("DensityHeight", height);
                companionAdBundle.putParcelable("Uri", uri);
            }
            return companionAdBundle;
        }

        /** Reads the element text as a Uri; null when the text is empty. */
        private static Uri readOptionalUri(XmlPullParser parser) throws XmlPullParserException, IOException {
            String text = readText(parser);
            // Relies on readText() returning a string, never null; blank text means no Uri.
            return text.isEmpty() ? null : Uri.parse(text);
        }

        private int readIntAttribute(XmlPullParser parser, String attributeName) {
            String value = parser.getAttributeValue(null, attributeName);
            if (value != null) {
                try {
                    // Trimmed first, so width=" 300 " gives 300; "auto" is logged and falls
                    // through to 0.
                    return Integer.parseInt(value.trim());
                }
                catch (NumberFormatException e) {
                    Log.w(getTag(), "Invalid " + attributeName + ": " + value);
                }
            }
            // A missing or invalid attribute is reported as 0, never as an error.
            return 0;
        }

        private static void putFirstUri(Bundle bundle, String key, Uri uri) {
            // Ignores null, so a blank element does not block a later valid one.
            if (uri != null && bundle.getParcelable(key) == null) {
                bundle.putParcelable(key, uri);
            }
        }

        private static void addToList(Bundle bundle, String key, Bundle item) {
            // The list is created under key on first use, and each later item is appended after
            // the earlier ones.
            ArrayList<Bundle> list = bundle.getParcelableArrayList(key);
            if (list == null) {
                list = new ArrayList<Bundle>();
                bundle.putParcelableArrayList(key, list);
            }
            list.add(item);
        }
    }
}
