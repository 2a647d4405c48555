/*
 * Points the library biography widget at this app's artist layout and the shared image viewer
 * layout.
 */
package com.brivalor.stdapp;

public class BiographyWidget extends com.brivalor.widget.BiographyWidget
{	
	/** Constructor */
	public BiographyWidget()
	{
	}

	
	@Override
	protected int getDefaultLayoutId() {
		return R.layout.stdapp_artist;
	}

	
	@Override
	public int getImageViewerLayoutId() {
		return R.layout.widgetlib_imageviewer;
	}
}
