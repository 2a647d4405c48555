/*
 * Shows the library discography list with this app's light list and item layouts. Album items open
 * this package's AlbumWidget, given by class name. An item's share action opens a dialog built
 * from that item's album bundle.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class DiscographyWidget extends com.brivalor.widget.DiscographyWidget
{
	/** Constructor */
	public DiscographyWidget()
	{
	}
	
	
	@Override
	protected int getDefaultLayoutId() {
		return R.layout.stdapp_list_light;
	}
	
	
	@Override
	public int getDefaultListItemLayoutId() {
		return R.layout.stdapp_discography_item;
	}
	
	
	@Override
	public String getAlbumWidgetClass() {
		return AlbumWidget.class.getName();
	}

	@Override
	public void onListItemShareClick(AbsListView listView, View itemView, int itemIdx, Bundle albumBundle) {

		// The album bundle comes from the clicked item, not from the widget's own state.
		Bundle shareWidgetBundle = ShareWidget.createShareAlbumBundle(albumBundle);
		showWidgetInDialog(shareWidgetBundle);
	}
}
