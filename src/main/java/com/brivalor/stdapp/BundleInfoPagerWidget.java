/*
 * Runs a two-page pager that shows a list widget on page 0 and a detail widget for the chosen
 * bundle on page 1. Subclasses name both widget classes and the URI the list uses. Selecting a
 * list item stores it in mBundle, rebuilds the nested widget arguments and moves to page 1. The
 * navigation bar's left button goes back a page, is hidden on page 0, and has its visibility
 * refreshed whenever the nested widget list or selection changes. Nested widget arguments are
 * built on a fresh start and on each selection, but not when a saved state is passed in.
 */
package com.brivalor.stdapp;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.data.widget.WidgetArgs;
import com.brivalor.stdapp.view.NavigationBar;
import com.brivalor.widget.BundleListWidget;
import com.brivalor.widget.BundleWidget;
import com.brivalor.widget.Widget;
import com.brivalor.widget.WidgetManager;
import com.brivalor.widget.WidgetPagerWidget;

import java.util.ArrayList;

public abstract class BundleInfoPagerWidget extends WidgetPagerWidget implements NavigationBar.NavigationBarListener, BundleListWidget.OnListItemSelectedListener
{
    /**
     * Holds the bundle for the detail page, passed as-is under "Bundle" in the detail widget's
     * arguments. It starts null unless a subclass sets it.
     */
    protected Bundle mBundle;
    protected NavigationBar mNavigationBar;


    /** Constructor */
    public BundleInfoPagerWidget() {
    }


    /**
     * Class of the nested list widget to be added.
     */
    protected abstract Class<? extends BundleListWidget> getBundleListWidgetClass();

    /**
     * Class of the nested bundle widget to be added.
     */
    protected abstract Class<? extends BundleWidget> getBundleWidgetClass();

    /**
     * URI stored under "DataUri" in the list widget's arguments.
     */
    protected abstract Uri getWidgetListUri();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        final View view = super.onCreateView(inflater, container, savedInstance);

        // Find the navigation bar
        mNavigationBar = (NavigationBar) view.findViewById(R.id.stdApp_navigationBar);
        if (mNavigationBar != null) {
            mNavigationBar.setRightImageVisibility(View.VISIBLE);
            mNavigationBar.addNavigationBarListener(this);

            // Enable the Now Playing button only if the widget is part of the player widget list
            NowPlayingWidget nowPlayingWidget = new NowPlayingWidget();
            boolean nowPlayingAvailable = nowPlayingWidget.shouldBeDisplayed(getAppBundle(), getStation(), null);
            mNavigationBar.getRightButton().setEnabled(nowPlayingAvailable);
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a saved state the nested widget arguments are not rebuilt here.
        if (savedInstanceState == null) {
            updateNestedWidgets();
        }

        // Runs in both cases so the left button matches the current page, for example hidden on
        // page 0.
        updateNavigationBar();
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
    public void onNavigationBarLeftItemClicked() {
        // Steps back one page, which from the detail page returns to the list.
        goToPreviousPage();
    }


    @Override
    public void onNavigationBarRightItemClicked() {
        getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
    }

    @Override
    protected void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList) {
        updateNavigationBar();
    }

    @Override
    protected void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx) {
        updateNavigationBar();
    }


    //region BundleListWidget.OnListItemSelectedListener implementation

    /** Called when an item is selected by the user. */
    @Override
    public void onListItemSelected(BundleListWidget listWidget, Bundle item, int idx) {

        // A null item is ignored, leaving the current detail and page unchanged.
        if (item != null) {
            mBundle = item;
            updateNestedWidgets();
            // Arguments are rebuilt before moving, so when both widgets are shown, page 1 is the
            // detail widget for the new item.
            goToPage(1);
        }
    }

    //endregion


    //-----------
    // Internals
    //-----------
    private void updateNavigationBar() {

        if (mNavigationBar != null) {
            // Page 0 is the list, so there is nothing to go back to and the left image is hidden.
            // Any other index shows it.
            mNavigationBar.setLeftImageVisibility(getSelectedPageIdx() == 0 ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Builds argument bundles for the list and detail widgets. Each is kept only if a temporary
     * instance made from those arguments returns true from shouldBeDisplayed. The resulting list
     * of zero, one or two entries goes to setNestedWidgetArgsList, with the list first.
     */
    private void updateNestedWidgets() {

        ArrayList<Bundle> widgetArgsList = new ArrayList<>();

        //
        // List
        //
        Bundle widgetListArgs = new Bundle();
        widgetListArgs.putString("Class", getBundleListWidgetClass().getName());
        widgetListArgs.putParcelable("DataUri", getWidgetListUri());
        // Normalized before use, so the same bundle both instantiates the check widget and becomes
        // the stored arguments.
        WidgetArgs.normalize(widgetListArgs);

        Widget tempWidget = Widget.instantiateFromBundle(getActivity(), widgetListArgs);
        if (tempWidget.shouldBeDisplayed(getAppBundle(), getStation(), widgetListArgs)) {
            widgetArgsList.add(widgetListArgs);
        }

        //
        // Bundle
        //
        Bundle bundleWidgetArgs = new Bundle();
        bundleWidgetArgs.putString("Class", getBundleWidgetClass().getName());
        bundleWidgetArgs.putBundle("Bundle", mBundle);
        WidgetArgs.normalize(bundleWidgetArgs);

        // If a widget using the same arguments are already here, it means it was restored rather than created again
        BundleWidget bundleWidget = (BundleWidget) findNestedWidget(bundleWidgetArgs);
        if (bundleWidget != null) {
            bundleWidget.setBundle(mBundle);
        }

        // Reuses tempWidget for the detail check, and the list check above is already done.
        tempWidget = Widget.instantiateFromBundle(getActivity(), bundleWidgetArgs);
        if (tempWidget.shouldBeDisplayed(getAppBundle(), getStation(), bundleWidgetArgs)) {
            widgetArgsList.add(bundleWidgetArgs);
        }

        setNestedWidgetArgsList(widgetArgsList);
    }
}
