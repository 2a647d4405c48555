package com.brivalor.widget.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.brivalor.parser.Parser;
import com.brivalor.parser.VastParser;
import com.brivalor.util.TrackingUtil;

/**
 * Interstitial using Video.
 */
class InterstitialVideoPreroll extends Interstitial implements Parser.ParserListener {

    private long mLoadAdStartTimestamp;
    private Uri mStationVastUri;
    private VastParser mVastParser;


    public InterstitialVideoPreroll(Activity activity) {
        super(activity);
    }


    @Override
    public void destroy() {
        if (mVastParser != null) {
            mVastParser.release();
            mVastParser = null;
        }

        super.destroy();
    }


    @Override
    public void onStationChanged(Bundle station) {
        // station must be non-null.
        Uri vastUri = station.getParcelable("OnDemandAdsUri");
        if (vastUri == null) {
            // No VAST feed for this station
            mStationVastUri = null;
        }
        else {
            // We'll append additional infos later like current location
            String stationId = station.getString("Id");
            Uri.Builder uriBuilder = vastUri.buildUpon();
            uriBuilder.appendQueryParameter("type", "preroll");
            uriBuilder.appendQueryParameter("fmt", "vast");
            uriBuilder.appendQueryParameter("stn", stationId);
            // Example: the feed URI plus "?type=preroll&fmt=vast&stn=<Id>". Per-request values
            // (lsid, location) are added in loadAd, so each load gets current ones.
            mStationVastUri = uriBuilder.build();
        }
    }


    @Override
    public void onStationPlayerConnecting() {
        // Station is changing, load a new ad
        loadAd();
    }


    @Override
    public void onParseSuccess(Parser parser) {
        // Results from any parser other than the current one are ignored.
        if (parser == mVastParser) {
            long totalTime = SystemClock.elapsedRealtime() - mLoadAdStartTimestamp;
            Log.w("Ads interstitial", "VAST download and parse time: " + totalTime);

            Bundle adBundle = mVastParser.getAdBundle();
            Bundle videoAdMediaBundle = VideoPrerollActivity.getVideoAdMediaBundle(adBundle);
            // The video starts only if an MP4 media entry exists and the activity has window
            // focus. Otherwise the parsed ad is dropped.
            if (null != videoAdMediaBundle && mActivity.hasWindowFocus()) {
                launchVideoActivity(adBundle);
            }
        }
    }

    @Override
    public void onParseCancelled(Parser parser) {
        // Nothing to do
    }


    @Override
    public void onParseFailed(Parser parser, Parser.Result result) {
        // Nothing to do
    }


    private void launchVideoActivity(Bundle adBundle) {
        Intent intent = new Intent(mActivity, VideoPrerollActivity.class);
        intent.putExtra("AdBundle", adBundle);
        intent.putExtra("LayoutResId", getLayout());
        mActivity.startActivity(intent);
    }


    private void loadAd() {
        // Nothing loads when the station has no VAST feed or no station has been set yet.
        if (mStationVastUri != null) {
            // This timestamp is read in onParseSuccess to log download and parse time.
            mLoadAdStartTimestamp = SystemClock.elapsedRealtime();

            // Create the parser
            if (mVastParser == null) {
                // The parser is created once and reused for every load. Its listener is set only
                // at creation.
                mVastParser = new VastParser(mActivity);
                mVastParser.setParserListener(this);
            }

            // We'll append additional infos like current location
            Uri.Builder uriBuilder = mStationVastUri.buildUpon();
            uriBuilder.appendQueryParameter("lsid", TrackingUtil.getLsidUuid(mActivity));
            TrackingUtil.appendLocationParams(mActivity, uriBuilder);

            // Load
            mVastParser.setUri(uriBuilder.build());
            mVastParser.parseAsync();
        }
    }
}
