/*
 * Pager widget for a station's news: its list and detail pages are NewsListWidget and
 * NewsItemWidget, and the feed address is read from the station bundle under NewsUri.
 */
package com.brivalor.stdapp;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.widget.BundleListWidget;
import com.brivalor.widget.BundleWidget;

public class NewsWidget extends BundleInfoPagerWidget
{
    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_news;
    }


    @Override
    protected Uri getWidgetListUri()
    {
        Bundle station = getStation();
        // Yields null when the station holds no NewsUri entry; this line requires getStation() to
        // return a bundle.
        return station.getParcelable("NewsUri");
    }


    @Override
    protected int getLabelId()
    {
        return R.string.widgetLib_news_label;
    }


    @Override
    protected Class<? extends BundleListWidget> getBundleListWidgetClass()
    {
        return NewsListWidget.class;
    }


    @Override
    protected Class<? extends BundleWidget> getBundleWidgetClass()
    {
        return NewsItemWidget.class;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs)
    {
        // Shown only for a non-null station that holds a NewsUri value; every other case falls
        // through to false.
        if (station != null) {
            if (station.getParcelable("NewsUri") != null)
                return true;
        }

        return false;
    }
}
