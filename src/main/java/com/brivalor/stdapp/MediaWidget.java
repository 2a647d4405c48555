/*
 * Supplies the library media widget with this app's layout and label, and opens sharing in a
 * dialog.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class MediaWidget extends com.brivalor.widget.MediaWidget
{
    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_media;
    }


    @Override
    protected int getImageViewerLayoutId()
    {
        return 0;
    }


    @Override
    protected int getLabelId()
    {
        return R.string.widgetLib_media_label;
    }


    @Override
    protected void onShareClick()
    {
        // The widget's own bundle is passed as the song and tagged with the MEDIA_SONG share type.
        final Bundle args = ShareWidget.createSharePlayedSongBundle(getBundle());
        showWidgetInDialog(args);
    }
}
