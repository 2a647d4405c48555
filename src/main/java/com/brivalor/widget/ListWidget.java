/*
 * Base for widgets built around a ListView or GridView. onCreateView finds the list, the optional
 * empty view, list container and loading view by fixed ids, adds an optional header, and routes
 * item clicks to onListItemClick. setListAdapter may be called before or after the view exists;
 * the adapter is stored, and onCreateView sets it again on each new list view. Every new view
 * starts in the loading state with the list hidden, and a subclass calls setListLoading(false) to
 * fade the list in and request focus on it. Choice-mode and selection calls use the AbsListView
 * API from API 11 and fall back to ListView-only calls before that.
 */
package com.brivalor.widget;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivalor.util.Assert;

public abstract class ListWidget extends Widget {
    /**
     * Null when the layout has no list id or after onDestroyView, so every method checks it before
     * use.
     */
    private AbsListView mAbsListView;
    /**
     * Unlike the view fields, this survives view recreation and is set again on the next list
     * view.
     */
    private ListAdapter mListAdapter;
    private View mListHeader;
    private View mListContainer;
    /**
     * Records which container is showing, so setListLoading animates only on a real change.
     */
    private boolean mLoading;
    private View mLoadingContainer;
    /**
     * Bound to the looper of the thread that constructs the fragment; the focus request is posted
     * through it and removed in onDestroyView.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mRequestListFocus = new Runnable() {
        public void run() {
            // The runnable runs after the post returns, so the view may be gone by then; the null
            // check covers that case.
            if (mAbsListView != null) {
                mAbsListView.focusableViewAvailable(mAbsListView);
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast holds because this listener is only attached to mAbsListView.
            onListItemClick((AbsListView) parent, view, position, id);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Init the main list
        mAbsListView = (AbsListView) view.findViewById(R.id.widgetLib_listWidget_listView);
        if (mAbsListView != null) {
            mAbsListView.setOnItemClickListener(mOnItemClickListener);
            if (mAbsListView instanceof ListView) {
                ListView listview = (ListView) mAbsListView;
                // Lets focusable views inside rows take focus, not only whole rows.
                listview.setItemsCanFocus(true);
            }

            // Optional view to display when the main list is empty
            View emptyView = view.findViewById(R.id.widgetLib_listWidget_view_empty);
            if (emptyView != null) {
                mAbsListView.setEmptyView(emptyView);
            }
        }

        // Optional list header
        int listHeaderLayoutId = getListHeaderLayoutId();
        // Headers are added only to a ListView, because GridView has no header API.
        if (listHeaderLayoutId != 0 && (mAbsListView != null) && (mAbsListView instanceof ListView)) {
            final ListView listview = (ListView) mAbsListView;
            mListHeader = inflater.inflate(listHeaderLayoutId, null);

            if (mListHeader != null && listview != null) {
                // A list that already has a header keeps it, so at most one header is added.
                if (listview.getHeaderViewsCount() <= 0) {
                    // The false argument makes the header row not selectable.
                    listview.addHeaderView(mListHeader, null, false);
                }
            }
        }

        // A new list view gets the adapter set before it existed, or kept from the last view
        if (mAbsListView != null && mListAdapter != null) {
            // This runs after addHeaderView, which older platforms require to be called before
            // setAdapter.
            mAbsListView.setAdapter(mListAdapter);
        }

        // Optional view container for the main list
        // Used by ListWidget.setListLoading()
        mListContainer = view.findViewById(R.id.widgetLib_listWidget_view_listContainer);
        if (mListContainer != null) {
            // The view starts in the loading state without animation, matching mLoading set to
            // true below, so the first setListLoading(false) performs the swap.
            mListContainer.setVisibility(View.GONE);
        }

        // Optional view displayed while the list is loading
        mLoadingContainer = view.findViewById(R.id.widgetLib_listWidget_view_loading);
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(View.VISIBLE);
        }
        mLoading = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending focus request, so it cannot run after the view is torn down.
        mHandler.removeCallbacks(mRequestListFocus);

        if (mAbsListView != null) {
            mAbsListView.setOnItemClickListener(null);
            mAbsListView = null;
        }

        mListHeader = null;
        mListContainer = null;
        mLoadingContainer = null;
        super.onDestroyView();
    }

    /**
     * Empty by default; subclasses override it. On a ListView with a header, position counts the
     * header row too.
     */
    public void onListItemClick(AbsListView absListView, View v, int position, long id) {
    }

    public AbsListView getAbsListView() {

        return mAbsListView;
    }

    public ListAdapter getListAdapter() {

        return mListAdapter;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        // Passing the same instance again does nothing. With no list view yet, the adapter is only
        // stored, and onCreateView sets it on the list view.
        if (mListAdapter != listAdapter) {
            mListAdapter = listAdapter;

            if (mAbsListView != null) {
                // Before API 11 setAdapter is reached through a cast to ListView or GridView; any
                // other AbsListView type gets no adapter there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mAbsListView.setAdapter(listAdapter);
                } else {
                    if (mAbsListView instanceof ListView) {
                        ((ListView) mAbsListView).setAdapter(listAdapter);
                    } else if (mAbsListView instanceof GridView) {
                        ((GridView) mAbsListView).setAdapter(listAdapter);
                    }
                }
            }
        }
    }

    /**
     * A call with the current state does nothing. Either container may be absent, in which case
     * only the other one animates.
     */
    public void setListLoading(boolean loading) {

        // Only if the state has changed
        if (mLoading != loading) {
            mLoading = loading;

            if (mLoading) {
                // Hide the list, show the loading view.
                hideContainer(mListContainer);
                showContainer(mLoadingContainer);
            } else {
                // Show the list, hide the loading view.
                hideContainer(mLoadingContainer);
                showContainer(mListContainer);
                // Focus is requested only after the list becomes visible, and the request is
                // posted rather than run at once.
                requestListFocus();
            }
        }
    }

    /**
     * Returns CHOICE_MODE_SINGLE when there is no list or the platform cannot report the mode, so
     * a GridView on Android 2.x reports single choice whatever it is set to.
     */
    public int getListChoiceMode() {

        if (mAbsListView != null) {
            // ListView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return mAbsListView.getChoiceMode();
            } else if (mAbsListView instanceof ListView) {
                return ((ListView) mAbsListView).getChoiceMode();
            }

            // GridView
            // API level 11 is not available on Android 2.x, even with support library
            else if (mAbsListView instanceof GridView) {
                Log.i(getTag(), "getChoiceMode() is not available for GridView on android 2.x");
            } else {
                // Reached only before API 11 for an AbsListView that is neither a ListView nor a
                // GridView.
                Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }

        return AbsListView.CHOICE_MODE_SINGLE;
    }

    /**
     * With no list view the mode is dropped, not stored, so a call before onCreateView has no
     * effect.
     */
    public void setListChoiceMode(int choiceMode) {
        if (mAbsListView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // ListView + GridView
                mAbsListView.setChoiceMode(choiceMode);
            } else {
                // ListView
                if (mAbsListView instanceof ListView) {
                    ((ListView) mAbsListView).setChoiceMode(choiceMode);
                }
                // GridView
                // API level 11 is not available on Android 2.x, even with support library
                else if (mAbsListView instanceof GridView) {
                    Log.i(getTag(), "setChoiceMode() is not available for GridView on android 2.x");
                } else {
                    Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
                }
            }
        }
    }

    protected void requestListFocus() {
        mHandler.post(mRequestListFocus);
    }


    /**
     * Subclasses name the row layout that is used when the arguments give none.
     */
    protected abstract int getDefaultListItemLayoutId();


    // Protected overridables
    // These methods should be overridden if a widget use lists
    protected int getDefaultListSectionLayoutId() {

        return 0;
    }


    /**
     * getInt returns 0 for a missing key, so a missing key and an explicit 0 both fall back to the
     * default; for example, args without "ListItemLayoutId" give getDefaultListItemLayoutId().
     */
    public final int getListItemLayoutId() {
        Bundle args = getArguments();
        if (args != null) {
            // Try to find the layout id defined in the arguments
            int layoutId = args.getInt("ListItemLayoutId");
            if (layoutId != 0) {
                return layoutId;
            }
        }

        return getDefaultListItemLayoutId();
    }

    /**
     * Same lookup as the item layout; with neither an argument nor an override the result is 0.
     */
    public final int getListSectionLayoutId() {
        Bundle args = getArguments();
        if (args != null) {
            // Try to find the layout id defined in the arguments
            int layoutId = args.getInt("ListSectionLayoutId");
            if (layoutId != 0) {
                return layoutId;
            }
        }

        return getDefaultListSectionLayoutId();
    }


    //============================================================================================
    // Selection Management
    //
    public final void clearListSelection() {
        if (mAbsListView != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAbsListView.clearChoices();
            } else if (mAbsListView instanceof ListView) {
                ((ListView) mAbsListView).clearChoices();
            } else if (mAbsListView instanceof GridView) {
                Log.i(getTag(), "clearChoices() is not available for GridView on android 2.x");
            } else {
                Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }
    }

    /**
     * A negative index clears all choices instead of checking a row. Otherwise idx is checked, and
     * in single-choice mode that also unchecks the row that was checked before.
     */
    public final void setListSelectedIdx(int idx) {
        if (mAbsListView != null) {
            if (idx < 0) {
                clearListSelection();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mAbsListView.setItemChecked(idx, true);
                } else if (mAbsListView instanceof ListView) {
                    ((ListView) mAbsListView).setItemChecked(idx, true);
                } else if (mAbsListView instanceof GridView) {
                    Log.i(getTag(), "setItemChecked() is not available for GridView on android 2.x");
                } else {
                    Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
                }
            }
        }
    }


    /**
     * Called from onCreateView; a result of 0 means no header, and the caller skips inflating one.
     */
    private int getListHeaderLayoutId() {
        // Get the arguments
        Bundle args = getArguments();
        if (args != null) {
            // Try to find the layout id defined in the arguments
            int layoutId = args.getInt("ListHeaderLayoutId");
            if (layoutId != 0) {
                return layoutId;
            }
        }

        return getDefaultListHeaderLayoutId();
    }

    protected int getDefaultListHeaderLayoutId() {
        return 0;
    }

    /**
     * Restarts a fade-in on each call, even when the container is already visible; null containers
     * are ignored.
     */
    private void showContainer(View container) {
        if (container != null) {
            Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            container.startAnimation(showAnimation);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE also removes the hidden container from layout, so the visible one can take its space.
     */
    private void hideContainer(View container) {
        if (container != null) {
            Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            container.startAnimation(hideAnimation);
            container.setVisibility(View.GONE);
        }
    }
}
