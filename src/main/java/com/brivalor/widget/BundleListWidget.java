/*
 * Shows a list of item Bundles that come from the arguments, from saved state or from an optional
 * Parser reading a data Uri. The items are kept in mItems. refreshList sorts mItems with an
 * optional comparator and copies them into mItemsWithSections, adding a header Bundle wherever the
 * section label changes. The adapter displays mItemsWithSections, so every click and selection
 * position indexes that list, not mItems. Clicks inside a row are traced back through the row's
 * ViewHolder tag to a position. They are then passed to subclass hooks, or to a parent widget that
 * implements OnListItemSelectedListener. The adapter, comparator and parser are created in
 * onActivityCreated, so a refreshList that runs earlier rebuilds the lists without sorting and
 * without notifying an adapter.
 */
package com.brivalor.widget;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.brivalor.data.ListSectionBundle;
import com.brivalor.data.SortBundle;
import com.brivalor.data.TdBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.ListUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Abstract implementation of the ListWidget class based on a BundleArrayAdapter
 * 
 *
 */
public abstract class BundleListWidget extends ListWidget {

	/**
	 * Null until onActivityCreated sets it. While it is null, or while mSortBundle is null,
	 * refreshList keeps mItems in their current order.
	 */
	private TdBundle.Comparator mComparator;
	private Parser mDataParser;
	private Uri mDataUri;
	private OnListItemSelectedListener mListItemSelectedListener;
	/**
	 * The raw items, without section headers. These are what gets saved into state and what
	 * setItems, addItem and removeItem change.
	 */
	private ArrayList<Bundle> mItems;
	/**
	 * The adapter's backing list. The same instance is handed to the adapter, so refreshList
	 * clears and refills it in place instead of replacing it.
	 */
	private ArrayList<Bundle> mItemsWithSections = new ArrayList<>();
	private Bundle mSortBundle;
	/**
	 * Passed to the comparator before each sort. Subclasses can refresh it in updateOnTopItemIds,
	 * which refreshList calls first.
	 */
	private HashSet<String> mOnTopItemIds;


	public interface OnListItemSelectedListener {
		void onListItemSelected(BundleListWidget widget, Bundle listItemBundle, int pos);
	}

	public BundleListWidget() {

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments, so a recreated widget keeps the items, Uri and sort
		// order that changed after creation, for example through setItems or sortList.
		final Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
		if(bundle != null) {
			mItems = bundle.getParcelableArrayList("BundleArrayList");
			mDataUri = bundle.getParcelable("DataUri");
			mSortBundle = bundle.getBundle("SortBundle");
		} 
		// mItems must never be null: onActivityCreated calls isEmpty() and setItems calls clear()
		// on it without a check.
		if(mItems == null) {
			mItems = new ArrayList<>();
		}

	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Check if the parent widget implement the selection interface
		final Widget parentWidget = getParentWidget();
		// Without this listener, list clicks are never reported as selections and the choice mode
		// is left unchanged.
		if(parentWidget instanceof OnListItemSelectedListener) {
			mListItemSelectedListener = (OnListItemSelectedListener) parentWidget;
		}
	}



	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentView, Bundle savedInstanceState) {
		final View view = super.onCreateView(layoutInflater, parentView, savedInstanceState);
		// onAttach runs before onCreateView in the fragment lifecycle, so the listener is already
		// known here and single choice can be applied.
		updateListChoiceMode();
		return view;
	}



	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created before the first refreshList below, so the initial list is sorted when a sort
		// bundle exists.
		mComparator = createListComparator();

		final BundleArrayAdapter adapter = createBundleArrayAdapter(getActivity(), getListItemLayoutId(), mItemsWithSections);
		adapter.setBitmapMemoryCache(getBitmapMemoryCache());
		adapter.setSectionViewResource(getListSectionLayoutId());
		setListAdapter(adapter);

		// Forward a click inside an item as a click on the whole list item
		adapter.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AbsListView listView = getAbsListView();
				if(listView != null) {
					// The position is looked up in mItemsWithSections from the Bundle held by the
					// view's ViewHolder tag. The view is then replaced by its row root, so the
					// list sees a click on the whole row.
					final int pos = getListItemIdx(view);
					view = ListUtil.getListItemRoot(view);
					listView.performItemClick(view, pos, pos);
				}
			}
		});
		
		// Trigger the image overlay click action
		adapter.setOnItemImageOverlayClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AbsListView listView = getAbsListView();
				if(listView != null) {
					final int pos = getListItemIdx(view);
					// The index addresses mItemsWithSections, the same list the adapter shows, so
					// section headers count as positions.
					final Bundle bundle = mItemsWithSections.get(pos);
					onListItemImageOverlayClick(listView, view, pos, bundle);
				}
			}
		});
		
		
		// Trigger the share action
		adapter.setOnItemShareClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AbsListView listView = getAbsListView();
				if(listView != null) {
					final int pos = getListItemIdx(view);
					final Bundle bundle = mItemsWithSections.get(pos);
					onListItemShareClick(listView, view, pos, bundle);
				}
			}
		});

		// Create a data parser if one was defined
		Assert.assertNull(mDataParser);
		// onDestroyView releases the parser and sets it to null, so each new view lifecycle gets a
		// fresh parser.
		mDataParser = createListDataParser(getActivity());
		if(mDataParser != null) {
			mDataParser.setParserListener(new Parser.ParserListener() {
				@Override
				public void onParseSuccess(Parser parser) {
					BundleListWidget.this.onListDataParseSuccess(parser);
				}
				@Override
				public void onParseFailed(Parser parser, Parser.Result errorResult) {
					// A failed parse empties the list through setItems(null), which also ends the
					// loading state, before the subclass hook runs.
					BundleListWidget.this.setItems(null);
					BundleListWidget.this.onListDataParseFailed(parser, errorResult);
				}
				@Override
				public void onParseCancelled(Parser parser) {
					BundleListWidget.this.onListDataParseCancelled(parser);
				}
			});
		}

		// Get data if the list is empty
		if(mItems.isEmpty()) {
			// Loads only when there is nothing restored or passed in. initListData either starts
			// an async parse or, when there is no parser or Uri, calls setItems(null) to end
			// loading.
			initListData();
		} else {
			refreshList();
			setListLoading(false);
		}

		// Runs after the items are in place, so a selection given by bundle or id can be resolved
		// to a position.
		initSelection(savedInstanceState);
	}



	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Only the raw items are saved. refreshList rebuilds the list with sections from them.
		bundle.putParcelableArrayList("BundleArrayList", mItems);
		bundle.putParcelable("DataUri", mDataUri);
		bundle.putBundle("SortBundle", mSortBundle);
	}


	@Override
	public void onDestroyView() {

		// Released before the view goes away, so a pending parse doesn't report into a destroyed
		// view.
		if(mDataParser != null) {
			mDataParser.release();
			mDataParser = null;
		}

		super.onDestroyView();
	}
	
	
	@Override
	public void onDetach() {
		mListItemSelectedListener = null;
		super.onDetach();
	}




	@Override
	public boolean shouldBeDisplayed(Bundle appBundle, Bundle stationBundle, Bundle widgetArgs) {

		if(widgetArgs != null) {
			final ArrayList<Bundle> arrayList = widgetArgs.getParcelableArrayList("BundleArrayList");
			final Uri uri = widgetArgs.getParcelable("DataUri");
			// For example, an empty item list with no Uri returns false, and an Uri alone returns
			// true.
			return (arrayList != null && !arrayList.isEmpty()) || (uri != null);
		}

		return false;
	}


	public void onListDataParseCancelled(Parser parser) {

	}


	public void onListDataParseFailed(Parser parser, Parser.Result errorResult) {
	}


	@Override
	public void onListItemClick(AbsListView listView, View view, int position, long id) {

		// The position includes section headers, so a click on a header passes the header bundle.
		final Bundle itemBundle = mItemsWithSections.get(position);
		onListItemClick(listView, view, position, itemBundle);
	}


	public void onListDataParseSuccess(Parser parser) {

	}

	/**
	 * The adapter receives the live mItemsWithSections list and must draw from it.
	 */
	protected abstract BundleArrayAdapter createBundleArrayAdapter(Context context, int layoutResId, ArrayList<Bundle> items);

	
	/**
	 * You need to implement this method to support list sections. Otherwise, return null.
	 * @param item The list item.
	 * @return The section label for this item.
	 */
	protected String getItemSectionLabel(Bundle item) {
		// If null is returned for every item, no headers are added even when hasSections() is
		// true.
		return null;
	}


	protected TdBundle.Comparator createListComparator() {
		return null;
	}


	protected void initListComparator(TdBundle.Comparator comparator) {
		if(comparator != null) {
			// The sort bundle and on-top ids are reapplied before every sort, so changes made
			// through sortList or setOnTopItemIds take effect.
			comparator.setSortBundle(mSortBundle);
			comparator.setOnTopItemIds(getOnTopItemIds());
		}
	}


	// You can change the list items without an app restart.
	public void setItems(ArrayList<Bundle> items) {

		mItems.clear();
		if(items != null) {
			// mItems is refilled in place, so a list obtained earlier from getItems sees the new
			// contents. A null argument just empties it.
			mItems.addAll(items);
		}
		refreshList();
		setListLoading(false);
	}
	
	
	public void addItem(Bundle item) {
		if(mItems != null && item != null) {
			// The item is appended, but refreshList sorts again, so it ends up last only when no
			// comparator and sort bundle apply.
			mItems.add(item);
			refreshList();
		}
	}
	
	
	public void removeItem(Bundle item) {
		if(mItems != null && item != null) {
			// idx indexes mItemsWithSections. When only the Id matched, the instance stored there
			// is removed from mItems, not the argument.
			final int idx = getListItemIdx(item);
			if(idx != -1) {
				// The index refers to the list with sections
				mItems.remove(mItemsWithSections.get(idx));
				refreshList();
			}
		}
	}
	
	
	// Section support
	public boolean hasSections() {
		// Sections are on only when a section layout is given. A result of 0 means a flat copy of
		// mItems.
		return getListSectionLayoutId() != 0;
	}
	
	
	public HashSet<String> getOnTopItemIds() {
		return mOnTopItemIds;
	}
	
	
	public void setOnTopItemIds(HashSet<String> onTopItemIds) {
		mOnTopItemIds = onTopItemIds;
	}
	
	
	public void updateOnTopItemIds() {
		
	}


	// Sorts the items, rebuilds the list with sections and refreshes the UI
	public void refreshList() {

		// Cleared first, so headers from an earlier pass never survive.
		mItemsWithSections.clear();
		
		// Update the on top items.
		updateOnTopItemIds();

		// Sort the items
		if(mComparator != null && mSortBundle != null) {
			initListComparator(mComparator);
			// Sorts mItems in place, so getItems() also reflects the sorted order.
			Collections.sort(mItems, mComparator);
		}

		if(hasSections()) {
			String curSection = null;
			for(Bundle item : mItems) {
				final String itemSection = getItemSectionLabel(item);
				// A header is added only when the label differs from the previous non-null label.
				// Example: labels A, A, null, B, A give [hdrA, a1, a2, n, hdrB, b, hdrA, a3]. A
				// null label adds no header and keeps curSection.
				if(itemSection != null && !itemSection.equals(curSection)) {
					curSection = itemSection;
					final Bundle sectionBundle = new Bundle();
					sectionBundle.putString("Text1", curSection);
					// Header bundles carry "Text1" and no "Id" is put on them, so id lookups do
					// not match them.
					ListSectionBundle.normalize(sectionBundle);
					mItemsWithSections.add(sectionBundle);
				}
				mItemsWithSections.add(item);
			}
		} else {
			mItemsWithSections.addAll(mItems);
		}

		// The adapter is null before onActivityCreated. In that case only the lists are rebuilt.
		if(getBundleArrayAdapter() != null) {
			getBundleArrayAdapter().notifyDataSetChanged();
			updateListChoiceMode();
		}
	}


	// You can change the sort bundle which will also refresh the list
	public Bundle getSortBundle() {
		return mSortBundle;
	}


	public void sortList(Bundle sortBundle) {
		// Equal sort bundles, as judged by SortBundle.equals, skip the re-sort and the refresh.
		if(!SortBundle.equals(mSortBundle, sortBundle)) {
			mSortBundle = sortBundle;
			refreshList();
		}
	}


	public BundleArrayAdapter getBundleArrayAdapter() {
		return (BundleArrayAdapter) getListAdapter();
	}


	public void onListItemClick(AbsListView listView, View view, int idx, Bundle listItemBundle) {

		// Item selection from the parent activity if list selections are enabled
		if(mListItemSelectedListener != null && getListChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
			mListItemSelectedListener.onListItemSelected(this, listItemBundle, idx);
		}
	}

	/**
	 * Called when the share button of a list item is clicked.
	 */
	public void onListItemShareClick(AbsListView listView, View view, int pos, Bundle bundle) {
	}

	
	public void onListItemImageOverlayClick(AbsListView listView, View view, int pos, Bundle bundle) {
		
	}
	

	/**
	 * Returns the parser used to load the list data, or null if there is none.
	 */
	protected Parser createListDataParser(Context context) {
		return null;
	}


	protected void initListData() {

		// Both a parser and an Uri are needed. Otherwise the list is emptied at once and loading
		// ends.
		if(mDataParser != null && mDataUri != null) {
			mDataParser.setUri(mDataUri);
			mDataParser.parseAsync();
		} else {
			setItems(null);
		}
	}


	public ArrayList<Bundle> getItems() {
		return mItems;
	}


	public void setListDataUri(Uri uri) {
		mDataUri = uri;
	}
	
	
	public final void setSelectedItem(Bundle bundle) {
		
		final int idx = getListItemIdx(bundle);
		setListSelectedIdx(idx);
	}
	
	
	public final void setSelectedItem(String id) {
		
		final int idx = getListItemIdxFromId(id);
		setListSelectedIdx(idx);
	}

	
	private void initSelection(Bundle savedInstanceState) {
		
		// Set the default selection
		final Bundle args = getArguments();
		// Only on first creation, with no saved state, and only when items are already present.
		if(args != null && savedInstanceState == null && !mItems.isEmpty()) {
			
			// Select a specific item

			// In case if we choose to highlight an item by providing its bundle or id
			final Bundle selectedItemBundle = args.getBundle("SelectedItemBundle");
			if(selectedItemBundle != null) {
				setSelectedItem(selectedItemBundle);
				
			} else {
				final String selectedIdStr = args.getString("SelectedItemId");
				if(!StringUtil.isNullOrEmpty(selectedIdStr)) {
					setSelectedItem(selectedIdStr);
					
				} else {
					// In case if we choose to highlight an item by providing its hardcoded index.
					final int selectedIdx = args.getInt("SelectedItemId", -1);
					if(selectedIdx != -1) {
						setListSelectedIdx(selectedIdx);
					}
				}
			}
		}
	}



	private static Bundle getListItem(View view) {

		if(view != null) {
			try {
				// A tag that is not a ViewHolder throws ClassCastException. That is reported
				// through Assert.fail, and the method returns null.
				final ViewHolder holder = (ViewHolder) view.getTag();
				if(holder != null) {
					return holder.getBundle();		
				}
			} catch(ClassCastException exception) {
				Assert.fail("BundleListWidget", exception);
			}
		}

		return null;
	}
	
	
	protected void updateListChoiceMode() {
		if(mListItemSelectedListener != null) {
			// This only switches to single choice and never switches back.
			setListChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		}
	}

	
	private int getListItemIdx(View view) {
		
		final Bundle bundle = getListItem(view);
		return getListItemIdx(bundle);
	}
	

	private int getListItemIdx(Bundle bundle) {

		// A match on the same instance is tried first. A bundle re-created with the same "Id"
		// still matches through the fallback below.
		if(bundle != null) {

			// Try to find the Bundle instance in the array list
			{
				final int count = mItemsWithSections.size();
				for(int i = 0; i < count; i++) {
					final Bundle itemBundle = mItemsWithSections.get(i);
					if(itemBundle == bundle) {
						return i;
					}
				}
			}

			// Fail back on searching via ID
			{
				final String id = bundle.getString("Id");
				return getListItemIdxFromId(id);
			}
		}
		return -1;
	}
	

	private int getListItemIdxFromId(String id) {

		// A null id gives -1, and null entries are skipped. With duplicate Ids, the first position
		// wins.
		if(id == null) {
			return -1;
		}

		final int count = mItemsWithSections.size();
		for(int i = 0; i < count; i++) {
			final Bundle itemBundle = mItemsWithSections.get(i);
			if(itemBundle != null) {
				final String itemId = itemBundle.getString("Id");
				if(id.equals(itemId)) {
					return i;
				}
			}
		}

		return -1;
	}

}
