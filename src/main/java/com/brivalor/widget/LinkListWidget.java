/*
 * Base for widgets that list links and open the one that is tapped. The rows come from the station
 * Bundle's "LinkBundleArrayList", reach the list through setItems in initListData, and are drawn
 * by a LinkAdapter. A click passes the clicked row's Bundle to launchLink, which fires an
 * ACTION_VIEW intent for that row's "Uri" value.
 */
package com.brivalor.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.LinkAdapter;

import java.util.ArrayList;

public abstract class LinkListWidget extends BundleListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        return new LinkAdapter(context, resource, bundleList);
    }

    @Override
    protected void initListData() {
        ArrayList<Bundle> linkBundleList = getStation().getParcelableArrayList("LinkBundleArrayList");
        setItems(linkBundleList);
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_links_label;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle stationBundle, Bundle widgetArgs) {
        // The links come from the station (initListData), not from the widget args alone.
        ArrayList<Bundle> linkBundleList = (stationBundle == null) ? null : stationBundle.<Bundle>getParcelableArrayList("LinkBundleArrayList");
        // A non-empty link list on the station is enough to show the widget; otherwise, including
        // when the station is null, the base rule decides.
        return (linkBundleList != null && !linkBundleList.isEmpty()) || super.shouldBeDisplayed(appBundle, stationBundle, widgetArgs);
    }

    @Override
    public void onListItemClick(AbsListView absListView, View view, int idx, Bundle link) {
        launchLink(link);
    }

    /**
     * Subclasses can override this to change how a link opens. The Bundle is expected to hold an
     * android.net.Uri under "Uri", and ACTION_VIEW lets the system choose the app that handles it.
     */
    protected void launchLink(Bundle link) {
        Uri uri = link.getParcelable("Uri");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }
}
