/*
 * Specializes the media list widget for tracks: rows are built by a TrackAdapter, the label comes
 * from the track list string resource, and no extra list data is loaded.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.TrackAdapter;

import java.util.ArrayList;

/**
 * List of tracks.
 */
public abstract class TrackListWidget extends MediaListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context,
                                                          int layoutId, ArrayList<Bundle> bundleList) {
        return new TrackAdapter(context, layoutId, bundleList);
    }


    @Override
    protected int getLabelId() {
        return R.string.widgetLib_trackList_label;
    }


    /**
     * Left empty, so this widget adds no data of its own at initialization.
     */
    @Override
    protected void initListData() {
        // Nothing to do
    }
}
