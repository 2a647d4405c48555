/*
 * Hosts a ViewPager whose pages are nested widgets, with a nested WidgetManager holding the page
 * list and the selection that the adapter reads. A swipe in the pager selects the same index in
 * the manager, and a selection in the manager moves the pager, so both stay in step whichever side
 * starts the change. The manager is created in onActivityCreated, after onCreateView has looked up
 * the pager, and the adapter is only built when that pager exists. onDestroyView tears both down,
 * and subclasses react to list and selection changes through two abstract hooks.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class WidgetPagerWidget extends Widget
{
	/**
	 * Built in onActivityCreated, released and nulled in onDestroyView; the public page methods
	 * check it for null, so outside that window they return null or 0 or do nothing.
	 */
	private WidgetManager mNestedWidgetManager;
	private WidgetPagerAdapter mWidgetPagerAdapter;
	private ViewPager mWidgetPager;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The pager is optional: a view without a child of id widget_frame yields null, and then
		// no listener or adapter is attached.
		mWidgetPager = (ViewPager) view.findViewById(android.R.id.widget_frame);
		if(mWidgetPager != null)
		{
			mWidgetPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				// A swipe is forwarded to the manager, which can in turn fire the selection
				// listener registered in onActivityCreated; the manager may still be null here
				// because onCreateView runs before onActivityCreated.
				public void onPageSelected(int idx)
				{
					if(mNestedWidgetManager != null)
						mNestedWidgetManager.selectWidgetByIdx(idx);
				}

				public void onPageScrollStateChanged(int state)
				{
				}
			});
		}

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The manager is given the same bundle that onSaveInstanceState later passes to it.
		mNestedWidgetManager = new WidgetManager(getActivity(), savedInstanceState);

		mNestedWidgetManager.addOnWidgetListChangedListener(new WidgetManager.OnWidgetListChangedListener() {
			public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList)
			{
				// The adapter reads count and args from the manager on demand, so notifying it
				// makes the pager re-query getItemPosition for each page.
				if(mWidgetPagerAdapter != null)
					mWidgetPagerAdapter.notifyDataSetChanged();

				onNestedWidgetListChanged(widgetManager, widgetArgsList);
			}
		});

		mNestedWidgetManager.addOnWidgetSelectedListener(new WidgetManager.OnWidgetSelectedListener() {
			public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx)
			{
				// Smooth-scrolls to the page; when the change started from a swipe the pager is
				// already on idx.
				if(mWidgetPager != null)
					mWidgetPager.setCurrentItem(idx, true);

				onNestedWidgetSelected(widgetManager, widgetArgs, idx);
			}
		});

		if(mWidgetPager != null)
		{
			// The child fragment manager makes the page fragments children of this widget, and
			// this widget's tag is used to build each page's tag.
			mWidgetPagerAdapter = new WidgetPagerAdapter(getActivity(), getChildFragmentManager(), mNestedWidgetManager, getTag());
			mWidgetPager.setAdapter(mWidgetPagerAdapter);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The manager's state goes into the same bundle as the widget's own state.
		if(mNestedWidgetManager != null)
			mNestedWidgetManager.onSaveInstanceState(outState);
	}


	@Override
	public void onDestroyView()
	{
		// Release the manager and detach the adapter and page listener before super, so no
		// callback reaches a pager or adapter once the view is gone.
		if(mNestedWidgetManager != null)
		{
			mNestedWidgetManager.release();
			mNestedWidgetManager = null;
		}

		if(mWidgetPager != null)
		{
			mWidgetPager.setAdapter(null);
			mWidgetPager.setOnPageChangeListener(null);
			mWidgetPager = null;
		}
		mWidgetPagerAdapter = null;

		super.onDestroyView();
	}


	protected int getDefaultLayoutId()
	{
		return R.layout.widgetlib_widgetpager;
	}


	protected int getLabelId()
	{
		return R.string.widgetLib_widgetPager_label;
	}


	/**
	 * Forwarded to the manager, which can fire the list listener that refreshes the adapter;
	 * before onActivityCreated the call is dropped.
	 */
	public void setNestedWidgetArgsList(ArrayList<Bundle> widgetArgsList)
	{
		if(mNestedWidgetManager != null)
			mNestedWidgetManager.setWidgetArgsList(widgetArgsList);
	}


	/**
	 * Find a nested widget using its widget args.
	 */
	public Widget findNestedWidget(Bundle widgetArgs)
	{
		String tag;
		Widget widget;

		if(null == widgetArgs)
			widget = null;
		else
		{
			// Pages are added to the child fragment manager, so the lookup goes there; a null args
			// bundle, or args with no added page, give null.
			tag = makeNestedWidgetTag(widgetArgs);
			widget = (Widget) getChildFragmentManager().findFragmentByTag(tag);
		}

		return widget;
	}


	/**
	 * Called after the adapter has been notified of the new list.
	 */
	protected abstract void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList);


	/**
	 * Called after the pager has been asked to scroll to idx.
	 */
	protected abstract void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx);


	public Bundle getSelectedPageWidgetArgs()
	{
		return mNestedWidgetManager == null ? null : mNestedWidgetManager.getSelectedWidgetArgs();
	}


	public int getSelectedPageIdx()
	{
		// Falls back to 0 without a manager; goToNextPage then asks for page 1, which goToPage
		// drops since there is no manager.
		return mNestedWidgetManager == null ? 0 : mNestedWidgetManager.getSelectedWidgetIdx();
	}


	public int getPageCount()
	{
		return mNestedWidgetManager == null ? 0 : mNestedWidgetManager.getWidgetCount();
	}


	public void goToPage(int idx)
	{
		if(null != mNestedWidgetManager)
		{
			// Out-of-range indices are ignored, so stepping past either end does nothing: with 3
			// pages and page 2 selected, goToNextPage asks for 3 and the selection stays.
			if(idx >= 0 && idx < mNestedWidgetManager.getWidgetCount())
				mNestedWidgetManager.selectWidgetByIdx(idx);
		}
	}


	public void goToFirstPage()
	{
		goToPage(0);
	}


	public void goToNextPage()
	{
		goToPage(getSelectedPageIdx() + 1);
	}


	public void goToPreviousPage()
	{
		goToPage(getSelectedPageIdx() - 1);
	}


	/**
	 * Maps manager positions to nested widget fragments, re-attaching a fragment when one with the
	 * page's tag already exists and creating one from the page's args otherwise. Add, attach and
	 * detach calls are collected into one transaction that finishUpdate commits.
	 */
	private static class WidgetPagerAdapter extends PagerAdapter
	{
		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private final WidgetManager mWidgetManager;
		/**
		 * Opened lazily by the first instantiateItem or destroyItem of an update, then committed
		 * and cleared by finishUpdate.
		 */
		private FragmentTransaction mCurTransaction;
		private final String mParentWidgetTag;


		public WidgetPagerAdapter(Context context, FragmentManager fm, WidgetManager nestedWidgetManager, String parentWidgetTag)
		{
			mContext = context;
			mFragmentManager = fm;
			mWidgetManager = nestedWidgetManager;
			mParentWidgetTag = parentWidgetTag;
		}


		public Object instantiateItem(ViewGroup container, int position)
		{
			if(null == mCurTransaction)
				mCurTransaction = mFragmentManager.beginTransaction();

			final Bundle widgetArgs = mWidgetManager.getWidgetArgs(position);
			final String tag = Widget.makeNestedWidgetTag(mParentWidgetTag, widgetArgs);

			Fragment fragment = mFragmentManager.findFragmentByTag(tag);
			// A page left earlier is only detached, so its fragment is still found under the same
			// tag and is re-attached instead of rebuilt.
			if(fragment != null)
				mCurTransaction.attach(fragment);
			else
			{
				fragment = Widget.instantiateFromBundle(mContext, widgetArgs);
				// The new fragment goes into the pager itself, using the container's id.
				mCurTransaction.add(container.getId(), fragment, tag);
			}

			return fragment;
		}


		public void destroyItem(ViewGroup container, int position, Object object)
		{
			if(null == mCurTransaction)
				mCurTransaction = mFragmentManager.beginTransaction();
			// Detach rather than remove keeps the fragment and its state in the manager so
			// instantiateItem can re-attach it.
			mCurTransaction.detach((Fragment)object);
		}


		@Override
		public void finishUpdate(ViewGroup container)
		{
			if(mCurTransaction != null)
			{
				// commitAllowingStateLoss lets the commit run even after the activity has saved
				// its state; executePendingTransactions then applies it at once so the page views
				// exist when the pager checks isViewFromObject.
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
		}


		public boolean isViewFromObject(View view, Object object)
		{
			// A page view belongs to the fragment whose root view it is.
			return ((Fragment) object).getView() == view;
		}


		public int getCount()
		{
			return mWidgetManager.getWidgetCount();
		}


		@Override
		public int getItemPosition(Object object)
		{
			// A page is matched by the widget Id of its args, which its tag is made from, so pages
			// of one class keep their own positions. An Id no longer listed gives POSITION_NONE so
			// the pager destroys the page.
			final String widgetId = ((Fragment) object).getArguments().getString("Id");
			int idx = mWidgetManager.getWidgetIdxWithId(widgetId);
			if(idx < 0) // 0 is a valid widget index
				idx = PagerAdapter.POSITION_NONE;
			return idx;
		}
	}
}
