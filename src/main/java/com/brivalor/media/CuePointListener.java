package com.brivalor.media;

import android.os.Bundle;

/**
 * Receives the ad and media cue points of a player.
 */
public interface CuePointListener {
    /**
     * The ad bundle may be null, since MediaPlayer forwards a null ad that replaces a non-null
     * one.
     */
    void onCuePointAdReceived(MediaPlayer player, Bundle adBundle);

    void onCuePointAdUpdated(MediaPlayer player, Bundle adBundle);

    void onCuePointMediaReceived(MediaPlayer player, Bundle media);

    void onCuePointMediaUpdated(MediaPlayer player, Bundle media);
}
