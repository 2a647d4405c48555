/*
 * Shows podcast rows with PodcastViewHolder and the shared bitmap cache; the Npe flag is not
 * passed to this holder, and isNpeEnabled reports false whatever setNpeEnabled stored.
 */
package com.brivalor.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.widget.viewholder.PodcastViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public class PodcastAdapter extends BundleArrayAdapter
{
	public PodcastAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
	{
		super(context, resource, bundleList);
	}


	protected ViewHolder createItemViewHolder(View convertView)
	{
		return new PodcastViewHolder(convertView, getBitmapMemoryCache());
	}


	@Override
	public boolean isNpeEnabled()
	{
		return false;
	}
}
