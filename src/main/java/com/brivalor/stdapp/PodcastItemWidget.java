/*
 * Binds the library podcast item widget to this app's layouts and opens a podcast share dialog for
 * its item.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class PodcastItemWidget extends com.brivalor.widget.PodcastItemWidget
{
    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_podcasts_item;
    }


    @Override
    public int getImageViewerLayoutId()
    {
        return R.layout.widgetlib_imageviewer;
    }


    @Override
    protected void onShareClick()
    {
        // Shares the displayed podcast item, typed PODCAST, rather than the widget's own
        // arguments.
        final Bundle args = ShareWidget.createSharePodcastItem(getPodcastItem());
        showWidgetInDialog(args);
    }
}
