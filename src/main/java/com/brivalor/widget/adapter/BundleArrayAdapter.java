/*
 * Binds a list of Bundles to list rows through view holders of two kinds: ordinary items, built by
 * the subclass and wired to the three click listeners, and section headers, built as
 * ListSectionViewHolder from a separate layout. A row's kind comes from its BundleType string, and
 * a holder is made once per inflated view and kept in the view's tag, so recycled views are only
 * rebound. Subclasses supply createItemViewHolder and may set or override the Npe flag. The bitmap
 * cache and section layout are read when holders and view types are built, so they belong before
 * the list is shown.
 */
package com.brivalor.widget.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivalor.data.ListSectionBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.viewholder.ListSectionViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class BundleArrayAdapter extends ArrayAdapter<Bundle>
{
	protected final String TAG = getClass().getSimpleName();

	protected View.OnClickListener mOnItemClickListener;
	protected View.OnClickListener mOnItemImageOverlayClickListener;
	protected View.OnClickListener mOnItemShareClickListener;
	private BitmapMemoryCache mBitmapMemoryCache;
	private boolean mNpeEnabled;

	/**
	 * Layout for item rows; the section layout stays 0 until setSectionViewResource, which keeps
	 * getViewTypeCount at 1.
	 */
	private int mResource;
	private int mSectionResource;
	private LayoutInflater mInflater;


	public BundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
	{
		// The 0 text view id plays no part here, because getView is overridden and never calls the
		// ArrayAdapter binding.
		super(context, resource, 0, bundleList);
		mResource = resource;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getItemViewType(int position)
	{
		final Bundle itemData = getItem(position);

		// Bundles tagged with ListSectionBundle.TAG are section headers (type 1); any other or
		// missing BundleType gives an item row (type 0).
		String bundleType = itemData.getString("BundleType");

		if(null != bundleType && bundleType.equals(ListSectionBundle.TAG))
			return 1;
		else
			return 0;
	}


	@Override
	public int getViewTypeCount()
	{
		// Two types only once a section layout is set, so the list keeps recycled section and item
		// views apart.
		return mSectionResource == 0 ? 1 : 2;
	}


	@Override
	public boolean isEnabled(int position)
	{
		// Section headers cannot be clicked; only type 0 rows are enabled.
		return (getItemViewType(position) == 0);
	}


	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Bundle itemBundle = getItem(position);
		ViewHolder viewHolder;

		if(null == convertView)
		{
            // The type is only needed for a fresh view; a recycled view already carries the holder
            // built for its type.
            int itemType = getItemViewType(position);

			switch(itemType)
			{
				case 0:
					convertView = mInflater.inflate(mResource, parent, false);
					viewHolder = createItemViewHolder(convertView);

					// Store event listeners in the holder instead of the item view
					viewHolder.setOnImageOverlayClickListener(mOnItemImageOverlayClickListener);
					viewHolder.setOnSelectClickListener(mOnItemClickListener);
					viewHolder.setOnShareClickListener(mOnItemShareClickListener);
					break;

				case 1:
                    convertView = mInflater.inflate(mSectionResource, parent, false);
					viewHolder = new ListSectionViewHolder(convertView, getBitmapMemoryCache());
					break;

				default:
					viewHolder = null;
					Assert.failUnhandledValue(TAG, itemType);
					break;
			}

			// Keeping the holder in the view's tag lets the else branch reuse it instead of
			// building a new one.
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder)convertView.getTag();

		// Every row, new or recycled, is rebound to the bundle now at its position.
		viewHolder.update(itemBundle);

		return convertView;
	}


	@Override
	public long getItemId(int position)
	{
		// A non-zero IdHash is the id; a missing or 0 IdHash falls back to the position, so a
		// bundle without IdHash at position 4 gets id 4. Positions past the end also fall back.
		if(hasStableIds() && (position < getCount()))
		{
			long idHash = getItem(position).getLong("IdHash", 0);
			return idHash == 0 ? position : idHash;
		}
		else
			return position;
	}



	@Override
	public boolean hasStableIds()
	{
		return true;
	}


	protected LayoutInflater getInflater()
	{
		return mInflater;
	}


	public BitmapMemoryCache getBitmapMemoryCache()
	{
		return mBitmapMemoryCache;
	}


	protected abstract ViewHolder createItemViewHolder(View convertView);


	public boolean isNpeEnabled()
	{
		return mNpeEnabled;
	}


	public void setBitmapMemoryCache(BitmapMemoryCache bitmapMemoryCache)
	{
		mBitmapMemoryCache = bitmapMemoryCache;
	}


	public void setNpeEnabled(boolean npeEnabled)
	{
		mNpeEnabled = npeEnabled;
	}


	public void setSectionViewResource(int sectionResource)
	{
		mSectionResource = sectionResource;
	}


	public void setOnItemClickListener(View.OnClickListener listener)
	{
		mOnItemClickListener = listener;
	}


	public void setOnItemImageOverlayClickListener(View.OnClickListener listener)
	{
		mOnItemImageOverlayClickListener = listener;
	}


	public void setOnItemShareClickListener(View.OnClickListener listener)
	{
		mOnItemShareClickListener = listener;
	}
}
