/*
 * Shows a single media bundle through a MediaViewHolder, passing the bitmap cache and the
 * npeEnabled flag on to it.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.viewholder.MediaViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

/**
 * Widget representing a Media
 */
public abstract class MediaWidget extends BundleWidget {
    @Override
    protected ViewHolder createViewHolder(View root, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        return new MediaViewHolder(root, bitmapMemoryCache, npeEnabled);
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_media_label;
    }

    // Public methods
    //----------------------------------------------------------------------------------------------
    public void setMedia(Bundle mediaBundle) {
        // Only delegates to setBundle, so whatever BundleWidget does with a bundle applies to
        // media as well.
        setBundle(mediaBundle);
    }
}
