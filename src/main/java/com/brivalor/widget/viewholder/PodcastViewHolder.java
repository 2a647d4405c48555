/*
 * Shows a podcast episode. It mirrors the news holder: a thumbnail image under
 * "ThumbnailImageBundle", a main image under "ImageBundle", the same text and HTML updaters, and
 * in addition a duration text and a play button updater. getNestedImageViewHolder returns the main
 * image holder and never the thumbnail.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class PodcastViewHolder extends ViewHolder {

    public PodcastViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // Both nested image holders get false for the flag, since this holder's constructor takes
        // none.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_podcastViewHolder_imageView_thumbnail, false);
        imageViewHolder.setSelectButtonId(R.id.widgetLib_podcastViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ThumbnailImageBundle");

        imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_podcastViewHolder_imageView_image, false);
        // The thumbnail and main image use the same overlay button id as their select button.
        imageViewHolder.setSelectButtonId(R.id.widgetLib_podcastViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }

    @Override
    protected void onAddViewUpdaters() {
        addFullDateTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_date, "StartTimestamp");
        addDurationTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_duration, "DurationSec");
        addShareButtonViewUpdater(R.id.widgetLib_podcastViewHolder_button_share);
        // Unlike share, the play button is registered through the generic button updater, with no
        // data key.
        addButtonViewUpdater(R.id.widgetLib_podcastViewHolder_button_play);
        addTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_authorEmail, "AuthorEmail");
        addTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_authorName, "AuthorName");
        addTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_id, "Id");
        addHtmlTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_description, "Description");
        addHtmlTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_longDescription, "DesciptionLong");
        addHtmlTextViewUpdater(R.id.widgetLib_podcastViewHolder_textView_title, "Title");

        setScrollViewId(R.id.widgetLib_podcastViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_podcastViewHolder_compoundButton_select);
    }

    public ViewHolder getNestedImageViewHolder() {
        // The key must match the second registration in onAddNestedWidgets, not the thumbnail's
        // key.
        return getNestedViewHolder("ImageBundle");
    }
}
