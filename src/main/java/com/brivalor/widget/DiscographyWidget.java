/*
 * An album list widget whose label is the discography string.
 */
package com.brivalor.widget;

public abstract class DiscographyWidget extends AlbumListWidget {


	public DiscographyWidget() {
	}


	@Override
	protected int getLabelId() {
		return R.string.widgetLib_discography_label;
	}


}
