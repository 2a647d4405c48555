/*
 * Supplies the library station list with this app's layouts for the list, its rows and its section
 * entries.
 */
package com.brivalor.stdapp;

public class StationListWidget extends com.brivalor.widget.StationListWidget
{
    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_stationlist;
    }


    @Override
    protected int getDefaultListItemLayoutId()
    {
        return R.layout.stdapp_stationlist_item;
    }


    @Override
    protected int getDefaultListSectionLayoutId()
    {
        return R.layout.stdapp_stationlist_section;
    }
}
