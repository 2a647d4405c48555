/*
 * Binds a radio-station row: name, city, description and genre as plain text, country and language
 * from ISO code keys, and a favorite toggle. The station image is delegated to a nested
 * ImageViewHolder whose overlay button acts as its select button. Nested widgets and updaters are
 * registered through the base-class hooks, and getNestedImageViewHolder retrieves the image holder
 * by the same "ImageBundle" key it was added under.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.FavoriteDatabase;
import com.brivalor.widget.FavoriteStationDatabase;
import com.brivalor.widget.R;
import com.brivalor.widget.view.TdCompoundImageButton;

public class StationViewHolder extends ViewHolder {

    /**
     * Creates the view-holder.
     */
    public StationViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_stationViewHolder_imageView, false);
        // Registers the overlay button as the nested image holder's select button before that
        // holder is added.
        imageViewHolder.setSelectButtonId(R.id.widgetLib_stationViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }


    @Override
    protected void onAddViewUpdaters() {
        addCountryTextViewUpdater(R.id.widgetLib_stationViewHolder_textView_country, "Country_ISO3166-2");
        addFavoriteStationButtonViewUpdater(R.id.widgetLib_stationViewHolder_compoundButton_favorite);
        addLanguageTextViewUpdater(R.id.widgetLib_stationViewHolder_textView_language, "Language_ISO639-1");
        addTextViewUpdater(R.id.widgetLib_stationViewHolder_textView_city, "City");
        addTextViewUpdater(R.id.widgetLib_stationViewHolder_textView_description, "Description");
        addTextViewUpdater(R.id.widgetLib_stationViewHolder_textView_genre, "Genre");
        addTextViewUpdater(R.id.widgetLib_stationViewHolder_textView_name, "Name");
        setScrollViewId(R.id.widgetLib_stationViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_stationViewHolder_compoundButton_select);
    }


    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("ImageBundle");
    }


    public TdCompoundImageButton addFavoriteStationButtonViewUpdater(int viewId) {
        TdCompoundImageButton toggleButton = null;

        // Resource id 0 is never a valid id, so the lookup is skipped and null is returned.
        if (viewId != 0) {
            toggleButton = (TdCompoundImageButton) mRootView.findViewById(viewId);

            if (toggleButton != null) {
                // Used by FavoriteStationButtonViewUpdater
                toggleButton.setTag(this);

                ViewUpdater viewUpdater = new FavoriteStationButtonViewUpdater(toggleButton);
                addViewUpdater(viewUpdater);
            }
        }

        return toggleButton;
    }



    /**
     * Reuses the generic favorite-button behavior and only chooses which favorite store backs it:
     * the station database, built from the button's context.
     */
    protected static class FavoriteStationButtonViewUpdater extends FavoriteButtonViewUpdater {
        FavoriteStationButtonViewUpdater(TdCompoundImageButton compoundButton) {
            super(compoundButton);
        }


        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            return new FavoriteStationDatabase(mView.getContext());
        }
    }
}
