/*
 * Binds artist details to one layout. A nested ImageViewHolder on the artist image view is
 * registered under "MainImageBundle" and found again by getNestedImageViewHolder. Updaters cover
 * country, share, genres, biography and name, and createNpeParser returns an ArtistEnhancer for
 * the given context.
 */
package com.brivalor.widget.viewholder;

import android.content.Context;
import android.view.View;

import com.brivalor.parser.npe.ArtistEnhancer;
import com.brivalor.parser.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class ArtistViewHolder extends ViewHolder {
    public ArtistViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        super(rootView, bitmapMemoryCache, npeEnabled);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // The image holder shares this holder's root view, cache and flag, so its view lookup runs
        // inside the same layout.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_artistViewHolder_imageView, isNpeEnabled());
        imageViewHolder.setSelectButtonId(R.id.widgetLib_artistViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "MainImageBundle");
    }

    @Override
    protected void onAddViewUpdaters() {
        // The country goes through a dedicated country updater under the key "Country_ISO3166-2",
        // not through the plain text updater.
        addCountryTextViewUpdater(R.id.widgetLib_artistViewHolder_textView_country, "Country_ISO3166-2");
        addShareButtonViewUpdater(R.id.widgetLib_artistViewHolder_button_share);
        addStringArrayTextViewUpdater(R.id.widgetLib_artistViewHolder_textView_genres, "GenreArrayList");
        addTextViewUpdater(R.id.widgetLib_artistViewHolder_textView_biography, "Biography");
        addTextViewUpdater(R.id.widgetLib_artistViewHolder_textView_name, "Name");

        setScrollViewId(R.id.widgetLib_artistViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_artistViewHolder_compoundButton_select);
    }

    public ViewHolder getNestedImageViewHolder() {
        // Unlike the album and media holders, the key here is "MainImageBundle"; it must match the
        // key in onAddNestedWidgets.
        return getNestedViewHolder("MainImageBundle");
    }

    @Override
    protected NpeParser createNpeParser(Context context) {
        return new ArtistEnhancer(context);
    }


}
