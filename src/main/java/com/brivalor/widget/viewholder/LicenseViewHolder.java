/*
 * Shows a license's label and description in two text views, then names the layout's scroll view
 * and select button; this holder has no nested widgets.
 */
package com.brivalor.widget.viewholder;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class LicenseViewHolder extends ViewHolder {
    public LicenseViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // This two-argument super constructor takes no flag, unlike the album, artist and media
        // holders.
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        addTextViewUpdater(R.id.widgetLib_licenseViewHolder_textView_label, "Label");
        addTextViewUpdater(R.id.widgetLib_licenseViewHolder_textView_description, "Description");

        setScrollViewId(R.id.widgetLib_licenseViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_licenseViewHolder_button_select);
    }
}
