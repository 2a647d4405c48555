/*
 * Lists album bundles through an AlbumAdapter and, when an item is tapped, opens the album widget
 * class named by the subclass in a dialog, passing it that album's bundle.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.widget.adapter.AlbumAdapter;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class AlbumListWidget extends BundleListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleArrayList) {
        return new AlbumAdapter(context, resource, bundleArrayList);
    }

    /**
     * Override this method to define which AlbumWidget class should be launched when the user taps an item.
     * @return The full name of the AlbumWidget class.
     */
    public abstract String getAlbumWidgetClass();

    @Override
    public void onListItemClick(AbsListView listView, View view, int position, Bundle viewItemBundle) {
        // The album bundle is read from the ViewHolder stored as the row view's tag.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        Bundle albumBundle = viewHolder.getBundle();
        showAlbumDialog(albumBundle);
    }

    private void showAlbumDialog(Bundle albumBundle) {
        Bundle widgetBundle = new Bundle();
        // "Class" names the widget for showWidgetInDialog to open, and "Bundle" holds the data it
        // is given.
        widgetBundle.putString("Class", getAlbumWidgetClass());
        widgetBundle.putBundle("Bundle", albumBundle);
        showWidgetInDialog(widgetBundle);
    }
}
