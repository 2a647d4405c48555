/*
 * Builds argument bundles that open this app's share widget, a light list of share rows, either
 * for the whole app or for one item. Each factory starts from a bundle whose Class entry names
 * ShareWidget, then adds a ShareType and, for item shares, the item under SharedItemBundle.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.data.widget.ShareWidgetArgs;

public class ShareWidget extends com.brivalor.widget.ShareWidget
{
    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_list_light;
    }


    @Override
    protected int getDefaultListItemLayoutId()
    {
        return R.layout.stdapp_share_item;
    }


    private static Bundle createBaseShareBundle()
    {
        Bundle bundle = new Bundle();
        // Stores the full class name under Class, the same key PrintScreen reads to identify a
        // widget.
        bundle.putString("Class", ShareWidget.class.getName());
        return bundle;
    }


    public static final Bundle createShareAppBundle()
    {
        // The application share carries only a ShareType and has no SharedItemBundle.
        Bundle bundle = createBaseShareBundle();
        bundle.putSerializable("ShareType", ShareWidgetArgs.ShareType.APPLICATION);
        return bundle;
    }


    public static final Bundle createSharePlayedSongBundle(Bundle song)
    {
        Bundle bundle = createBaseShareBundle();
        // The song bundle is nested as given under SharedItemBundle, the key that every item
        // factory uses.
        bundle.putBundle("SharedItemBundle", song);
        bundle.putSerializable("ShareType", ShareWidgetArgs.ShareType.MEDIA_SONG);
        return bundle;
    }


    public static final Bundle createShareAlbumBundle(Bundle album)
    {
        Bundle bundle = createBaseShareBundle();
        bundle.putBundle("SharedItemBundle", album);
        bundle.putSerializable("ShareType", ShareWidgetArgs.ShareType.ALBUM);
        return bundle;
    }


    public static final Bundle createShareNewsItem(Bundle news)
    {
        Bundle bundle = createBaseShareBundle();
        bundle.putBundle("SharedItemBundle", news);
        bundle.putSerializable("ShareType", ShareWidgetArgs.ShareType.NEWS);
        return bundle;
    }


    public static final Bundle createSharePodcastItem(Bundle podcast)
    {
        Bundle bundle = createBaseShareBundle();
        bundle.putBundle("SharedItemBundle", podcast);
        bundle.putSerializable("ShareType", ShareWidgetArgs.ShareType.PODCAST);
        return bundle;
    }
}
