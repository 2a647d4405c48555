/*
 * Lists player errors, each tied to a string resource so it can be shown as localized text through
 * toString(Context).
 */
package com.brivalor.media;

import android.content.Context;

/**
 * Player errors.
 */
public enum MediaPlayerError {
    CONNECTION_FAILED(R.string.mediaLib_error_connectionFailed),
    CONNECTION_TIMOUT(R.string.mediaLib_error_connectionTimout),
    GEOBLOCKED(R.string.mediaLib_error_geoblocked),
    INVALID_MEDIA_URI(R.string.mediaLib_error_invalidUrl),
    NO_MEDIA_FOUND(R.string.mediaLib_error_noMediaFound),
    PROVISONING_FAILED(R.string.mediaLib_error_provisionningFailed),
    UNEXPECTED_END_OF_MEDIA(R.string.mediaLib_error_unexpectedEndOfFile),
    UNKNOWN(R.string.mediaLib_error_unknown);

    private final int mStringResId;

    MediaPlayerError(int stringResId) {
        mStringResId = stringResId;
    }

    /**
     * Not an override of toString(), which still returns the constant name.
     */
    public String toString(Context context) {
        return context.getResources().getString(mStringResId);
    }
}
