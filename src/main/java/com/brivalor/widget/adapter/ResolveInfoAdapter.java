/*
 * Shows rows with ResolveInfoViewHolder and the shared bitmap cache; the Npe flag is not passed to
 * this holder, and isNpeEnabled reports false to callers whatever setNpeEnabled stored.
 */
package com.brivalor.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.widget.viewholder.ResolveInfoViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public class ResolveInfoAdapter extends BundleArrayAdapter
{
	public ResolveInfoAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
	{
		super(context, resource, bundleList);
	}


	protected ViewHolder createItemViewHolder(View convertView)
	{
		return new ResolveInfoViewHolder(convertView, getBitmapMemoryCache());
	}


	@Override
	public boolean isNpeEnabled()
	{
		return false;
	}
}
