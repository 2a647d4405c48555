/*
 * Binds a weather-alert row: title and long description as plain text, read under "Title" and
 * "DesciptionLong", inside a scroll view with a select button, and has no nested holders.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class WeatherAlertViewHolder extends ViewHolder {

    /**
     * Creates the view-holder.
     */
    public WeatherAlertViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // No nested widget
    }


    @Override
    protected void onAddViewUpdaters() {
        // The key is spelled as written here and must match the key the alert bundle is filled
        // under.
        addTextViewUpdater(R.id.widgetLib_weatherAlertViewHolder_textView_description, "DesciptionLong");
        addTextViewUpdater(R.id.widgetLib_weatherAlertViewHolder_textView_title, "Title");
        setScrollViewId(R.id.widgetLib_weatherAlertViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_weatherAlertViewHolder_button_select);
    }
}
