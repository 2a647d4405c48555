/*
 * Shows a list of image Bundles through an ImageAdapter and, when an item is clicked, opens an
 * image viewer in a dialog. Subclasses supply the image view id used by the adapter and the
 * viewer's layout.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.ImageAdapter;

import java.util.ArrayList;

public abstract class ImageGalleryWidget extends BundleListWidget {

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_imageGallery_label;
    }


    protected abstract int getImageViewId();


    protected abstract int getImageViewerLayoutId();


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int layoutId, ArrayList<Bundle> bundleList) {
        return new ImageAdapter(context, layoutId, bundleList, getImageViewId());
    }


    @Override
    public void onListItemClick(AbsListView parent, View view, int position, Bundle item) {
        showImageViewerDialog(position);
    }


    protected void showImageViewerDialog(int selectedIdx) {
        // The viewer is described entirely by this Bundle: the widget class to create, its layout,
        // the clicked index and the full item list. It therefore receives every image along with
        // which one was clicked.
        Bundle imageViewerBundle = new Bundle();
        imageViewerBundle.putString("Class", ImageViewerWidget.class.getName());
        imageViewerBundle.putInt("LayoutResId", getImageViewerLayoutId());
        imageViewerBundle.putInt("SelectedIdx", selectedIdx);
        imageViewerBundle.putParcelableArrayList("ImageBundleArrayList", getItems());
        showWidgetInDialog(imageViewerBundle);
    }

}
