/*
 * Bundle-backed widget for an artist: it supplies the artist view holder and label, and setArtist
 * simply stores the given bundle through setBundle.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.viewholder.ArtistViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

public abstract class ArtistWidget extends BundleWidget {

    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {

        return new ArtistViewHolder(rootView, bitmapMemoryCache, npeEnabled);
    }


    @Override
    protected int getLabelId() {

        return R.string.widgetLib_artist_label;
    }


    public void setArtist(Bundle bundle) {

        setBundle(bundle);
    }
}
