/*
 * Drives two asynchronous helpers from one main-thread Handler. A ProvisioningParser's results are
 * read back from the station bundle, and a new StreamingPlayer is made for each connection
 * attempt. The station bundle is shared state: checkProvisioning filters its URIs into
 * mStreamUris, and forgetProvisioning clears it so the next startProvisioning asks the server
 * again. play() posts startPlayback, which either streams at once or provisions again while
 * CONNECTING; onProvisioningCompleted then moves IDLE to READY or ERROR, or resumes the pending
 * connection. Streaming-player events pass reference checks, so only the current player's states,
 * errors and cue points are forwarded.
 */
package com.brivalor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brivalor.data.StationBundle;
import com.brivalor.parser.Parser;
import com.brivalor.parser.ProvisioningParser;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.MediaContainer;
import com.brivalor.util.MimeType;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

/**
 * Plays a station: provisions it (callsign → stream URIs) with ProvisioningParser, then plays a
 * provisioned stream with a StreamingPlayer, whose states, errors and cue points it reports as
 * its own.
 *
 * States: IDLE while provisioning, then READY (always after the constructor has returned), or
 * ERROR (PROVISONING_FAILED, GEOBLOCKED, NO_MEDIA_FOUND). play() from READY, STOPPED, ERROR or
 * PAUSED starts asynchronously: CONNECTING, BUFFERING, PLAYING. A play() asked for while
 * provisioning waits for READY. When a stream fails to connect, the next provisioned stream is
 * tried; when all fail, the state is ERROR (CONNECTION_FAILED) and the next play() provisions
 * again. pause() acts only while connecting, buffering or playing.
 */
public class StationPlayer extends MediaPlayer {

    /**
     * Status codes read from "ProvisioningStatus"; a missing status counts as OK.
     */
    private static final int PROVISIONING_STATUS_OK = 200;
    private static final int PROVISIONING_STATUS_FORBIDDEN = 403;

    /**
     * Not copied: forgetProvisioning changes it, and startProvisioning reuses the provisioning it
     * finds there.
     */
    private final Bundle mStation;
    /**
     * Runs the provisioning and playback starts after the caller's current work; stop, release and
     * cancelPendingStart remove those posts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ProvisioningParser mProvisioningParser;
    /**
     * True only after checkProvisioning has passed; startPlayback uses it to choose between
     * streaming now and provisioning again.
     */
    private boolean mProvisioned;

    private StreamingPlayer mStreamingPlayer;
    /**
     * The HTTP and HTTPS subset of the station's URIs, rebuilt on each check; checkProvisioning
     * only passes when it is non-empty.
     */
    private ArrayList<Uri> mStreamUris;
    /** Stream tried first on the next play: the last one that connected. */
    private int mStreamUriIdx;
    /** Streams left to try for the current play. */
    private int mStreamAttemptsLeft;

    /**
     * Set while mStartPlaybackRunnable is queued, so repeated play() calls post it only once.
     */
    private boolean mStartPending;

    private final Runnable mStartProvisioningRunnable = new Runnable() {
        @Override
        public void run() {
            startProvisioning();
        }
    };

    private final Runnable mStartPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so a play() made from inside startPlayback can post again.
            mStartPending = false;
            startPlayback();
        }
    };

    private final Parser.ParserListener mProvisioningListener = new Parser.ParserListener() {
        @Override
        public void onParseSuccess(Parser parser) {
            // Results from a released or replaced parser are ignored, since cancelProvisioning
            // nulls the reference before releasing it.
            if (parser == mProvisioningParser)
                onProvisioningCompleted(true);
        }

        @Override
        public void onParseFailed(Parser parser, Parser.Result result) {
            if (parser == mProvisioningParser) {
                Log.w(TAG, "Provisioning failed: " + result);
                onProvisioningCompleted(false);
            }
        }

        @Override
        public void onParseCancelled(Parser parser) {
            // Cancelled by this player, which has moved on.
        }
    };

    private final OnMediaPlayerStateChangedListener mStreamingPlayerStateListener = new OnMediaPlayerStateChangedListener() {
        @Override
        public void onMediaPlayerStateChanged(MediaPlayer player, MediaPlayerState state) {
            if (player == mStreamingPlayer)
                onStreamingPlayerStateChanged(state);
        }
    };

    /**
     * Creates the player and starts provisioning the station in the background.
     *
     * @param context Context
     * @param station Station bundle, with a "Callsign"
     */
    public StationPlayer(Context context, Bundle station) {
        super(context);
        Assert.assertNotNull(station);

        mStation = station;

        // Posted: ProvisioningParser completes at once when the station is already provisioned,
        // and READY must reach the listeners attached after this constructor.
        mHandler.post(mStartProvisioningRunnable);
    }

    /**
     * @return The station this player plays
     */
    public Bundle getStation() {
        return mStation;
    }

    /**
     * Starts playing, asynchronously. While provisioning, playback starts at READY.
     */
    @Override
    public void play() {
        super.play();

        switch (getState()) {
            case READY:
            case STOPPED:
            case ERROR:
            case PAUSED:
                // Posted so that the state the caller is handling is reported before CONNECTING.
                if (!mStartPending) {
                    mStartPending = true;
                    // For example, two play() calls from STOPPED post one start. play() from IDLE
                    // posts none, and reaching READY calls play() again.
                    mHandler.post(mStartPlaybackRunnable);
                }
                break;

            // Provisioning: READY will start it. Already playing or released: nothing to do.
            case IDLE:
            case CONNECTING:
            case BUFFERING:
            case PLAYING:
            case RELEASED:
                break;

            default:
                Assert.failUnhandledValue(TAG, getState());
        }
    }

    /**
     * Pauses the playback. Ignored unless connecting, buffering or playing.
     */
    public void pause() {
        // A queued start is dropped even when the state cannot pause, so pause() right after
        // play() from READY leaves the player in READY.
        cancelPendingStart();

        switch (getState()) {
            case CONNECTING:
            case BUFFERING:
            case PLAYING:
                // The streaming player is detached before PAUSED is set, so its own stop events
                // are not forwarded. Provisioning is cancelled too, because a pause can come while
                // CONNECTING is provisioning again.
                releaseStreamingPlayer();
                cancelProvisioning();
                setState(MediaPlayerState.PAUSED);
                break;

            default:
                break;
        }
    }

    /**
     * Stops the playback. While provisioning, the provisioning is dropped and READY never comes.
     */
    @Override
    public void stop() {
        super.stop();
        cancelPendingStart();
        // Removes the initial provisioning post. If stop runs before that post does, the next
        // play() provisions from STOPPED.
        mHandler.removeCallbacks(mStartProvisioningRunnable);

        // Skipped after release, so a released player never leaves RELEASED.
        if (getState() != MediaPlayerState.RELEASED) {
            releaseStreamingPlayer();
            cancelProvisioning();
            setState(MediaPlayerState.STOPPED);
        }
    }

    @Override
    public void setVolume(float volume) {
        super.setVolume(volume);

        // Each new streaming player gets getVolume() when it is created, so only the current one
        // needs updating here.
        if (mStreamingPlayer != null)
            mStreamingPlayer.setVolume(volume);
    }

    @Override
    public void release() {
        // Everything this player started is torn down before the superclass release, so no posted
        // runnable or helper result is acted on afterwards.
        mHandler.removeCallbacks(mStartProvisioningRunnable);
        cancelPendingStart();
        releaseStreamingPlayer();
        cancelProvisioning();

        super.release();
    }

    // ----------------------------------------
    // Cue points (from the streaming player)
    // ----------------------------------------
    @Override
    public void onCuePointAdReceived(MediaPlayer player, Bundle adBundle) {
        // Only the current streaming player's cue points are forwarded, which drops any event from
        // a player that was already replaced.
        if (player == mStreamingPlayer)
            super.onCuePointAdReceived(player, adBundle);
    }

    @Override
    public void onCuePointAdUpdated(MediaPlayer player, Bundle adBundle) {
        if (player == mStreamingPlayer)
            super.onCuePointAdUpdated(player, adBundle);
    }

    @Override
    public void onCuePointMediaReceived(MediaPlayer player, Bundle media) {
        if (player == mStreamingPlayer)
            super.onCuePointMediaReceived(player, media);
    }

    @Override
    public void onCuePointMediaUpdated(MediaPlayer player, Bundle media) {
        if (player == mStreamingPlayer)
            super.onCuePointMediaUpdated(player, media);
    }

    // ----------------------------------------
    // Provisioning
    // ----------------------------------------
    private void startProvisioning() {
        // Any earlier parser is released first, so the listener's reference check drops its result
        // and only one provisioning counts.
        cancelProvisioning();
        mProvisioned = false;

        // A station keeps its provisioning between players. Only a complete, successful one is
        // reused; anything else (cleared URIs, an error status) is asked for again.
        if (mStation.getInt("ProvisioningStatus", PROVISIONING_STATUS_OK) != PROVISIONING_STATUS_OK
                || mStation.getParcelableArrayList("StreamUriArrayList") == null) {
            // For example, a station left with status 403 by an earlier player is cleared and
            // asked for again, instead of failing at once as GEOBLOCKED.
            forgetProvisioning();
        }

        ProvisioningParser parser = new ProvisioningParser(getContext());
        parser.setStation(mStation);
        parser.setParserListener(mProvisioningListener);
        // Assigned before parseAsync, since a reused provisioning can complete during that call
        // and the listener compares against this reference.
        mProvisioningParser = parser;
        parser.parseAsync();
    }

    private void onProvisioningCompleted(boolean succeeded) {
        // The parser is kept until the next provisioning or release: it may still be reporting.
        MediaPlayerError error = succeeded ? checkProvisioning() : MediaPlayerError.PROVISONING_FAILED;
        mProvisioned = (error == null);

        // A failed check clears the station's provisioning, so a retry never reuses a forbidden or
        // empty result.
        if (error != null)
            forgetProvisioning();

        switch (getState()) {
            case IDLE:
                if (error == null) {
                    // setState may notify listeners that change the state, so the state is read
                    // again before play() is called.
                    setState(MediaPlayerState.READY);
                    // A play asked for while provisioning
                    if (getState() == MediaPlayerState.READY && getRequestedAction() == RequestedAction.PLAY)
                        play();
                } else {
                    setErrorState(error);
                }
                break;

            // Provisioning again, for a play
            case CONNECTING:
                if (error == null) {
                    // true restarts the attempt count: with 3 URIs there are 3 tries, starting
                    // from mStreamUriIdx.
                    startStreamingPlayer(true);
                } else {
                    // From CONNECTING an error leaves the player in ERROR; another play()
                    // provisions again, since mProvisioned is false.
                    setErrorState(error);
                }
                break;

            // Stop, pause and release drop the provisioning, so no result comes in other states.
            default:
                break;
        }
    }

    /**
     * @return The error the provisioned station gives, or null if it can be played
     */
    private MediaPlayerError checkProvisioning() {
        int status = mStation.getInt("ProvisioningStatus", PROVISIONING_STATUS_OK);
        if (status == PROVISIONING_STATUS_FORBIDDEN) {
            return MediaPlayerError.GEOBLOCKED;
        } else if (status != PROVISIONING_STATUS_OK) {
            Log.w(TAG, "Provisioning status: " + status);
            return MediaPlayerError.NO_MEDIA_FOUND;
        }

        // Only HTTP streams can be played.
        mStreamUris = new ArrayList<>();
        ArrayList<Uri> streamUris = mStation.getParcelableArrayList("StreamUriArrayList");
        if (streamUris != null) {
            for (Uri uri : streamUris) {
                // Null entries are skipped, and the scheme check ignores case, so "HTTPS" is kept
                // while "rtmp" is dropped.
                String scheme = (uri == null) ? null : uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    mStreamUris.add(uri);
            }
        }

        if (mStreamUris.isEmpty())
            return MediaPlayerError.NO_MEDIA_FOUND;

        // An FLV stream needs a codec the proxy can serve.
        if (mStation.getSerializable("MediaContainer") == MediaContainer.FLV) {
            Object mimeType = mStation.getSerializable("MimeType");
            if (mimeType != MimeType.AUDIO_MPEG && mimeType != MimeType.AUDIO_AAC) {
                Log.w(TAG, "Unsupported stream format: " + mimeType);
                return MediaPlayerError.NO_MEDIA_FOUND;
            }
        }

        // Keeps the preferred index valid when the new list is shorter: index 3 with 2 URIs falls
        // back to 0. Otherwise the last stream that worked is tried first.
        if (mStreamUriIdx >= mStreamUris.size())
            mStreamUriIdx = 0;

        return null;
    }

    /**
     * Makes the next provisioning ask the server again.
     */
    private void forgetProvisioning() {
        StationBundle.clearProvisioning(mStation);
        mStation.remove("ProvisioningStatus");
        // Clearing mProvisioned makes startPlayback provision again instead of streaming from the
        // old mStreamUris.
        mProvisioned = false;
    }

    private void cancelProvisioning() {
        if (mProvisioningParser != null) {
            ProvisioningParser parser = mProvisioningParser;
            // Nulled before release, so anything the parser reports while releasing fails the
            // listener's reference check.
            mProvisioningParser = null;
            parser.release();
        }
    }

    // ----------------------------------------
    // Playback
    // ----------------------------------------
    private void cancelPendingStart() {
        if (mStartPending) {
            mStartPending = false;
            mHandler.removeCallbacks(mStartPlaybackRunnable);
        }
    }

    private void startPlayback() {
        // Returns without starting when play is no longer the requested action by the time the
        // post runs.
        if (getRequestedAction() != RequestedAction.PLAY)
            return;

        // Only the states that accept play() continue; any other state reached in the meantime,
        // such as RELEASED, ends here.
        switch (getState()) {
            case READY:
            case STOPPED:
            case ERROR:
            case PAUSED:
                break;

            default:
                return;
        }

        if (mProvisioned) {
            startStreamingPlayer(true);
        } else {
            // The provisioning failed or was dropped: ask again, connecting meanwhile.
            setState(MediaPlayerState.CONNECTING);
            // onProvisioningCompleted then sees CONNECTING and goes on to streaming or to ERROR.
            startProvisioning();
        }
    }

    /**
     * Plays the current stream URI with a new streaming player.
     *
     * @param firstAttempt True for the first stream of a play, false when failing over
     */
    private void startStreamingPlayer(boolean firstAttempt) {
        releaseStreamingPlayer();

        // With 3 URIs, the first attempt sets 3 and leaves 2. Each failover decrements, so after
        // the third failure 0 are left and onStreamingPlayerError gives up.
        if (firstAttempt)
            mStreamAttemptsLeft = mStreamUris.size();
        --mStreamAttemptsLeft;

        // mStreamUriIdx is in range: checkProvisioning resets it, and failover wraps it modulo the
        // list size.
        Uri streamUri = mStreamUris.get(mStreamUriIdx);
        Log.i(TAG, "Playing " + streamUri);

        Bundle mediaStreamBundle = new Bundle();
        mediaStreamBundle.putParcelable("Uri", streamUri);
        mediaStreamBundle.putSerializable("MediaContainer", mStation.getSerializable("MediaContainer"));
        mediaStreamBundle.putSerializable("MimeType", mStation.getSerializable("MimeType"));
        String userAgent = createUserAgent();
        if (userAgent != null)
            mediaStreamBundle.putString("UserAgent", userAgent);

        // The streaming player is READY once built; listeners are attached afterwards, so that
        // READY is not reported.
        StreamingPlayer streamingPlayer = new StreamingPlayer(getContext(), mediaStreamBundle);
        streamingPlayer.setOnMediaPlayerStateChangedListener(mStreamingPlayerStateListener);
        streamingPlayer.setCuePointListener(this);
        streamingPlayer.setVolume(getVolume());
        // Assigned before play(), so states reported during play() pass the reference check in
        // mStreamingPlayerStateListener.
        mStreamingPlayer = streamingPlayer;

        streamingPlayer.play();
    }

    /**
     * Detaches the streaming player, then releases it, so none of its events reach this player.
     */
    private void releaseStreamingPlayer() {
        if (mStreamingPlayer != null) {
            StreamingPlayer streamingPlayer = mStreamingPlayer;
            // Nulled first, so the reference checks already reject the old player while it is
            // being released.
            mStreamingPlayer = null;

            streamingPlayer.setOnMediaPlayerStateChangedListener(null);
            streamingPlayer.setCuePointListener(null);
            streamingPlayer.release();
        }
    }

    private void onStreamingPlayerStateChanged(MediaPlayerState state) {
        switch (state) {
            case CONNECTING:
            case BUFFERING:
            case PLAYING:
            case PAUSED:
            case STOPPED:
                // While failing over, this player stays where it is (BUFFERING may not go back
                // to CONNECTING).
                if (MediaPlayerState.isTransitionValid(getState(), state))
                    setState(state);
                break;

            case ERROR:
                // The listener only calls this for the current player, so mStreamingPlayer is the
                // one that failed.
                onStreamingPlayerError(mStreamingPlayer.getErrorCode());
                break;

            // The streaming player's own life cycle
            case IDLE:
            case READY:
            case RELEASED:
                break;

            default:
                Assert.failUnhandledValue(TAG, state);
        }
    }

    private void onStreamingPlayerError(MediaPlayerError error) {
        if (error == null)
            error = MediaPlayerError.UNKNOWN;

        // Only connection failures fail over. Any other error, or UNKNOWN for a null code, goes
        // straight to ERROR and the provisioning is kept.
        if (error == MediaPlayerError.CONNECTION_FAILED) {
            // Next stream, if any is left to try
            mStreamUriIdx = (mStreamUriIdx + 1) % mStreamUris.size();

            // The index advances even on the last failure, so the next play starts from the stream
            // after the one that failed last.
            if (mStreamAttemptsLeft > 0) {
                Log.w(TAG, "Connection failed, trying the next stream");
                startStreamingPlayer(false);
                return;
            }

            // No stream connects: the provisioning may be stale.
            forgetProvisioning();
        }

        // Released before ERROR is set, so the failed player's later events are not forwarded.
        releaseStreamingPlayer();
        setErrorState(error);
    }

    /**
     * @return "AppName/Version (Android Release)", or null without an application name
     */
    private String createUserAgent() {
        String name = ApplicationUtil.getName(getContext());
        if (StringUtil.isNullOrEmpty(name))
            return null;

        String version = ApplicationUtil.getVersion(getContext());
        // For example, the name "Foo Bar" with version "2.1" gives "Foo_Bar/2.1 (Android " plus
        // the OS release and ")". Without a version, the "/version" part is left out.
        return name.replace(' ', '_')
                + (StringUtil.isNullOrEmpty(version) ? "" : "/" + version)
                + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
