/*
 * Binds the library album widget to this app's album and image viewer layouts. It shares the
 * current album through a ShareWidget dialog and names this package's TrackListWidget as the class
 * for track lists.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class AlbumWidget extends com.brivalor.widget.AlbumWidget
{	
	/** Constructor */
	public AlbumWidget()
	{
	}
	
	
	@Override
	protected int getDefaultLayoutId() {
		return R.layout.stdapp_album;
	}

	
	@Override
	public int getImageViewerLayoutId() {
		return R.layout.widgetlib_imageviewer;
	}


	@Override
	public void onShareClick() {

		// The share bundle is built from getAlbum() at click time, so it reflects the album shown
		// then.
		Bundle shareWidgetBundle = ShareWidget.createShareAlbumBundle(getAlbum());
		showWidgetInDialog(shareWidgetBundle);
	}

	@Override
	protected Class<? extends com.brivalor.widget.TrackListWidget> getTrackListWidgetClass() {
		return TrackListWidget.class;
	}
}
