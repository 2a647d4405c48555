/*
 * Sets this app's station sort list layouts and makes the list use a SortAdapter for its rows.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.SortAdapter;

import java.util.ArrayList;

public class SortListWidget extends com.brivalor.widget.SortListWidget
{
    @Override
    protected int getDefaultListItemLayoutId()
    {
        return R.layout.stdapp_stationsortlist_item;
    }


    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_list_station;
    }


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> itemList)
    {
        // The context, row resource and item list are handed to SortAdapter unchanged.
        return new SortAdapter(context, resource, itemList);
    }
}
