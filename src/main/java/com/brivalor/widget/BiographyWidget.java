/*
 * Artist widget with a biography label that reports it should be displayed only when the artist in
 * its widget args has a non-empty biography.
 */
package com.brivalor.widget;

import android.os.Bundle;

import com.brivalor.util.StringUtil;

public abstract class BiographyWidget extends ArtistWidget {

    @Override
    protected int getLabelId() {

        return R.string.widgetLib_biography_label;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs) {

        boolean result = false;

        // Verify if the biography is available
        if (widgetArgs != null) {
            // The artist is read from the "Bundle" key of the args; missing args, a missing artist
            // or empty text all leave the result false.
            Bundle artist = widgetArgs.getBundle("Bundle");
            if (artist != null) {
                String biography = artist.getString("Biography");
                if (!StringUtil.isNullOrEmpty(biography)) {
                    result = true;
                }
            }
        }

        return result;
    }
}
