/*
 * Shows track rows with TrackViewHolder and the shared bitmap cache; the Npe flag is not passed to
 * this holder, and isNpeEnabled reports false whatever setNpeEnabled stored.
 */
package com.brivalor.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.widget.viewholder.TrackViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public class TrackAdapter extends BundleArrayAdapter
{
	public TrackAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
	{
		super(context, resource, bundleList);
	}


	protected ViewHolder createItemViewHolder(View convertView)
	{
		return new TrackViewHolder(convertView, getBitmapMemoryCache());
	}


	@Override
	public boolean isNpeEnabled()
	{
		return false;
	}
}
