/*
 * Lists stations with favorites kept on top, groups rows into labeled sections by the current sort
 * order, and sorts with a station comparator given the last known device location. A local
 * broadcast receiver, registered in onActivityCreated and unregistered in onDestroyView, refreshes
 * the list whenever a favorite is added or removed.
 */
package com.brivalor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.data.StationBundle;
import com.brivalor.data.TdBundle;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.StationAdapter;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class StationListWidget extends BundleListWidget
{
    /**
     * Non-null only between onActivityCreated and onDestroyView; the null check there prevents
     * unregistering twice or before registration.
     */
    private BroadcastReceiver mFavoriteReceiver;


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Listen to change in favorites
        mFavoriteReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                refreshList();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.widget.FavoriteStationDatabase.action.STATION_ADDED");
        intentFilter.addAction("com.brivalor.widget.FavoriteStationDatabase.action.STATION_REMOVED");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);
    }


    @Override
    public void onDestroyView()
    {
        if(mFavoriteReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        super.onDestroyView();
    }


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
    {
        return new StationAdapter(context, resource, bundleList);
    }


    @Override
    protected int getLabelId()
    {
        return R.string.widgetLib_stationList_label;
    }
    

    @Override
    public void updateOnTopItemIds()
    {
        // Favorite ids are read from the database on each call and handed to setOnTopItemIds; the
        // database is released straight after the read.
        FavoriteStationDatabase db = new FavoriteStationDatabase(getActivity());
        HashSet<String> onTopItemIds = db.getAllFavoriteIds();
        db.release();
        setOnTopItemIds(onTopItemIds);
    }


    @Override
    protected String getItemSectionLabel(Bundle bundle)
    {
        Resources res = getResources();
        HashSet<String> onTopIds = getOnTopItemIds();
        String label;

        // Favorites are checked before the sort order, so every favorite falls in one shared
        // section and never gets a genre or city label.
        if(onTopIds != null  &&  onTopIds.contains(bundle.getString("Id")))
        {
            // On top items are favorites
            label = res.getString(R.string.widgetLib_stationList_sortItemLabel_favorites);
        }
        else
        {
            label = null;
            Bundle sortBundle = getSortBundle();
            // Without a sort bundle or id the label stays null and ends up as the "other" section.
            String sortId = (sortBundle == null) ? null : sortBundle.getString("Id");

            if(sortId != null)
            {
                // Sorted by genre
                if(sortId.equals("Genre"))
                    label = bundle.getString("Genre");

                // Sorted by coordinates and sorted by city
                // We don't show actual distance ranges. Sections will be grouped by city.
                else if(sortId.equals("Coordinates")  ||  sortId.equals("City")  )
                    label = bundle.getString("City");

                // Sorted by name
                else if(sortId.equals("Name"))
                    label = getNameSectionLabel(bundle);
            }

            // Default label
            if(StringUtil.isNullOrEmpty(label))
                label = res.getString(R.string.widgetLib_list_section_other);
        }

        return label;
    }


    @Override
    protected TdBundle.Comparator createListComparator()
    {
        return new StationBundle.Comparator();
    }


    @Override
    protected void initListComparator(TdBundle.Comparator comparator)
    {
        super.initListComparator(comparator);

        StationBundle.Comparator stationComparator = (StationBundle.Comparator) comparator;
        // The last known location, which may be null, is set every time the comparator is
        // initialized, so distance ordering uses a current fix.
        stationComparator.setLocation(LocationUtil.getLastKnownLocation(getActivity()));
    }


    /**
     * "Alpha" gives "A", "9 FM" gives "#", and "alpha" gives "a" because the case is kept; a null
     * or empty name gives null, which the caller turns into "other".
     */
    private String getNameSectionLabel(Bundle bundle)
    {
        String label = null;
        String name = bundle.getString("Name");

        if(StringUtil.isNullOrEmpty(name) == false)
        {
            if(Character.isDigit(name.charAt(0)))
                label = "#";
            else
                label = name.substring(0, 1);
        }

        return label;
    }

}
