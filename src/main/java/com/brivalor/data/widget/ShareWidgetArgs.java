/*
 * Abstract share widget arguments with an enum of five share types.
 */
package com.brivalor.data.widget;

public abstract class ShareWidgetArgs extends BundleListWidgetArgs {

    public enum ShareType {
        ALBUM,
        APPLICATION,
        MEDIA_SONG,
        NEWS,
        PODCAST
    }
}
