/*
 * Shows the favorites media list with this app's layouts and alert dialog layout, and shares an
 * item as a played-song share dialog. The widget appears only for stations whose bundle has
 * "HasSongHistory" set to true. List selection is allowed only when the station has "HasNpe" set
 * to true.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class FavoriteMediaListWidget extends com.brivalor.widget.FavoriteMediaListWidget
{
    /** Constructor */
    public FavoriteMediaListWidget()
    {
    }
    
    
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_favorites_medialist;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_medialist_item;
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View itemView, int itemIdx, Bundle item) {

        Bundle shareWidgetBundle = ShareWidget.createSharePlayedSongBundle(item);
        showWidgetInDialog(shareWidgetBundle);
    }


    @Override
    public int getDialogDefaultLayoutId() {
        return R.layout.stdapp_dialog_alert;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appInfo, Bundle stationInfo, Bundle widgetArgs) {
        // A null station or a missing key gives false, because Bundle.getBoolean defaults to
        // false.
        return stationInfo != null && stationInfo.getBoolean("HasSongHistory");
    }


    @Override
    protected void updateListChoiceMode() {

        final Bundle stationInfo = getStation();
        // getStation() is read on each call, so the choice mode follows the current station.
        // Without "HasNpe", the superclass logic is bypassed and CHOICE_MODE_NONE turns off item
        // selection.
        if (stationInfo != null && stationInfo.getBoolean("HasNpe")) {
            super.updateListChoiceMode();
        }
        else {
            setListChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
    }

}
