/*
 * Shows station rows with StationViewHolder and the shared bitmap cache; the Npe flag is not
 * passed to this holder, and isNpeEnabled reports false to callers whatever the constructor
 * stored.
 */
package com.brivalor.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.widget.viewholder.StationViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public class StationAdapter extends BundleArrayAdapter
{
	public StationAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
	{
		super(context, resource, bundleList);
		setNpeEnabled(true);
	}


	protected ViewHolder createItemViewHolder(View convertView)
	{
		return new StationViewHolder(convertView, getBitmapMemoryCache());
	}


	@Override
	public boolean isNpeEnabled()
	{
		return false;
	}
}
