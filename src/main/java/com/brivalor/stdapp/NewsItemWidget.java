/*
 * Binds the library news item widget to this app's layouts and opens a news share dialog for its
 * item.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class NewsItemWidget extends com.brivalor.widget.NewsItemWidget
{
    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_news_item;
    }


    @Override
    public int getImageViewerLayoutId()
    {
        return R.layout.widgetlib_imageviewer;
    }


    @Override
    protected void onShareClick()
    {
        // Shares the displayed news item, typed NEWS, rather than the widget's own arguments.
        final Bundle args = ShareWidget.createShareNewsItem(getNewsItem());
        showWidgetInDialog(args);
    }
}
