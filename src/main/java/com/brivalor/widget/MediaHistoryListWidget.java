/*
 * Shows the song history of the selected station as a list and reloads it when the player reports
 * new cue-point media. The requested item count starts at getDefaultRequestItemCount, 25 here.
 * onCreate restores it from saved state or the arguments, and onSaveInstanceState writes it back.
 * Together with the station's callsign, that count builds the data URI that CuePointHistoryParser
 * reads. A local broadcast receiver, registered in onActivityCreated and unregistered in
 * onDestroy, triggers each reload. Parsed results go through setItems of MediaListWidget, which
 * keeps already processed data on items that show up again.
 */
package com.brivalor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.parser.CuePointHistoryParser;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Widget integrating a Media List view
 * Song History
 */
public abstract class MediaHistoryListWidget extends MediaListWidget {
    // Members
    //----------------------------------------------------------------------------------------------
    private int mRequestItemCount = getDefaultRequestItemCount();
    /**
     * Kept so the same receiver instance can be unregistered later; it is null before
     * onActivityCreated and after onDestroy.
     */
    private BroadcastReceiver mStationPlayerBroadcastReceiver;

    // Lifecycle
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the "ItemCount" value
        Bundle state = (savedInstanceState != null ? savedInstanceState : getArguments());
        // Saved state wins over the arguments. If the chosen bundle has no "RequestedItemCount",
        // the current value (25 by default) is kept. With neither bundle present, the data URI is
        // not updated here.
        if (state != null) {
            mRequestItemCount = state.getInt("RequestedItemCount", mRequestItemCount);
            updateDataUri();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drop a receiver left from a previous call
        if (mStationPlayerBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationPlayerBroadcastReceiver);
        }

        // BroadcastReceiver
        mStationPlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	String action = intent.getAction();

                // The filter below admits only this action, so any other action reaching the
                // receiver is reported through Assert with the fragment tag.
                if (action.equals("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_RECEIVED")) {
                    Bundle extra = intent.getExtras();
                    if (extra != null) {
                        Bundle mediaBundle = extra.getBundle("com.brivalor.media.extra.mediabundle");
                        // A broadcast whose extras lack a media bundle leaves the list as it is.
                        if (mediaBundle != null) {
                            initListData();  // Refresh the data
                        }
                    }
                } else {
                    Assert.failUnhandledValue(getTag(), action);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationPlayerBroadcastReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("RequestedItemCount", mRequestItemCount);
    }

    @Override
    public void onDestroy() {
        // Unregistering needs the activity as its context. Clearing the field keeps a later
        // onActivityCreated or onDestroy from unregistering the same receiver again.
        if (mStationPlayerBroadcastReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationPlayerBroadcastReceiver);
            mStationPlayerBroadcastReceiver = null;
        }

        super.onDestroy();
    }

    // ListWidget
    //----------------------------------------------------------------------------------------------
    @Override
    protected Parser createListDataParser(Context context) {
        return new CuePointHistoryParser(getActivity());
    }
    
    @Override
    public void onListDataParseSuccess(Parser parser) {
        // The cast holds because createListDataParser here always returns a CuePointHistoryParser.
        ArrayList<Bundle> medias = ((CuePointHistoryParser)parser).getMediaList();

        setItems(medias);
    }

    // Widget
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_mediaHistory_label;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle app, Bundle stationBundle, Bundle args) {
        // A missing "HasSongHistory" key reads as false, so the widget is hidden unless the
        // station bundle sets that flag to true.
        return (stationBundle != null && stationBundle.getBoolean("HasSongHistory"));
    }

    // Public
    //----------------------------------------------------------------------------------------------
    public int getDefaultRequestItemCount() {
        return 25;
    }

    // Internal
    //----------------------------------------------------------------------------------------------
    private void updateDataUri() {
        Bundle stationBundle = getStation();
        // With no selected station, the URI set earlier, if any, stays in place.
        if (stationBundle != null) {
            String callsign = stationBundle.getString("Callsign");
            // The URI combines the station callsign with the requested count, for example 25 when
            // nothing was restored.
            Uri listDataUri = CuePointHistoryParser.createUri(callsign, mRequestItemCount);
            setListDataUri(listDataUri);
        }
    }
}
