/*
 * Binds a media item to one layout built from nested parts. Album, main-artist and image holders
 * share the root view and are registered under their own keys. Updaters cover timing, track
 * numbers, rating, text, share and a favorite toggle. The favorite updater subclasses
 * FavoriteButtonViewUpdater only to supply a FavoriteMediaDatabase, and createNpeParser returns a
 * MediaEnhancer.
 */
package com.brivalor.widget.viewholder;

import android.content.Context;
import android.view.View;

import com.brivalor.parser.npe.MediaEnhancer;
import com.brivalor.parser.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.FavoriteDatabase;
import com.brivalor.widget.FavoriteMediaDatabase;
import com.brivalor.widget.R;
import com.brivalor.widget.view.TdCompoundImageButton;

public class MediaViewHolder extends ViewHolder {

    public MediaViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        super(rootView, bitmapMemoryCache, npeEnabled);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // The flag is read once and passed to all three nested holders, so the album, artist and
        // image parts follow this holder.
        boolean npeEnabled = isNpeEnabled();

        // The album and artist holders use the same root view as this one, so each looks up its
        // own view ids within this media layout.
        AlbumViewHolder albumViewHolder = new AlbumViewHolder(rootView, bitmapMemoryCache, npeEnabled);
        addNestedViewHolder(albumViewHolder, "AlbumBundle");

        ArtistViewHolder artistViewHolder = new ArtistViewHolder(rootView, bitmapMemoryCache, npeEnabled);
        addNestedViewHolder(artistViewHolder, "MainArtistBundle");

        // This image holder is keyed "ImageBundle", the key getNestedImageViewHolder looks up; the
        // album holder's own nested image is separate.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_mediaViewHolder_imageView, npeEnabled);
        imageViewHolder.setSelectButtonId(R.id.widgetLib_mediaViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }

    @Override
    protected void onAddViewUpdaters() {
        addDurationTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_duration, "DurationSec");
        // The start and end times come from two timestamp keys and are shown as hour-and-minute
        // text.
        addHourOfDayMinutesTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_endTime, "EndTimestamp");
        addHourOfDayMinutesTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_startTime, "StartTimestamp");
        addIntegerTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_disc, "Disc");
        addIntegerTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_track_idx, "TrackIdx");
        addRatingBarUpdater(R.id.widgetLib_mediaViewHolder_ratingBar, "RatingOnFive");
        // Registered through this class's own method, which also tags the button with this holder.
        addFavoriteMediaButtonViewUpdater(R.id.widgetLib_mediaViewHolder_compoundButton_favorite);
        addShareButtonViewUpdater(R.id.widgetLib_mediaViewHolder_button_share);
        addTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_description, "Description");
        addTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_descriptionLong, "DesciptionLong");
        addTextViewUpdater(R.id.widgetLib_mediaViewHolder_textView_title, "Title");

        setScrollViewId(R.id.widgetLib_mediaViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_mediaViewHolder_compoundButton_select);
    }

    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("ImageBundle");
    }

    @Override
    protected NpeParser createNpeParser(Context context) {
        return new MediaEnhancer(context);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Button
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public TdCompoundImageButton addFavoriteMediaButtonViewUpdater(int buttonId) {
        // Returns null when the id is 0 or no view has that id; no updater is added in either
        // case.
        TdCompoundImageButton button = null;

        // An id of 0 is treated as "no button", and the lookup is skipped.
        if (buttonId != 0) {
            button = (TdCompoundImageButton) mRootView.findViewById(buttonId);

            if (button != null) {
                // This holder is stored on the button as its tag, so code that holds only the
                // button can get back to the holder.
                button.setTag(this);
                ViewUpdater<?> updater = new FavoriteMediaButtonViewUpdater(button);
                addViewUpdater(updater);
            }
        }

        return button;
    }


    /**
     * Everything except where favorites are stored is inherited; this class chooses only the
     * database.
     */
    protected static class FavoriteMediaButtonViewUpdater extends FavoriteButtonViewUpdater {

        FavoriteMediaButtonViewUpdater(TdCompoundImageButton view) {
            super(view);
        }

        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            // The database is built from the button's own context each time this factory method
            // runs.
            return new FavoriteMediaDatabase(mView.getContext());
        }
    }
}
