/*
 * Exposes the items of a news feed parsed by RssParser. getNewsItemList() returns the inherited
 * list field as it stands, with no work of its own.
 */
package com.brivalor.parser;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Wrapper for the RssParser class used to download and parse a news feed (RSS 2.0 or Atom).
 */
public class NewsParser extends RssParser {

    /**
     * Constructor
     *
     * @param context Context
     */
    public NewsParser(Context context) {
        super(context);
    }

    /**
     * News items of the last successful parse (RssItemBundle), or null.
     */
    public ArrayList<Bundle> getNewsItemList() {
        return mRssItemBundleList;
    }
}
