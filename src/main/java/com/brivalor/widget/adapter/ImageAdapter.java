/*
 * Shows image rows with ImageViewHolder, handing it the id of the image view inside the row layout
 * together with the bitmap cache and the Npe flag set here.
 */
package com.brivalor.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.util.Assert;
import com.brivalor.widget.viewholder.ImageViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public class ImageAdapter extends BundleArrayAdapter
{
	private final int mImageViewId;


	public ImageAdapter(Context context, int resource, ArrayList<Bundle> bundleList, int imageViewId)
	{
		super(context, resource, bundleList);
		mImageViewId = imageViewId;
		setNpeEnabled(true);
	}


	protected ViewHolder createItemViewHolder(View convertView)
	{
		// A zero image view id is caught here, when the first row is built, not in the
		// constructor.
		Assert.assertTrue(mImageViewId != 0);
		return new ImageViewHolder(convertView, getBitmapMemoryCache(), mImageViewId, isNpeEnabled());
	}
}
