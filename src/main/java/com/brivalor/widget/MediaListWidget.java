/*
 * Base for lists of media bundles. It supplies a MediaAdapter and a MediaBundle comparator. Before
 * handing a new list to BundleListWidget, it copies already processed fields from the displayed
 * items onto matching new items.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.data.MediaBundle;
import com.brivalor.data.TdBundle;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.MediaAdapter;

import java.util.ArrayList;

/**
 * Media store a list of several medias
 */
public abstract class MediaListWidget extends BundleListWidget {
    // ListWidget
    //----------------------------------------------------------------------------------------------
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int objLayoutId, ArrayList<Bundle> objects) {
        return new MediaAdapter(context, objLayoutId, objects);
    }

    @Override
    protected TdBundle.Comparator createListComparator() {
        return new MediaBundle.Comparator();
    }

    @Override
    public void setItems(ArrayList<Bundle> newestMedias) {
        // Preserve the data already processed on the displayed items
        ArrayList<Bundle> currentMedias = getItems();

        // When either list is null, nothing is copied, but the new list is still passed on. Only
        // the first 64 items of each list are compared. With 100 current and 80 new items, at most
        // 64 by 64 pairs are checked, and later items start without carried-over data.
        if (currentMedias != null && newestMedias != null) {
            final int MAX_COMPARISON = 64;
            int currentMediaCount = Math.min(MAX_COMPARISON, currentMedias.size());
            int newestMediaCount = Math.min(MAX_COMPARISON, newestMedias.size());

            for (int crtIdx = 0; crtIdx < currentMediaCount; crtIdx++) {
                Bundle currentMedia = currentMedias.get(crtIdx);

                // Not necessary to preserve if not used
                if (currentMedia.getBoolean("NpeDone")) {
                    for (int newIdx = 0; newIdx < newestMediaCount; newIdx++) {
                        Bundle newestMedia = newestMedias.get(newIdx);

                        // Carry the processed data over to the matching new item
                        if (MediaBundle.equals(currentMedia, newestMedia)) {
                            // putAll overwrites any keys the new item shares with the old one, so
                            // the displayed values win. The break stops one old item from filling
                            // several equal new items.
                            newestMedia.putAll(currentMedia);
                            break;
                        }
                    }
                }
            }
        }

        super.setItems(newestMedias);
    }
}
