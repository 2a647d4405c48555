/*
 * Gives the base track list widget this app's list and row layouts. It handles a row's share
 * action by turning the track Bundle into a share-widget Bundle with
 * ShareWidget.createSharePlayedSongBundle, then showing that widget in a dialog.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class TrackListWidget extends com.brivalor.widget.TrackListWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_tracklist;
    }

    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_tracklist_item;
    }

    @Override
    public void onListItemShareClick(AbsListView listView, View view, int position, Bundle track) {
        Bundle shareWidgetBundle = ShareWidget.createSharePlayedSongBundle(track);
        showWidgetInDialog(shareWidgetBundle);
    }
}
