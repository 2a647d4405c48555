/*
 * Sets up the media info pager for song history: its label, its layout and MediaHistoryListWidget
 * as the list page. It is shown only for stations flagged HasSongHistory.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.widget.BundleListWidget;

public class MediaHistoryWidget extends MediaInfoPagerWidget {

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_mediaHistory_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_mediahistory_pager;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs) {
        // A null station hides this widget.
        return station != null ? station.getBoolean("HasSongHistory") : false;
    }


    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return MediaHistoryListWidget.class;
    }
}
