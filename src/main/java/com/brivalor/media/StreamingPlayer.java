package com.brivalor.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.Map;

/**
 * Built on top of AndroidPlayer
 * Extract and decode meta-data
 */
public final class StreamingPlayer extends MediaPlayer implements AndroidPlayer.AndroidPlayerWrapperListener, MetaDataDecoder.MetaDataDecoderListener {
    /**
     * Callbacks are accepted only from the wrapper held in mAndroidPlayerWrapper; it is replaced
     * on every play() and cleared when playback stops.
     */
    private AndroidPlayer mAndroidPlayerWrapper;
    private final Bundle mMediaStreamBundle;
    private final MetaDataDecoder mMetaDataDecoder;
    private WifiManager.WifiLock mWifiLock;

    public StreamingPlayer(Context context, Bundle mediaStreamBundle) {
        super(context);

        mMediaStreamBundle = mediaStreamBundle;
        mMetaDataDecoder = new MetaDataDecoder(context, this);
        setState(MediaPlayerState.READY);
    }

    /**
     * Start the playback of the stream source
     */
    @Override
    public void play() {
        super.play();
        // A wrapper still live (after an error, say) is released with its Wi-Fi lock first.
        stopPlayback();
        // CONNECTING is set before the wrapper exists, so any state the new wrapper reports
        // (BUFFERING, PLAYING, error) comes after it instead of being overwritten by it.
        setState(MediaPlayerState.CONNECTING);
        createWifiLock();

        // Each play() builds a fresh wrapper that starts at the volume stored in the base class.
        mAndroidPlayerWrapper = new AndroidPlayer(getContext(), mMediaStreamBundle, this, getVolume());
    }

    /**
     * Pause the playback of this media stream
     */
    public void pause() {
        stopPlayback();
        setState(MediaPlayerState.PAUSED);
    }

    /**
     * Stop the playback of this media stream
     */
    @Override
    public void stop() {
        super.stop();
        stopPlayback();
        setState(MediaPlayerState.STOPPED);
    }

    /**
     * Changes the playback volume of the stream
     */
    @Override
    public void setVolume(float volume) {
        // The base class keeps the volume so that a wrapper created later by play() starts at it.
        // Only a live wrapper needs the direct update.
        super.setVolume(volume);

        if (mAndroidPlayerWrapper != null) {
            mAndroidPlayerWrapper.setVolume(volume);
        }
    }

    /**
     * Stops the playback of the stream and release resources held internally.
     */
    @Override
    public void release() {
        super.release();
        stopPlayback();
        // The decoder is released only after stopPlayback has cancelled it.
        mMetaDataDecoder.release();
    }

    /**
     * Stop the playback of the stream.
     */
    private void stopPlayback() {
        // Pending decodes are cancelled first so that no cue point is reported after playback
        // stops.
        mMetaDataDecoder.cancel();

        if (mAndroidPlayerWrapper != null) {
            mAndroidPlayerWrapper.release();
            // Clearing the field makes late callbacks from the released wrapper fail the identity
            // checks in the listener methods.
            mAndroidPlayerWrapper = null;
        }

        releaseWifiLock();
    }

    /**
     * Create a WifiLock based on the WIFI_MODE_FULL policy
     */
    private void createWifiLock() {
        try {
            WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, ApplicationUtil.getPackageName(getContext()));
            mWifiLock.acquire();
        } catch (UnsupportedOperationException e) {
            // Playback goes on without a lock. Only this exception is tolerated; anything else is
            // reported through Assert.fail.
            Log.w(TAG, "createWifiLock() exception: " + e);
        } catch (Exception e) {
            Assert.fail(e);
        }
    }

    /**
     * Release the WifiLock if there is any
     */
    private void releaseWifiLock() {
        if (mWifiLock != null) {
            // WifiLock is reference-counted by default, so it is released until isHeld is false to
            // drop every acquire.
            while (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        }
    }

    /**
     * When the meta-data is received, ask the MetaDataDecoder to decode it
     * (this will generate a cue-point if the meta-data is understood
     * by the MetaDataDecoder)
     */
    @Override
    public void onAndroidPlayerMetaDataReceived(AndroidPlayer player, Map<String, Object> metaData) {
        if (player == mAndroidPlayerWrapper) {
            // Decoding runs asynchronously, and results come back through the onMetaDataDecoder
            // callbacks below.
            mMetaDataDecoder.decodeAsync(metaData);
        }
    }

    /**
     * When the AndroidPlayer change its state, broadcast it if it's relevant
     */
    @Override
    public void onAndroidPlayerStateChanged(AndroidPlayer player, AndroidPlayer.AndroidPlayerState androidPlayerState, MediaPlayerError error) {
        if (player == mAndroidPlayerWrapper) {
            switch (androidPlayerState) {
                case STARTED:
                    setState(MediaPlayerState.PLAYING);
                    break;

                case ERROR:
                    // Decoding stops before the error is reported, so no cue point follows the
                    // error state.
                    mMetaDataDecoder.cancel();
                    setErrorState(error);
                    break;

                case PREPARING:
                    setState(MediaPlayerState.BUFFERING);
                    break;

                // These states leave the public player state unchanged.
                case END:
                case INITIALIZED:
                case PREPARED:
                case IDLE:
                    // Don't care...
                    break;

                default:
                    Assert.failUnhandledValue(TAG, androidPlayerState);
                    break;
            }
        }
    }

    /**
     * Forward the ad received by the MetaDataDecoder to the MediaPlayer listeners
     */
    @Override
    public void onMetaDataDecoderAdReceived(MetaDataDecoder metaDataDecoder, Bundle adBundle) {
        onCuePointAdReceived(this, adBundle);
    }

    /**
     * Forward the ad updated by the MetaDataDecoder to the MediaPlayer listeners
     */
    @Override
    public void onMetaDataDecoderAdUpdated(MetaDataDecoder metaDataDecoder, Bundle adBundle) {
        onCuePointAdUpdated(this, adBundle);
    }

    /**
     * Forward the media received by the MetaDataDecoder to the MediaPlayer listeners
     */
    @Override
    public void onMetaDataDecoderMediaReceived(MetaDataDecoder metaDataDecoder, Bundle mediaBundle) {
        onCuePointMediaReceived(this, mediaBundle);
    }

    /**
     * Forward the media updated by the MetaDataDecoder to the MediaPlayer listeners
     */
    @Override
    public void onMetaDataDecoderMediaUpdated(MetaDataDecoder metaDataDecoder, Bundle mediaBundle) {
        onCuePointMediaUpdated(this, mediaBundle);
    }
}
