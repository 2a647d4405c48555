/*
 * Shows only a link's label in one text view, then names the scroll view and select button; this
 * holder creates no nested holders.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class LinkViewHolder extends ViewHolder {
    public LinkViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        addTextViewUpdater(R.id.widgetLib_linkViewHolder_textView_label, "Label");

        setScrollViewId(R.id.widgetLib_linkViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_linkViewHolder_button_select);
    }
}
