/*
 * Lists podcast items. createListDataParser supplies a PodcastParser, its parsed items go to
 * setItems on success, and a PodcastAdapter draws each bundle.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.parser.Parser;
import com.brivalor.parser.PodcastParser;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.PodcastAdapter;

import java.util.ArrayList;

/**
 * Widget representing a PodcastItem list
 */
public abstract class PodcastListWidget extends BundleListWidget {
    // ListWidget
    //----------------------------------------------------------------------------------------------
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int objLayoutId, ArrayList<Bundle> objects) {
        return new PodcastAdapter(context, objLayoutId, objects);
    }

    @Override
    protected Parser createListDataParser(Context context) {
        return new PodcastParser(context);
    }

    @Override
    public void onListDataParseSuccess(Parser parser) {
        // The cast holds only while createListDataParser returns a PodcastParser, so overriding
        // one of the two methods requires overriding the other.
        ArrayList<Bundle> podcastBundleList = ((PodcastParser)parser).getPodcastItemList();
        setItems(podcastBundleList);
    }

    // Widget
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_podcasts_label;
    }
}
