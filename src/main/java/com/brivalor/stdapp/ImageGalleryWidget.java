/*
 * Library image gallery with this app's gallery and item layouts, the shared image viewer layout,
 * and an image view id taken from the artist view holder.
 */
package com.brivalor.stdapp;

public class ImageGalleryWidget extends com.brivalor.widget.ImageGalleryWidget
{
	/** Constructor */
	public ImageGalleryWidget()
	{
	}
	
	
	@Override
	protected int getDefaultLayoutId() {
		return R.layout.stdapp_imagegallery;
	}
	

	@Override
	public int getDefaultListItemLayoutId() {
		return R.layout.stdapp_imagegallery_item;
	}


	@Override
	protected int getImageViewerLayoutId() {
		return R.layout.widgetlib_imageviewer;
	}


    @Override
    protected int getImageViewId() {
        return R.id.widgetLib_artistViewHolder_imageView;
    }
}
