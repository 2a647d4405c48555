/*
 * Lists news items. createListDataParser supplies a NewsParser, its parsed item list is handed to
 * setItems on success, and a NewsAdapter draws each bundle.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.parser.NewsParser;
import com.brivalor.parser.Parser;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.NewsAdapter;

import java.util.ArrayList;

/**
 * Widget representing a NewsItem list
 */
public abstract class NewsListWidget extends BundleListWidget {
    // ListWidget
    //----------------------------------------------------------------------------------------------
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int objLayoutId, ArrayList<Bundle> objects) {
        return new NewsAdapter(context, objLayoutId, objects);
    }

    @Override
    protected Parser createListDataParser(Context context) {
        return new NewsParser(context);
    }

    @Override
    public void onListDataParseSuccess(Parser parser) {
        // The cast relies on createListDataParser returning a NewsParser, so a subclass that
        // changes the parser must also override this method.
        ArrayList<Bundle> newsBundleList = ((NewsParser)parser).getNewsItemList();
        setItems(newsBundleList);
    }

    // Widget
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_news_label;
    }
}
