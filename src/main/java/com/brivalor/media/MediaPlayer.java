package com.brivalor.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

/**
 * The base MediaPlayer class that all players must inherit.
 */
public abstract class MediaPlayer implements CuePointListener {

    protected final String TAG = getClass().getSimpleName();

    private Context mContext;
    private Bundle mAdBundle;
    private Bundle mMedia;
    private MediaPlayerError mErrorCode;
    private float mVolume = 1;

    // User requested a player state change
    private RequestedAction mRequestedAction;

    // Player state
    private MediaPlayerState mState;

    private OnMediaPlayerStateChangedListener mOnMediaPlayerStateChangedListener;
    private CuePointListener mCuePointListener;

    /**
     * Starts IDLE with STOP requested, so nothing plays until play() is called.
     */
    public MediaPlayer(Context context) {
        mErrorCode = null;
        mContext = context;
        mState = MediaPlayerState.IDLE;
        mRequestedAction = RequestedAction.STOP;
    }

    /**
     * Release the resources used by the player. This method should be called when the player is no longer required.
     */
    public void release() {
        mRequestedAction = RequestedAction.RELEASE;

        // Every state but RELEASED may move to STOPPED, and RELEASED is reachable only from
        // STOPPED, hence two steps; setState ignores STOPPED when already there.
        if (getState() != MediaPlayerState.RELEASED) {
            setState(MediaPlayerState.STOPPED);
            setState(MediaPlayerState.RELEASED);
        }

        // Listeners are cleared after the RELEASED notification so it is still delivered.
        mCuePointListener = null;
        mOnMediaPlayerStateChangedListener = null;
    }

    public MediaPlayerError getErrorCode() {
        return mErrorCode;
    }

    /**
     * Gets the current state.
     *
     * @return The player state
     */
    public MediaPlayerState getState() {
        return mState;
    }

    public Bundle getMedia() {
        return mMedia;
    }

    /**
     * Get the Ad Cue Point
     *
     * @return Ad cue point
     */
    public Bundle getAdCuePoint() {
        return mAdBundle;
    }

    /**
     * Start or resume the playback.
     */
    public void play() {
        // Only records the request; subclasses act on it through getRequestedAction.
        mRequestedAction = RequestedAction.PLAY;
    }

    /**
     * Stop the playback.
     */
    public void stop() {
        mRequestedAction = RequestedAction.STOP;
    }

    /**
     * Gets the current volume.
     *
     * @return The volume (from 0.0f to 1.0f)
     */
    public float getVolume() {
        return mVolume;
    }

    /**
     * Set the volume.
     *
     * @param volume Volume value (from 0.0f to 1.0f)
     */
    public void setVolume(float volume) {
        mVolume = volume;
    }

    /**
     * @return The player requested action (play / stop / release)
     */
    protected RequestedAction getRequestedAction() {
        return mRequestedAction;
    }

    /**
     * Set the cue point listener.
     *
     * @param listener New listener
     */
    public final void setCuePointListener(CuePointListener listener) {
        mCuePointListener = listener;
    }

    @Override
    public void onCuePointAdReceived(MediaPlayer player, Bundle adBundle) {

        if (isCuePointValidInState(mState)) {

            // If the Ad has changed since the latest content cue point
            if (mAdBundle != null || adBundle != null) {

                mAdBundle = adBundle;
                // Ad and media are kept mutually exclusive: receiving one clears the other.
                mMedia = null;

                if (mCuePointListener != null)
                    mCuePointListener.onCuePointAdReceived(this, adBundle);
            }
        }
    }

    @Override
    public void onCuePointAdUpdated(MediaPlayer player, Bundle adBundle) {

        if (isCuePointValidInState(mState)) {

            // If the Ad has changed since the latest content cue point
            if (mAdBundle != null || adBundle != null) {

                mAdBundle = adBundle;
                mMedia = null;

                if (mCuePointListener != null)
                    mCuePointListener.onCuePointAdUpdated(this, adBundle);
            }
        }
    }

    @Override
    public void onCuePointMediaReceived(MediaPlayer player, Bundle media) {

        if (isCuePointValidInState(mState)) {

            mAdBundle = null;
            mMedia = media;

            if (mCuePointListener != null)
                mCuePointListener.onCuePointMediaReceived(this, media);
        }
    }

    @Override
    public void onCuePointMediaUpdated(MediaPlayer player, Bundle media) {

        if (isCuePointValidInState(mState)) {

            mAdBundle = null;
            mMedia = media;

            if (mCuePointListener != null)
                mCuePointListener.onCuePointMediaUpdated(this, media);
        }
    }

    /**
     * Add a listener to monitor the media player state.
     *
     * @param listener Media player state changed listener
     */
    public final void setOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener listener) {
        mOnMediaPlayerStateChangedListener = listener;
    }

    private void notifyStateChanged(MediaPlayerState state) {
        if (mOnMediaPlayerStateChangedListener != null)
            mOnMediaPlayerStateChangedListener.onMediaPlayerStateChanged(this, state);
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setErrorState(MediaPlayerError mediaPlayerError) {
        Log.e(TAG, "PlayerError: " + mediaPlayerError);
        mErrorCode = mediaPlayerError;
        setState(MediaPlayerState.ERROR);
    }

    protected void setState(MediaPlayerState state) {
        // Setting the current state again does nothing and notifies no one.
        if (mState != state) {

            if (MediaPlayerState.isTransitionValid(mState, state)) {
                Log.i(TAG, "MediaPlayer state changed: " + state);

                // Cue point data survives only while PLAYING; for example, CONNECTING to BUFFERING
                // clears it.
                if (state != MediaPlayerState.PLAYING) {
                    mAdBundle = null;
                    mMedia = null;
                }

                if (state == MediaPlayerState.ERROR) {

                    // A code set by setErrorState is kept; otherwise UNKNOWN is recorded. Any
                    // other state clears the code.
                    if (mErrorCode == null)
                        mErrorCode = MediaPlayerError.UNKNOWN;
                } else {
                    mErrorCode = null;
                }

                // Stored before notifying so listeners calling getState see the new value.
                mState = state;
                notifyStateChanged(state);


            } else {
                // A rejected transition leaves the state and error code unchanged.
                Assert.fail(TAG + ": Invalid state transition:" + "'" + mState + "' to: " + "'" + state + "'");
            }
        }
    }

    /**
     * Cue points are only accepted while connecting, buffering or playing.
     */
    protected final static boolean isCuePointValidInState(MediaPlayerState state) {

        switch (state) {

            case CONNECTING:
            case BUFFERING:
            case PLAYING:
                return true;

            default:
                return false;
        }
    }

    public enum RequestedAction {
        PLAY,
        STOP,
        RELEASE
    }

    /**
     * Interface that the listener must implement.
     */
    public interface OnMediaPlayerStateChangedListener {
        void onMediaPlayerStateChanged(MediaPlayer player, MediaPlayerState state);
    }
}
