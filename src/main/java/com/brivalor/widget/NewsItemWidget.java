/*
 * Shows one news item bundle through a NewsViewHolder; getNewsItem returns the same bundle that
 * BundleWidget holds.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.View;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.viewholder.NewsViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

/**
 * Widget representing a NewsItem
 */
public abstract class NewsItemWidget extends BundleWidget {
    @Override
    protected ViewHolder createViewHolder(View root, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        // The npeEnabled flag is not passed on; NewsViewHolder receives only the root view and the
        // bitmap cache.
        return new NewsViewHolder(root, bitmapMemoryCache);
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_news_label;
    }

    // Methods
    //----------------------------------------------------------------------------------------------
    public Bundle getNewsItem() {
        return getBundle();
    }
}
