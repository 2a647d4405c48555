/*
 * Track rows reuse the media view-holder's whole layout binding and pass false as its third
 * constructor argument.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;

public class TrackViewHolder extends MediaViewHolder {

    /**
     * Creates the view-holder.
     */
    public TrackViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache, false);
    }
}
