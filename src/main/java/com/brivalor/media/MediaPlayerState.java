/*
 * Names the player states, each tied to a display string resource, and holds the table of allowed
 * moves between them. isTransitionValid answers for one pair; no state lists itself as a target,
 * so a same-state pair returns false.
 */
package com.brivalor.media;

import android.content.Context;

import com.brivalor.util.Assert;

/**
 * Player states.
 */
public enum MediaPlayerState {
    BUFFERING(R.string.mediaLib_playerState_buffering),
    CONNECTING(R.string.mediaLib_playerState_connecting),
    ERROR(R.string.mediaLib_playerState_error),
    IDLE(R.string.mediaLib_playerState_idle),
    PAUSED(R.string.mediaLib_playerState_paused),
    RELEASED(R.string.mediaLib_playerState_released),
    PLAYING(R.string.mediaLib_playerState_playing),
    READY(R.string.mediaLib_playerState_ready),
    STOPPED(R.string.mediaLib_playerState_stopped);

    private final int mStringResId;

    MediaPlayerState(int stringResId) {
        mStringResId = stringResId;
    }

    public String toString(Context context) {
        return context.getResources().getString(mStringResId);
    }

    /**
     * Validates state transitions.
     *
     * @param fromState Current state
     * @param toState   Next state
     * @return True if the transition is valid
     */
    public static boolean isTransitionValid(MediaPlayerState fromState, MediaPlayerState toState) {

        boolean transitionValid;

        switch (fromState) {

            // IDLE cannot go straight to CONNECTING: IDLE to CONNECTING is false, while IDLE to
            // READY and then READY to CONNECTING are both true.
            case IDLE:
                transitionValid =
                        toState == ERROR ||
                                toState == READY ||
                                toState == STOPPED;
                break;

            case BUFFERING:
                transitionValid =
                        toState == ERROR ||
                                toState == PAUSED ||
                                toState == PLAYING ||
                                toState == STOPPED;
                break;

            // PLAYING is reachable only from BUFFERING, never directly from CONNECTING.
            case CONNECTING:
                transitionValid =
                        toState == BUFFERING ||
                                toState == ERROR ||
                                toState == PAUSED ||
                                toState == STOPPED;
                break;

            // An errored player can reconnect or stop, but releasing takes two steps: ERROR to
            // STOPPED, then STOPPED to RELEASED.
            case ERROR:
                transitionValid =
                        toState == CONNECTING ||
                                toState == STOPPED;
                break;

            case PAUSED:
                transitionValid =
                        toState == CONNECTING ||
                                toState == ERROR ||
                                toState == STOPPED;
                break;

            // A playing player cannot return to BUFFERING or CONNECTING; it must pause or stop
            // first.
            case PLAYING:
                transitionValid =
                        toState == ERROR ||
                                toState == PAUSED ||
                                toState == STOPPED;
                break;

            case READY:
                transitionValid =
                        toState == CONNECTING ||
                                toState == ERROR ||
                                toState == STOPPED;
                break;

            // STOPPED is the only state from which RELEASED is allowed.
            case STOPPED:
                transitionValid =
                        toState == CONNECTING ||
                                toState == ERROR ||
                                toState == RELEASED;
                break;

            // RELEASED is terminal: every move out of it is rejected.
            case RELEASED:
                transitionValid = false;
                break;

            default:
                // Every current constant has a case, so this runs only for a constant added
                // without one.
                transitionValid = false;
                Assert.failUnhandledValue("MediaPlayerState", fromState);
        }

        return transitionValid;
    }
}
