/*
 * Gives the library news list this app's light list and row layouts, and lets each row open its
 * own share dialog.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class NewsListWidget extends com.brivalor.widget.NewsListWidget
{
    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_list_light;
    }


    @Override
    protected int getDefaultListItemLayoutId()
    {
        return R.layout.stdapp_newslist_item;
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View view, int position, Bundle itemBundle)
    {
        // The tapped row's bundle becomes the shared item; the list, view and position are not
        // needed.
        final Bundle args = ShareWidget.createShareNewsItem(itemBundle);
        showWidgetInDialog(args);
    }
}
