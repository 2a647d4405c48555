/*
 * Stand-in for the Facebook SDK 3.x enum SessionState: the states of a Session. The stand-in session
 * goes straight from a CREATED state to OPENED, so the SDK's OPENING state is left out.
 */
package com.facebook;

public enum SessionState {
    /** Not opened, and no token is available. */
    CREATED,
    /** Not opened, but a token from an earlier session is available. */
    CREATED_TOKEN_LOADED,
    /** Opened. */
    OPENED,
    /** Opened, and its token was updated. */
    OPENED_TOKEN_UPDATED,
    /** Closed because opening failed. */
    CLOSED_LOGIN_FAILED,
    /** Closed. */
    CLOSED;


    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }


    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
