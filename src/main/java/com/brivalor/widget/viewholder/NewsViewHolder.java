/*
 * Shows a news item with two nested image holders, a thumbnail under "ThumbnailImageBundle" and a
 * main image under "ImageBundle". Updaters cover the date, share, author fields and id, and the
 * description, long description and title use the HTML text updater. getNestedImageViewHolder
 * returns only the main image holder.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class NewsViewHolder extends ViewHolder {

    public NewsViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // Both nested image holders get false for the flag, since this holder's constructor takes
        // none.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_newsViewHolder_imageView_thumbnail, false);
        imageViewHolder.setSelectButtonId(R.id.widgetLib_newsViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ThumbnailImageBundle");

        imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_newsViewHolder_imageView_image, false);
        // The thumbnail and main image use the same overlay button id as their select button.
        imageViewHolder.setSelectButtonId(R.id.widgetLib_newsViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }

    @Override
    protected void onAddViewUpdaters() {
        // The start timestamp is shown as a full date, not as the hour and minute used by the
        // media holder.
        addFullDateTextViewUpdater(R.id.widgetLib_newsViewHolder_textView_date, "StartTimestamp");
        addShareButtonViewUpdater(R.id.widgetLib_newsViewHolder_button_share);
        addTextViewUpdater(R.id.widgetLib_newsViewHolder_textView_authorEmail, "AuthorEmail");
        addTextViewUpdater(R.id.widgetLib_newsViewHolder_textView_authorName, "AuthorName");
        addTextViewUpdater(R.id.widgetLib_newsViewHolder_textView_id, "Id");
        addHtmlTextViewUpdater(R.id.widgetLib_newsViewHolder_textView_description, "Description");
        addHtmlTextViewUpdater(R.id.widgetLib_newsViewHolder_textView_longDescription, "DesciptionLong");
        addHtmlTextViewUpdater(R.id.widgetLib_newsViewHolder_textView_title, "Title");

        setScrollViewId(R.id.widgetLib_newsViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_newsViewHolder_compoundButton_select);
    }

    public ViewHolder getNestedImageViewHolder() {
        // Only the main image is reachable here; the thumbnail holder stays registered but has no
        // getter of its own.
        return getNestedViewHolder("ImageBundle");
    }
}
