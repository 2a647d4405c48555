/*
 * Shows a list section's two text lines alongside a nested image. The image holder is registered
 * under "ImageBundle" and returned by getNestedImageViewHolder.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class ListSectionViewHolder extends ViewHolder {
    public ListSectionViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // The nested image holder always gets false for its flag, because this holder's
        // constructor takes none to pass on.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.widgetLib_listSectionViewHolder_imageView, false);
        // The image overlay button becomes the nested holder's select button, separate from the
        // section's own select button.
        imageViewHolder.setSelectButtonId(R.id.widgetLib_listSectionViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "ImageBundle");
    }

    @Override
    protected void onAddViewUpdaters() {
        addTextViewUpdater(R.id.widgetLib_listSectionViewHolder_textView_text1, "Text1");
        addTextViewUpdater(R.id.widgetLib_listSectionViewHolder_textView_text2, "Text2");

        setScrollViewId(R.id.widgetLib_listSectionViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_listSectionViewHolder_button_select);
    }

    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("ImageBundle");
    }
}
