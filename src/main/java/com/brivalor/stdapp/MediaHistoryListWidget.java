/*
 * Gives the media history list the stdapp layouts and opens a share dialog for a played song. List
 * selection is allowed only for stations flagged HasNpe.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class MediaHistoryListWidget extends com.brivalor.widget.MediaHistoryListWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_list_light;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_medialist_item;
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle bundle) {
        Bundle shareWidgetBundle = ShareWidget.createSharePlayedSongBundle(bundle);
        showWidgetInDialog(shareWidgetBundle);
    }


    @Override
    protected void updateListChoiceMode() {
        Bundle station = getStation();
        // A null station or a missing HasNpe flag turns selection off with CHOICE_MODE_NONE.
        if (station != null ? station.getBoolean("HasNpe") : false) {
            super.updateListChoiceMode();
        }
        else
            setListChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }
}
