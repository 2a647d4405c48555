/*
 * Pager widget for a station's podcasts: its list and detail pages are PodcastListWidget and
 * PodcastItemWidget, and the feed address is read from the station bundle under PodcastUri.
 */
package com.brivalor.stdapp;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.widget.BundleListWidget;
import com.brivalor.widget.BundleWidget;

public class PodcastsWidget extends BundleInfoPagerWidget
{


    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_podcasts;
    }


    @Override
    protected Uri getWidgetListUri()
    {
        Bundle station = getStation();
        // Yields null when the station holds no PodcastUri entry; this line requires getStation()
        // to return a bundle.
        return station.getParcelable("PodcastUri");
    }


    @Override
    protected int getLabelId()
    {
        return R.string.widgetLib_podcasts_label;
    }


    @Override
    protected Class<? extends BundleListWidget> getBundleListWidgetClass()
    {
        return PodcastListWidget.class;
    }


    @Override
    protected Class<? extends BundleWidget> getBundleWidgetClass()
    {
        return PodcastItemWidget.class;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs)
    {
        // Shown only for a non-null station that holds a PodcastUri value; every other case falls
        // through to false.
        if (station != null) {
            if (station.getParcelable("PodcastUri") != null)
                return true;
        }
        return false;
    }
}
