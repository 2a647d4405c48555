/*
 * Binds a sort-option row: label text taken from a string resource id under "LabelResId", an image
 * delegated to a nested ImageViewHolder fed from the "ImageBundle" sub-bundle, a scroll view and a
 * select compound button.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class SortViewHolder extends ViewHolder {

    /**
     * Creates the view holder.
     */
    public SortViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_sortViewHolder_imageView, false);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }


    @Override
    protected void onAddViewUpdaters() {
        addResourceTextViewUpdater(R.id.widgetLib_sortViewHolder_textView_label, "LabelResId");
        setScrollViewId(R.id.widgetLib_sortViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_sortViewHolder_compoundButton_select);
    }


    /**
     * This key must match the one passed to addNestedViewHolder in onAddNestedWidgets, or no
     * holder is found.
     */
    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("ImageBundle");
    }
}
