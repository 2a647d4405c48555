/*
 * Shows media rows with MediaViewHolder, switching the Npe flag on in the constructor and passing
 * that flag and the shared bitmap cache to each holder it creates.
 */
package com.brivalor.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.widget.viewholder.MediaViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public class MediaAdapter extends BundleArrayAdapter
{
	public MediaAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
	{
		super(context, resource, bundleList);
		setNpeEnabled(true);
	}


	protected ViewHolder createItemViewHolder(View convertView)
	{
		return new MediaViewHolder(convertView, getBitmapMemoryCache(), isNpeEnabled());
	}
}
