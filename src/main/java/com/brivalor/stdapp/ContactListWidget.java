/*
 * Adapts the library contact list to this app: the list layout, the item layout and the
 * email-support label string. It adds the navigation-bar setup whose right button opens the
 * now-playing widget. The bar is found in onActivityCreated and released in onDestroyView before
 * the superclass runs.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;

import com.brivalor.stdapp.view.NavigationBar;

public class ContactListWidget extends com.brivalor.widget.ContactListWidget implements NavigationBar.NavigationBarListener
{
    private NavigationBar mNavigationBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Navigation bar
        mNavigationBar = (NavigationBar) getView().findViewById(R.id.stdApp_navigationBar);
        if (mNavigationBar != null) {
            mNavigationBar.setRightImageVisibility(View.VISIBLE);
            mNavigationBar.addNavigationBarListener(this);

            // Enable the Now Playing button only if the widget is part of the player widget list
            NowPlayingWidget nowPlayingWidget = new NowPlayingWidget();
            boolean nowPlayingAvailable = nowPlayingWidget.shouldBeDisplayed(getAppBundle(), getStation(), null);
            mNavigationBar.getRightButton().setEnabled(nowPlayingAvailable);
        }
    }


    @Override
    public void onDestroyView() {

        if (mNavigationBar != null) {
            mNavigationBar.removeNavigationBarListener(this);
            mNavigationBar = null;
        }

        super.onDestroyView();
    }



    @Override
    protected int getDefaultLayoutId() {
        // The contact list reuses the links layouts for both the list and its items.
        return R.layout.stdapp_links;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_links_item;
    }


    /** Provide the Email Support label resource ID to the ContactItemLayout. */
    @Override
    public int getSupportEmailLabelId() {
        return R.string.stdApp_contacts_emailSupport;
    }


    @Override
    public void onNavigationBarLeftItemClicked() {
        // Nothing to do
    }


    @Override
    public void onNavigationBarRightItemClicked() {
        getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
    }
}
