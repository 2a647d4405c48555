/*
 * Binds a widget-choice row: a label resolved from the string resource id under "LabelResId", a
 * scroll view and a select compound button, with no nested holders.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class WidgetViewHolder extends ViewHolder {

    /**
     * Creates the view holder.
     */
    public WidgetViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        //No nested widget for this view-holder
    }


    @Override
    protected void onAddViewUpdaters() {
        // The bundle carries a string resource id here rather than the label text itself.
        addResourceTextViewUpdater(R.id.widgetLib_widgetViewHolder_textView_label, "LabelResId");
        setScrollViewId(R.id.widgetLib_widgetViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_widgetViewHolder_compoundButton_select);
    }
}
