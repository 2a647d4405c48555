/*
 * Station browser that uses this app's sort and station list widgets and a navigation bar whose
 * right button jumps to NowPlayingWidget. The bar listener is attached in onActivityCreated and
 * removed in onDestroyView.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;

import com.brivalor.stdapp.view.NavigationBar;

public class StationBrowserWidget extends com.brivalor.widget.StationBrowserWidget implements NavigationBar.NavigationBarListener
{
    private NavigationBar mNavigationBar;


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The layout may lack the bar; when none is found, no listener or button state is set.
        mNavigationBar = (NavigationBar) getView().findViewById(R.id.stdApp_navigationBar);
        if (mNavigationBar != null) {
            mNavigationBar.setRightImageVisibility(View.VISIBLE);
            mNavigationBar.addNavigationBarListener(StationBrowserWidget.this);

            // Disable right button if the widget is not available
            NowPlayingWidget nowPlayingWidget = new NowPlayingWidget();
            // A throwaway NowPlayingWidget is asked whether it would show for this app bundle and
            // station, with null widget arguments.
            boolean nowPlayingAvailable = nowPlayingWidget.shouldBeDisplayed(getAppBundle(), getStation(), null);

            // The right button stays disabled when NowPlayingWidget would not be shown.
            mNavigationBar.getRightButton().setEnabled(nowPlayingAvailable);
        }
    }


    @Override
    public void onDestroyView()
    {
        if (mNavigationBar != null) {
            mNavigationBar.removeNavigationBarListener(this);
            mNavigationBar = null;
        }
        super.onDestroyView();
    }


    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_stationbrowser;
    }


    @Override
    protected Class<? extends com.brivalor.widget.SortListWidget> getSortListWidgetClass()
    {
        return SortListWidget.class;
    }


    @Override
    protected Class<? extends com.brivalor.widget.StationListWidget> getStationListWidgetClass()
    {
        return StationListWidget.class;
    }


    /**
     * Left clicks have no effect here.
     */
    @Override
    public void onNavigationBarLeftItemClicked()
    {
    }


    @Override
    public void onNavigationBarRightItemClicked()
    {
        // Selects the widget by its full class name through the widget manager.
        getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
    }
}
