/*
 * Decoding is funneled onto the main thread. decodeAsync posts each map; decode picks track or ad
 * by the cue point name, builds and normalizes a bundle, and hands it to onTrackCuePoint or
 * onAdCuePoint. Those drop repeats by comparing a prefixed Id with the last one, release any
 * running parser, report the first bundle, then start a MediaEnhancer or VastParser. Its success
 * comes back through the shared mParserListener to onParserSucceeded. mGeneration and mReleased
 * are checked again after each listener call, because a listener may cancel or release the decoder
 * from inside its callback.
 */
package com.brivalor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brivalor.data.ImageBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.data.vast.AdBundle;
import com.brivalor.parser.Parser;
import com.brivalor.parser.VastParser;
import com.brivalor.parser.npe.MediaEnhancer;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

import java.util.Map;

/**
 * Turns the meta-data maps decoded from the stream (cue points) into media and ad bundles.
 *
 * Cue point map (stwcue): "name" / "type" (String), "time" (Number), and "parameters", a map of
 * the cue point fields (strings).
 * Track fields: cue_title, track_artist_name, track_album_name, track_cover_url,
 * track_nowplaying_url, cue_time_duration (seconds). Ad fields: ad_vast (inline VAST XML),
 * ad_vast_url (VAST URI). A cue point named "ad" is an ad, one named "track" a track; anything
 * else is ignored.
 *
 * Protocol, always on the main thread:
 * - track: onMetaDataDecoderMediaReceived with the normalized media, then, once MediaEnhancer
 *   has enhanced a copy of it, onMetaDataDecoderMediaUpdated with that copy (NpeDone set).
 * - ad: onMetaDataDecoderAdReceived with the normalized ad (VastInStreamXml / VastUri), then,
 *   once VastParser has parsed the VAST, onMetaDataDecoderAdUpdated with the ad and its parsed
 *   content (CompanionAdBundleArrayList, ...).
 * A cue point identical to the previous one is dropped. A new cue point drops the enhancement
 * or parse still running for the previous one. Nothing is reported after cancel() or release().
 */
public class MetaDataDecoder {
    private static final String TAG = MetaDataDecoder.class.getSimpleName();

    private final Context mContext;
    /**
     * Bound to the main looper, so every decode, and every listener call made from decode, runs on
     * the main thread whatever thread calls decodeAsync.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not final: release sets it to null, and every report checks it first.
     */
    private MetaDataDecoderListener mListener;

    /**
     * The enhancer in flight, if any. onParserSucceeded compares the reporting parser with this
     * reference and mVastParser, so a replaced or released parser is ignored.
     */
    private CuePointMediaEnhancer mMediaEnhancer;
    private VastParser mVastParser;
    /**
     * The ad bundle given to the current VAST parse. When the parse succeeds, the update is built
     * from a copy of it plus the parsed result.
     */
    private Bundle mVastAdBundle;

    /** Id of the last cue point reported, to drop repeats. */
    private String mLastCuePointId;
    /** Bumped by cancel(), so work begun before it stops. */
    private int mGeneration;
    private boolean mReleased;

    private final Parser.ParserListener mParserListener = new Parser.ParserListener() {
        @Override
        public void onParseSuccess(Parser parser) {
            // Both the enhancer and the VAST parser report here; onParserSucceeded tells them
            // apart by reference.
            onParserSucceeded(parser);
        }

        @Override
        public void onParseFailed(Parser parser, Parser.Result result) {
            // Failures only log: the first bundle was already reported, and the listener keeps it
            // with no update.
            Log.w(TAG, "Cue point parse failed: " + result);
        }

        @Override
        public void onParseCancelled(Parser parser) {
            // Nothing to report
        }
    };

    public MetaDataDecoder(Context context, MetaDataDecoderListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Decodes a cue point; the listener is called later on the main thread.
     *
     * @param metaData Meta-data decoded from the stream
     */
    public void decodeAsync(final Map<String, Object> metaData) {
        // A null map is dropped here, before posting, so decode can read it without a guard.
        if (mReleased || metaData == null)
            return;

        // The map is kept by reference until the post runs, so a caller that reuses it after
        // decodeAsync changes what gets decoded.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(metaData);
            }
        });
    }

    /**
     * Drops the pending decodes and the running enhancement or VAST parse. No callback follows.
     * Later decodes work as usual.
     */
    public void cancel() {
        // Incremented first, so an onTrackCuePoint or onAdCuePoint that is inside a listener call
        // sees the change and does not start its enhancement or parse.
        ++mGeneration;
        // A null token removes every pending post on this handler, and this handler only ever
        // receives decode runnables.
        mMainHandler.removeCallbacksAndMessages(null);
        releaseParsers();
        // Forgetting the last Id lets the same cue point be reported again after a cancel.
        mLastCuePointId = null;
    }

    /**
     * Cancels and frees the decoder, which must not be used afterwards.
     */
    public void release() {
        cancel();
        mReleased = true;
        mListener = null;
    }

    // ----------------------------------------
    // Decoding
    // ----------------------------------------
    @SuppressWarnings("unchecked")
    private void decode(Map<String, Object> metaData) {
        // Checked again when the post runs, since release may happen between the post and its run.
        if (mReleased)
            return;

        Map<String, Object> parameters = (Map<String, Object>) metaData.get("parameters");
        String name = getString(metaData, "name");

        // The match is exact and case-sensitive after trimming, so " track" matches but "TRACK" is
        // ignored.
        if ("ad".equals(name)) {
            onAdCuePoint(createAdBundle(parameters));
        } else if ("track".equals(name)) {
            onTrackCuePoint(createMediaBundle(parameters));
        } else {
            Log.d(TAG, "Cue point ignored: " + metaData);
        }
    }

    private Bundle createMediaBundle(Map<String, Object> parameters) {
        // Only present values are put, so MediaBundle.normalize sees absent keys rather than empty
        // strings. The title is the exception: it is checked only for null, so an empty trimmed
        // title is stored.
        Bundle media = new Bundle();

        String title = getString(parameters, "cue_title");
        if (title != null)
            media.putString("Title", title);

        // The artist is passed in unchecked, so null or empty names are left to
        // MediaBundle.putMainArtistName.
        MediaBundle.putMainArtistName(media, getString(parameters, "track_artist_name"));

        String albumTitle = getString(parameters, "track_album_name");
        if (!StringUtil.isNullOrEmpty(albumTitle))
            MediaBundle.putAlbumTitle(media, albumTitle);

        String coverUrl = getString(parameters, "track_cover_url");
        if (!StringUtil.isNullOrEmpty(coverUrl)) {
            // The cover becomes an image bundle with a single variant that holds only the parsed
            // Uri.
            Bundle imageBundle = new Bundle();
            Bundle imageVariantBundle = new Bundle();
            imageVariantBundle.putParcelable("Uri", Uri.parse(coverUrl));
            ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
            media.putBundle("ImageBundle", imageBundle);
        }

        String nowPlayingUrl = getString(parameters, "track_nowplaying_url");
        if (!StringUtil.isNullOrEmpty(nowPlayingUrl))
            media.putParcelable("NpeStaticUri", Uri.parse(nowPlayingUrl));

        // For example, "213.7" gives 213 seconds; 0, negatives and unparsable values leave
        // DurationSec unset.
        Integer durationSec = getInteger(parameters, "cue_time_duration");
        if (durationSec != null && durationSec > 0)
            media.putInt("DurationSec", durationSec);

        // The cue point marks the start of the track.
        media.putLong("StartTimestamp", System.currentTimeMillis());

        // Normalized before returning, because onTrackCuePoint reads the Id for its repeat check.
        MediaBundle.normalize(media);
        return media;
    }

    private Bundle createAdBundle(Map<String, Object> parameters) {
        Bundle ad = new Bundle();

        String vastXml = getString(parameters, "ad_vast");
        // Both sources may be stored; startVastParsing prefers the inline XML.
        if (!StringUtil.isNullOrEmpty(vastXml))
            ad.putString("VastInStreamXml", vastXml);

        String vastUrl = getString(parameters, "ad_vast_url");
        if (!StringUtil.isNullOrEmpty(vastUrl))
            ad.putParcelable("VastUri", Uri.parse(vastUrl));

        AdBundle.normalize(ad);
        return ad;
    }

    private void onTrackCuePoint(Bundle media) {
        // The prefixes keep a track and an ad with the same Id from counting as repeats of each
        // other. After track "Media:7", an ad with Id "7" gives "Ad:7" and is reported.
        if (isRepeat("Media:" + media.getString("Id")))
            return;

        // Stops the previous cue point's enhancement or parse before reporting, so a late update
        // for it cannot follow this newer bundle.
        releaseParsers();

        // Snapshot compared after the listener call, since a cancel inside the callback bumps
        // mGeneration. The enhancer then gets a copy, so the top-level keys of the bundle already
        // handed to the listener are not changed by enhancement.
        int generation = mGeneration;
        if (mListener != null)
            mListener.onMetaDataDecoderMediaReceived(this, media);

        // The listener may have cancelled or released the decoder.
        if (!mReleased && generation == mGeneration)
            startMediaEnhancement(new Bundle(media));
    }

    private void onAdCuePoint(Bundle ad) {
        // An ad without VAST has no Id: its repeats share "Ad:null".
        if (isRepeat("Ad:" + ad.getString("Id")))
            return;

        releaseParsers();

        int generation = mGeneration;
        if (mListener != null)
            mListener.onMetaDataDecoderAdReceived(this, ad);

        // Same check as for tracks. An ad with neither VAST source is reported once and starts
        // nothing.
        if (!mReleased && generation == mGeneration)
            startVastParsing(ad);
    }

    /**
     * @return True if the cue point is the one last reported; otherwise it becomes that one.
     */
    private boolean isRepeat(String cuePointId) {
        // Only the single last Id is kept, so A, B, A reports all three while A, A reports one.
        if (cuePointId.equals(mLastCuePointId)) {
            Log.d(TAG, "Repeated cue point dropped: " + cuePointId);
            return true;
        }

        // Recorded even when nothing is started later, so a repeat of an ad without VAST is still
        // dropped.
        mLastCuePointId = cuePointId;
        return false;
    }

    // ----------------------------------------
    // Enhancement and VAST
    // ----------------------------------------

    /**
     * Runs MediaEnhancer on the media: from its NPE static URI if it has one, else from the
     * artist and title.
     */
    private void startMediaEnhancement(Bundle media) {
        CuePointMediaEnhancer enhancer = new CuePointMediaEnhancer(mContext);
        enhancer.setParserListener(mParserListener);
        enhancer.setMedia(media);

        if (enhancer.getUri() == null)
            enhancer.setUri(enhancer.getDynamicUri());

        // With neither URI there is nothing to fetch: the enhancer is released unused,
        // mMediaEnhancer stays null, and the first media report is the only one.
        if (enhancer.getUri() == null) {
            enhancer.release();
            return;
        }

        // Assigned before parseAsync, so a success reported during that call already passes the
        // reference check.
        mMediaEnhancer = enhancer;
        enhancer.parseAsync();
    }

    /**
     * Runs VastParser on the ad's inline VAST, or else on its VAST URI.
     */
    private void startVastParsing(Bundle ad) {
        String vastXml = ad.getString("VastInStreamXml");
        Uri vastUri = ad.getParcelable("VastUri");

        // With no VAST source, mVastAdBundle stays null and no ad update ever comes.
        if (vastXml == null && vastUri == null)
            return;

        // Kept for onParserSucceeded, which builds the update from this bundle plus VastParser's
        // result.
        mVastAdBundle = ad;
        mVastParser = new VastParser(mContext);
        mVastParser.setParserListener(mParserListener);
        // Inline XML wins when both are set.
        if (vastXml != null)
            mVastParser.setContentString(vastXml);
        else
            mVastParser.setUri(vastUri);
        mVastParser.parseAsync();
    }

    private void onParserSucceeded(Parser parser) {
        // Drops successes that arrive after release.
        if (mReleased || mListener == null)
            return;

        // Released parsers have already been nulled out here, so their late results never match
        // and are dropped.
        if (parser != null && parser == mMediaEnhancer) {
            Bundle media = mMediaEnhancer.getMedia();
            // Only an enhanced media is an update.
            if (media != null && media.getBoolean("NpeDone")) {
                // Normalized again because enhancement may have changed fields that normalize
                // reads.
                MediaBundle.normalize(media);
                mListener.onMetaDataDecoderMediaUpdated(this, media);
            }

        } else if (parser != null && parser == mVastParser) {
            Bundle parsedAd = mVastParser.getAdBundle();
            if (parsedAd != null && mVastAdBundle != null) {
                // The copy leaves the already-reported bundle unchanged; putAll then lets parsed
                // keys overwrite original keys of the same name.
                Bundle ad = new Bundle(mVastAdBundle);
                ad.putAll(parsedAd);

                // VastParser derives the Id from the same VAST source, so the ad keeps its Id.
                AdBundle.normalize(ad);

                mListener.onMetaDataDecoderAdUpdated(this, ad);
            }
        }
    }

    private void releaseParsers() {
        if (mMediaEnhancer != null) {
            // Nulled before release, so a callback made during release no longer matches the
            // reference checks in onParserSucceeded.
            MediaEnhancer enhancer = mMediaEnhancer;
            mMediaEnhancer = null;
            enhancer.release();
        }

        if (mVastParser != null) {
            VastParser vastParser = mVastParser;
            mVastParser = null;
            vastParser.release();
        }

        // Cleared together with the parser, so a stale ad cannot be merged with a later parse
        // result.
        mVastAdBundle = null;
    }

    // ----------------------------------------
    // Map helpers
    // ----------------------------------------
    /**
     * Strings are trimmed. Null when absent or not a string.
     */
    private static String getString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // For example, " Hello " gives "Hello", and the number 5 gives null rather than "5".
        return (value instanceof String) ? ((String) value).trim() : null;
    }

    /**
     * Numbers are truncated; numeric strings are parsed. Null when absent or not a number.
     */
    private static Integer getInteger(Map<String, Object> map, String key) {
        Object value = map.get(key);

        // intValue truncates toward zero, so 12.9 gives 12 and -0.5 gives 0.
        if (value instanceof Number)
            return ((Number) value).intValue();

        if (value instanceof String) {
            try {
                // Parsed as a double first, so "180.0" or "1e2" still gives an int (180 or 100);
                // the cast clamps values outside the int range.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Not a number: " + key + "=" + value);
            }
        }

        return null;
    }

    /**
     * MediaEnhancer that can fall back to its artist-and-title URI when the media has no NPE
     * static URI.
     */
    private static class CuePointMediaEnhancer extends MediaEnhancer {

        CuePointMediaEnhancer(Context context) {
            super(context);
        }

        /**
         * Gives startMediaEnhancement access to createDynamicUri.
         */
        Uri getDynamicUri() {
            return createDynamicUri();
        }
    }

    /**
     * Receives the decoded cue points, on the main thread.
     */
    public interface MetaDataDecoderListener {
        void onMetaDataDecoderAdReceived(MetaDataDecoder metaDataDecoder, Bundle adBundle);

        void onMetaDataDecoderAdUpdated(MetaDataDecoder metaDataDecoder, Bundle adBundle);

        void onMetaDataDecoderMediaReceived(MetaDataDecoder metaDataDecoder, Bundle mediaBundle);

        void onMetaDataDecoderMediaUpdated(MetaDataDecoder metaDataDecoder, Bundle mediaBundle);
    }
}
