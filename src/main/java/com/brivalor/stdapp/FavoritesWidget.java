/*
 * Media info pager for favorites that pairs FavoriteMediaListWidget as its list with
 * FavoriteMediaWidget as its detail, under the favorites label and layout.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.widget.BundleListWidget;

public class FavoritesWidget extends MediaInfoPagerWidget
{
    /** Constructor */
    public FavoritesWidget()
    {
    }


    @Override
    protected int getLabelId() {
        return R.string.widgetLib_favorites_media_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_favorites_media;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appInfo, Bundle stationInfo, Bundle widgetArgs) {
        // Applies the same test as FavoriteMediaListWidget, so a null station or a station without
        // "HasSongHistory" set to true hides the whole pager.
        return stationInfo != null && stationInfo.getBoolean("HasSongHistory");
    }


    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return FavoriteMediaListWidget.class;
    }


    @Override
    protected Class<? extends MediaWidget> getMediaWidgetClass() {
        return FavoriteMediaWidget.class;
    }
}
