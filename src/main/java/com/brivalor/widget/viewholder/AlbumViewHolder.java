/*
 * Binds album details to one layout. onAddNestedWidgets attaches an ImageViewHolder to the album
 * image view under the key "ImageBundle". onAddViewUpdaters registers updaters for duration,
 * release year, rating, share, genres, label and title, then names the scroll view and the select
 * button. getNestedImageViewHolder finds the image holder again by the same key, and
 * createNpeParser builds an AlbumEnhancer from the given context.
 */
package com.brivalor.widget.viewholder;

import android.content.Context;
import android.view.View;

import com.brivalor.parser.npe.AlbumEnhancer;
import com.brivalor.parser.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class AlbumViewHolder extends ViewHolder {
    public AlbumViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        super(rootView, bitmapMemoryCache, npeEnabled);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // The nested image holder reads its flag from isNpeEnabled, so it always matches the flag
        // this album holder was built with.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_albumViewHolder_imageView, isNpeEnabled());
        // The image overlay button becomes the nested holder's select button, separate from the
        // compound select button set in onAddViewUpdaters.
        imageViewHolder.setSelectButtonId(R.id.widgetLib_albumViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }

    @Override
    protected void onAddViewUpdaters() {
        addDurationTextViewUpdater(R.id.widgetLib_albumViewHolder_textView_duration, "DurationSec");
        addIntegerTextViewUpdater(R.id.widgetLib_albumViewHolder_textView_releaseYear, "Year");
        addRatingBarUpdater(R.id.widgetLib_albumViewHolder_ratingBar, "RatingOnFive");
        addShareButtonViewUpdater(R.id.widgetLib_albumViewHolder_button_share);
        addStringArrayTextViewUpdater(R.id.widgetLib_albumViewHolder_textView_genres, "GenreArrayList");
        addTextViewUpdater(R.id.widgetLib_albumViewHolder_textView_label, "Label");
        addTextViewUpdater(R.id.widgetLib_albumViewHolder_textView_title, "Title");

        setScrollViewId(R.id.widgetLib_albumViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_albumViewHolder_compoundButton_select);
    }

    public ViewHolder getNestedImageViewHolder() {
        // This key must equal the one used in onAddNestedWidgets; otherwise the lookup no longer
        // finds the image holder.
        return getNestedViewHolder("ImageBundle");
    }

    @Override
    protected NpeParser createNpeParser(Context context) {
        return new AlbumEnhancer(context);
    }
}
