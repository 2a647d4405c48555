/*
 * Shows one podcast item bundle through a PodcastViewHolder and adds a play button. Tapping the
 * button calls onPlayClick, which reads the item's media URI and MIME type and hands them to
 * IntentUtil.launchMedia.
 */
package com.brivalor.widget;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.IntentUtil;
import com.brivalor.util.MimeType;
import com.brivalor.widget.view.TdImageButton;
import com.brivalor.widget.viewholder.PodcastViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

/**
 * Widget representing a Podcast Item
 */
public abstract class PodcastItemWidget extends BundleWidget {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        TdImageButton buttonPlay = (TdImageButton)root.findViewById(R.id.widgetLib_podcastViewHolder_button_play);
        // The layout may leave out the play button; in that case onPlayClick is never triggered
        // from this view.
        if (buttonPlay != null) {
            buttonPlay.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayClick();
                }
            });
        }

        return root;
    }

    @Override
    protected ViewHolder createViewHolder(View root, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        return new PodcastViewHolder(root, bitmapMemoryCache);
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_podcasts_label;
    }

    // Methods
    //----------------------------------------------------------------------------------------------
    public Bundle getPodcastItem() {
        return getBundle();
    }

    protected void onPlayClick() {
        Bundle podcastItem = getPodcastItem();
        // Nothing happens without an item or without a "MediaUri" entry. A missing "MimeType"
        // reaches launchMedia as null.
        if (podcastItem != null) {
            Uri podcastUri = podcastItem.getParcelable("MediaUri");
            if (podcastUri != null) {
                MimeType mimeType = (MimeType)podcastItem.getSerializable("MimeType");
                IntentUtil.launchMedia(getActivity(), podcastUri, mimeType);
            }
        }
    }
}
