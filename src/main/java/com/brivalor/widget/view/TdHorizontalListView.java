/*
 * Keeps a window of adapter views over a horizontal content coordinate space. Touch drags and
 * flings change mScrollOffset through scrollByPx(). layoutChildren() then drops the children that
 * left the screen into a per-type scrap, fetches new ones through obtainView() at either side,
 * clamps the offset at both ends of the content and places the children. Data set changes, adapter
 * swaps, attaching and size changes only set mDataChanged and request a layout, so the next
 * layoutChildren() recycles every child and rebuilds from mFirstPosition. Recycled children stay
 * attached to the window while in the scrap and are tracked in mDetachedViews until clearScrap()
 * or discardView() removes them for good.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.brivalor.widget.TritonApp;

import java.util.ArrayDeque;
import java.util.HashSet;

/**
 * A list that lays out the adapter's views side by side, from left to right, and scrolls
 * horizontally on touch (drag and fling). Only the visible items have a view; the views of the
 * items that leave the screen are given back to the adapter as convert views, by view type.
 * Items are not clicked and there is no selection. The background is skinned.
 */
public class TdHorizontalListView extends AdapterView<ListAdapter> implements Skinnable {

    /**
     * Built in the constructor from the XML attributes; it supplies getBackgroundResource() and is
     * told when the view leaves the window.
     */
    private SkinnableViewDelegate mSkinnableViewDelegate;

    private ListAdapter mAdapter;
    /**
     * Both callbacks only mark the data as changed; the observer is registered only while the view
     * is attached and an adapter is set.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            onDataSetChanged();
        }
    };
    /**
     * Guards against registering mDataSetObserver twice with the same adapter, and against
     * unregistering it when it was never registered.
     */
    private boolean mObserverRegistered;
    /**
     * Set by anything that makes the current children stale; the next layoutChildren() clears it
     * and recycles every child before refilling.
     */
    private boolean mDataChanged;

    /**
     * Content coordinates: item mFirstPosition starts at x = mFirstChildLeft, the following
     * children are contiguous, and the left edge of the list shows x = mScrollOffset. When there
     * is no child, (mFirstPosition, mFirstChildLeft) still anchors the content.
     */
    private int mFirstPosition;
    /**
     * Example: with mFirstPosition 3, mFirstChildLeft 300 and mScrollOffset 350, item 3 is drawn
     * starting 50 px left of the left padding edge, partly hidden.
     */
    private int mFirstChildLeft;
    private int mScrollOffset;

    /** Views removed from the layout, by view type, for reuse as convert views. */
    private final SparseArray<ArrayDeque<View>> mScrapViews = new SparseArray<ArrayDeque<View>>();
    /** The scrap views that were children: detached from the list, still attached to the window. */
    private final HashSet<View> mDetachedViews = new HashSet<View>();

    // Touch
    private final int mTouchSlop;
    /**
     * Fling thresholds in pixels per second, scaled for the display; onTouchEvent compares the
     * tracker's velocity against them.
     */
    private final int mMinimumFlingVelocity;
    private final int mMaximumFlingVelocity;
    private final Scroller mScroller;
    /**
     * Obtained on the first event that reaches onTouchEvent and recycled in endTouch(), so it is
     * null between gestures.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Where the current gesture went down; isHorizontalDrag() measures the movement from here
     * against the touch slop.
     */
    private float mDownX;
    private float mDownY;
    /**
     * The last x used for scrolling; it can hold a fraction, because each move consumes only the
     * rounded part of the distance.
     */
    private float mLastMotionX;
    private boolean mIsBeingDragged;
    /**
     * The scroller's x at the previous fling frame; fling() resets it to 0 because the scroller
     * starts at 0, so each frame scrolls by the difference.
     */
    private int mFlingLastX;

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset() returns false once the fling has ended, so a finished scroller
            // posts no further frame.
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                // Example: getCurrX() going 0, 40, 72 gives deltas of 40 and then 32, each applied
                // as a relative scroll.
                int delta = x - mFlingLastX;
                mFlingLastX = x;

                // scrollByPx() stops the scroller when an end is reached.
                scrollByPx(delta);
                // A new frame is posted only while the scroller runs; stopFling() removes any
                // frame still pending.
                if (!mScroller.isFinished()) {
                    ViewCompat.postOnAnimation(TdHorizontalListView.this, this);
                }
            }
        }
    };


    public TdHorizontalListView(Context context) {
        this(context, null);
    }

    public TdHorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The delegate is created before skin(this), so it records the unskinned background.
     */
    public TdHorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The touch slop and the fling limits are read once, in pixels for this display.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(context);

        // Skinning delegate
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // The application context must be a TritonApp; the Layout Editor preview skips skinning.
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    // ----------------------------------------
    // AdapterView
    // ----------------------------------------

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets the adapter and scrolls back to the first item. null empties the list.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer must leave the old adapter before mAdapter is replaced, because
        // unregisterDataSetObserver() acts on mAdapter.
        unregisterDataSetObserver();

        // The old views belong to the old adapter.
        recycleAllChildren();
        clearScrap();

        mAdapter = adapter;
        mFirstPosition = 0;
        mFirstChildLeft = 0;
        mScrollOffset = 0;
        // A running fling would otherwise go on scrolling the new content.
        mScroller.forceFinished(true);
        // Makes the next layoutChildren() rebuild from position 0.
        mDataChanged = true;

        // Without a window, registration waits for onAttachedToWindow().
        if (getWindowToken() != null) {
            registerDataSetObserver();
        }
        requestLayout();
        invalidate();
    }

    /**
     * There is no selection.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * There is no selection.
     */
    @Override
    public void setSelection(int position) {
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no child this returns mFirstPosition - 1, for example -1 for an empty list.
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers with the current adapter, which setAdapter() may have set while the view had
        // no window; it does nothing without an adapter.
        registerDataSetObserver();
        // Changes made while detached were not observed.
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unregisterDataSetObserver();
        // The pending fling frame is dropped and the scroller stopped, so scrolling does not
        // resume on its own after a later reattach.
        removeCallbacks(mFlingRunnable);
        mScroller.forceFinished(true);
        // The scrap views are not children, so they are detached from the window here.
        clearScrap();
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    /**
     * Registers only with a non-null adapter and only once; mObserverRegistered records the
     * registration.
     */
    private void registerDataSetObserver() {
        if (mAdapter != null && !mObserverRegistered) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
            mObserverRegistered = true;
        }
    }

    /**
     * The flag is cleared even when there is no adapter, so a later registerDataSetObserver()
     * starts from a known state.
     */
    private void unregisterDataSetObserver() {
        if (mAdapter != null && mObserverRegistered) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mObserverRegistered = false;
    }

    private void onDataSetChanged() {
        // The first item shown stays in place; the views are rebuilt at the next layout.
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public int getCount() {
        // Returns 0 without an adapter, which makes layoutChildren() recycle all the children and
        // reset the anchor and the offset.
        return (mAdapter != null) ? mAdapter.getCount() : 0;
    }


    // ----------------------------------------
    // Measure and layout
    // ----------------------------------------

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without their own params get a wrap_content width and a match_parent height, so
        // they fill the height of the list.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Without an exact height, the list is as high as its first item (as a ListView is as wide
     * as its first item).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        int paddingWidth = getPaddingLeft() + getPaddingRight();

        int childWidth = 0;
        int childHeight = 0;
        // The first item is measured only when some dimension is not exact and the adapter has
        // items; with both dimensions exact, the adapter is not asked for a view here.
        if ((widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) && getCount() > 0) {
            // The view is obtained as a layout would and put into the scrap right after, so the
            // next layout can reuse it as a convert view.
            View child = obtainView(0);
            // With an unspecified height the child picks its own; otherwise it may use up to the
            // height minus the padding, never less than 0.
            int childHeightSpec = (heightMode == MeasureSpec.UNSPECIFIED)
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - paddingHeight), MeasureSpec.AT_MOST);
            measureChild(child, childHeightSpec);
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            addToScrap(child, mAdapter.getItemViewType(0));
        }

        // Example: a first item 120 px wide with padding 8 + 8 under AT_MOST 400 gives 136, since
        // resolveSize keeps the smaller of the wanted size and the spec size.
        int width = (widthMode == MeasureSpec.EXACTLY) ? widthSize
                : resolveSize(Math.max(childWidth + paddingWidth, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = (heightMode == MeasureSpec.EXACTLY) ? heightSize
                : resolveSize(Math.max(childHeight + paddingHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The children were measured for the old height.
        mDataChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutChildren();
    }

    /**
     * Drops the children that left the screen, adds the ones that entered it, keeps the content
     * within its ends and places the children.
     */
    private void layoutChildren() {
        int count = getCount();

        if (mDataChanged) {
            mDataChanged = false;
            // Every child goes to the scrap; the fill steps below fetch the views again from the
            // adapter as convert views.
            recycleAllChildren();
            // With several view types, the type of a position may have changed: the old views
            // can't be told apart any more.
            if (mAdapter != null && mAdapter.getViewTypeCount() > 1) {
                clearScrap();
            }
            if (count > 0 && mFirstPosition >= count) {
                // The list got shorter than the scrolled part: the last item is put at the left
                // edge, and the end clamp below brings the items before it back.
                mFirstPosition = count - 1;
                // Example: the data drops from 10 items to 4 while mFirstPosition is 7 and
                // mScrollOffset is 900; item 3 is anchored at x 900, and fillLeft and the clamp at
                // the end of the list bring back the earlier items.
                mFirstChildLeft = mScrollOffset;
            }
        }

        // An empty adapter leaves no children and resets the anchor, so the next non-empty data
        // starts at the first item.
        if (count == 0) {
            recycleAllChildren();
            mFirstPosition = 0;
            mFirstChildLeft = 0;
            mScrollOffset = 0;
            return;
        }

        // Children whose content changed (e.g. an image loaded) are measured again.
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child.isLayoutRequested()) {
                measureChild(child, getChildHeightSpec());
            }
        }

        int width = getListWidth();

        // The order matters: removing first keeps the anchor on a visible child, fillRight then
        // extends from the last child and fillLeft from the first.
        removeInvisibleChildren(width);
        fillRight(width, count);
        fillLeft(width);

        // The first item starts at 0: the content can't scroll before it.
        if (mFirstPosition == 0) {
            // Example: dragged past the start, with mFirstChildLeft 0 and mScrollOffset -40, the
            // offset is clamped to 0, any fling stops, and fillRight covers the 40 px that this
            // uncovers on the right.
            mScrollOffset -= mFirstChildLeft;
            mFirstChildLeft = 0;
            if (mScrollOffset < 0) {
                mScrollOffset = 0;
                mScroller.forceFinished(true);
                fillRight(width, count);
            }
        }

        // The last item ends at the right edge at most: the content can't scroll past it.
        if (getLastVisiblePosition() == count - 1) {
            // Example: content from 0 to 1000 in a list 400 px wide gives a maximum offset of 600.
            int maxScrollOffset = mFirstChildLeft + getChildrenWidth() - width;
            if (mScrollOffset > maxScrollOffset) {
                mScrollOffset = maxScrollOffset;
                mScroller.forceFinished(true);
                // Moving the offset back can uncover space on the left, which fillLeft fills with
                // earlier items.
                fillLeft(width);

                // When all the items fit, they start at the left edge.
                if (mFirstPosition == 0) {
                    // When all the content is narrower than the list, maxScrollOffset is negative
                    // (300 px of content in 400 px gives -100); this shift and the max with 0 put
                    // item 0 back at the left edge.
                    mScrollOffset = Math.max(mScrollOffset - mFirstChildLeft, 0);
                    mFirstChildLeft = 0;
                }
            }
        }

        positionChildren();
    }

    private int getListWidth() {
        // Never negative, even when the padding is wider than the view.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    /**
     * Children are laid side by side without gaps, so the sum of their measured widths is the span
     * of content they cover.
     */
    private int getChildrenWidth() {
        int total = 0;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            total += getChildAt(i).getMeasuredWidth();
        }
        return total;
    }

    /**
     * Works in content coordinates: a child is invisible when its right edge is at or before
     * mScrollOffset, or its left edge at or after mScrollOffset plus width, so a child that only
     * touches an edge is removed.
     */
    private void removeInvisibleChildren(int width) {
        // From the left
        while (getChildCount() > 0) {
            View first = getChildAt(0);
            int childWidth = first.getMeasuredWidth();
            if (mFirstChildLeft + childWidth <= mScrollOffset) {
                removeChildToScrap(first, mFirstPosition);
                // Only removals on the left move the anchor; removals on the right leave it in
                // place.
                mFirstChildLeft += childWidth;
                mFirstPosition++;
            } else {
                break;
            }
        }

        // From the right
        int right = mFirstChildLeft + getChildrenWidth();
        while (getChildCount() > 0) {
            int lastIndex = getChildCount() - 1;
            View last = getChildAt(lastIndex);
            int childWidth = last.getMeasuredWidth();
            if (right - childWidth >= mScrollOffset + width) {
                removeChildToScrap(last, mFirstPosition + lastIndex);
                right -= childWidth;
            } else {
                break;
            }
        }
    }

    private void fillRight(int width, int count) {
        int right = mFirstChildLeft + getChildrenWidth();
        // The next position to add is the one after the last child.
        int position = mFirstPosition + getChildCount();

        // Stops once the children reach the right edge of the visible area or the adapter runs out
        // of items.
        while (right < mScrollOffset + width && position < count) {
            View child = obtainView(position);
            addChild(child, -1);
            right += child.getMeasuredWidth();
            position++;

            // After a long jump, items left of the screen are skipped (the last one is kept, so
            // the end of the content is known).
            if (getChildCount() == 1 && right <= mScrollOffset && position < count) {
                removeChildToScrap(child, position - 1);
                // Example: after a jump of the offset to 5000 with no child shown and items 100 px
                // wide, each item is added, found left of the screen and dropped, moving the
                // anchor on, until one reaches past 5000.
                mFirstPosition = position;
                mFirstChildLeft = right;
            }
        }
    }

    private void fillLeft(int width) {
        // Adds items one at a time in front of the first child while it starts right of the
        // visible left edge and earlier items remain.
        while (mFirstChildLeft > mScrollOffset && mFirstPosition > 0) {
            mFirstPosition--;
            View child = obtainView(mFirstPosition);
            addChild(child, 0);
            mFirstChildLeft -= child.getMeasuredWidth();

            // After a long jump, items right of the screen are skipped.
            if (getChildCount() == 1 && mFirstChildLeft >= mScrollOffset + width) {
                // The anchor has already moved left, so mFirstPosition and mFirstChildLeft still
                // describe the start of the content even with no child attached.
                removeChildToScrap(child, mFirstPosition);
            }
        }
    }

    private void positionChildren() {
        // Converts content x to view x: the left padding edge shows content x mScrollOffset.
        int left = getPaddingLeft() + mFirstChildLeft - mScrollOffset;
        int top = getPaddingTop();

        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            // Every child is placed at the top padding, so a child shorter than the list stays
            // aligned to the top.
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            left += childWidth;
        }
    }

    private void addChild(View child, int index) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }

        // A view that was a child goes back without being attached to the window again.
        if (mDetachedViews.remove(child)) {
            attachViewToParent(child, index, params);
        } else {
            // The true argument keeps this call from requesting a layout, since it runs inside a
            // layout pass.
            addViewInLayout(child, index, params, true);
        }

        // Every added child, new or reused, is measured against the list's current height.
        measureChild(child, getChildHeightSpec());
    }

    /**
     * The children are measured against the height of the list.
     */
    private int getChildHeightSpec() {
        // Uses the laid-out height; onSizeChanged sets mDataChanged, so after a resize every child
        // is added and measured again.
        int availableHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        return MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
    }

    /**
     * Measures a child against the given height spec: a child with an exact width gets it, the
     * others their own width. MATCH_PARENT heights fill the spec, WRAP_CONTENT ones fit in it.
     */
    private void measureChild(View child, int heightSpec) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            child.setLayoutParams(params);
        }

        // Only a positive width in pixels is imposed; MATCH_PARENT and WRAP_CONTENT are negative
        // and leave the width to the child.
        int childWidthSpec = (params.width > 0)
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int childHeightSpec;
        int specSize = MeasureSpec.getSize(heightSpec);
        // Example: a list 200 px high with padding 10 + 10 gives an exact spec of 180; a
        // MATCH_PARENT child is then 180 px high, a WRAP_CONTENT child at most 180, and a child
        // asking for 50 px exactly 50.
        if (params.height > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            // From onMeasure with an unspecified height, the child is measured without a limit
            // whatever height it asks for.
            childHeightSpec = heightSpec;
        } else if (params.height == LayoutParams.MATCH_PARENT && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.AT_MOST);
        }

        child.measure(childWidthSpec, childHeightSpec);
    }


    // ----------------------------------------
    // Recycling
    // ----------------------------------------

    /**
     * Like a ListView, the children that leave the screen are detached from the list but stay
     * attached to the window, so reusing them costs no detach/attach (which would stop their
     * image loads and skin updates). clearScrap() really removes them.
     */
    private View obtainView(int position) {
        // A negative type such as ITEM_VIEW_TYPE_IGNORE skips the scrap, so no convert view is
        // offered.
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0) {
            ArrayDeque<View> scrap = mScrapViews.get(type);
            if (scrap != null) {
                // poll() takes the oldest scrap view of this type, or null when the queue is
                // empty.
                convertView = scrap.poll();
            }
        }

        View child = mAdapter.getView(position, convertView, this);

        // A convert view the adapter did not use stays available.
        if (convertView != null && child != convertView) {
            addToScrap(convertView, type);
        }
        return child;
    }

    private void removeChildToScrap(View child, int position) {
        // The child leaves the list but stays attached to the window; mDetachedViews remembers it
        // so that addChild() or discardView() can finish the job.
        detachViewFromParent(child);
        mDetachedViews.add(child);
        // With no adapter, or a position beyond the current count after the data shrank, the view
        // gets the ignore type and is removed for good instead of reused.
        addToScrap(child, (mAdapter != null && position < mAdapter.getCount()) ? mAdapter.getItemViewType(position) : ITEM_VIEW_TYPE_IGNORE);
    }

    private void addToScrap(View view, int type) {
        // ITEM_VIEW_TYPE_IGNORE (negative) views are not reused.
        if (type >= 0) {
            ArrayDeque<View> scrap = mScrapViews.get(type);
            if (scrap == null) {
                scrap = new ArrayDeque<View>();
                mScrapViews.put(type, scrap);
            }
            // Views of one type queue in the order they arrive.
            scrap.offer(view);
        } else {
            discardView(view);
        }
    }

    private void discardView(View view) {
        // Only views that were children need removeDetachedView(); a view that was never added,
        // such as the one measured in onMeasure, is just dropped.
        if (mDetachedViews.remove(view)) {
            // The false argument removes the view without an animation.
            removeDetachedView(view, false);
        }
    }

    private void recycleAllChildren() {
        // Walks from the end so the remaining children keep their indices during the loop; each
        // child's position is mFirstPosition plus its index.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            removeChildToScrap(getChildAt(i), mFirstPosition + i);
        }
    }

    private void clearScrap() {
        for (int i = 0, n = mScrapViews.size(); i < n; i++) {
            // Each scrap view that is still detached from the list is removed from the window; the
            // others were never children.
            for (View view : mScrapViews.valueAt(i)) {
                discardView(view);
            }
        }
        mScrapViews.clear();

        // Views detached but not in the scrap (negative view type) are already discarded.
        mDetachedViews.clear();
    }


    // ----------------------------------------
    // Scrolling and touch
    // ----------------------------------------

    /**
     * Moves the content by dx pixels (positive: towards the end of the list).
     */
    private void scrollByPx(int dx) {
        // Ignored when there are no children, so dragging an empty list does nothing; the clamps
        // in layoutChildren() may undo part of dx.
        if (dx != 0 && getChildCount() > 0) {
            mScrollOffset += dx;
            layoutChildren();
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mLastMotionX = x;
                // A touch during a fling stops it and takes over the scrolling.
                mIsBeingDragged = !mScroller.isFinished();
                stopFling();
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a move passes the slop horizontally, the list takes the rest of the gesture
                // from its children.
                if (!mIsBeingDragged && isHorizontalDrag(x, y)) {
                    startDrag(x);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;

            default:
                break;
        }

        // Returning true takes over the gesture: the child under the finger gets ACTION_CANCEL and
        // the following events go to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled list, or one without an adapter, does not consume touches, so they go on to
        // the parent.
        if (!isEnabled() || mAdapter == null) {
            return false;
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event is fed to the tracker, the down included, so the velocity computed at
        // ACTION_UP covers the whole gesture.
        mVelocityTracker.addMovement(event);

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mLastMotionX = x;
                mIsBeingDragged = !mScroller.isFinished();
                stopFling();
                // Returning true on the down is what makes the rest of the gesture come to this
                // view.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && isHorizontalDrag(x, y)) {
                    startDrag(x);
                }
                if (mIsBeingDragged) {
                    // A finger moving left lowers x and gives a positive dx, which scrolls towards
                    // the end. Example: last 100.0 and x 97.4 give dx = round(2.6) = 3, and
                    // mLastMotionX becomes 97.0.
                    int dx = Math.round(mLastMotionX - x);
                    if (dx != 0) {
                        // The fractional part is kept for the next move.
                        mLastMotionX -= dx;
                        scrollByPx(dx);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // The velocity is in pixels per second, capped at the maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinimumFlingVelocity) {
                        // Negated because the content moves against the finger: a swipe to the
                        // left has a negative velocity and flings towards the end.
                        fling(-velocity);
                    }
                }
                endTouch();
                return true;

            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;

            default:
                return true;
        }
    }

    private boolean isHorizontalDrag(float x, float y) {
        float dx = Math.abs(x - mDownX);
        // The move must exceed the slop and be more horizontal than vertical; an exactly diagonal
        // move does not count.
        return (dx > mTouchSlop) && (dx > Math.abs(y - mDownY));
    }

    private void startDrag(float x) {
        mIsBeingDragged = true;
        // The drag starts where the finger left the touch slop, so the content scrolls by the
        // distance beyond it (as a ScrollView does).
        mLastMotionX = (x > mDownX) ? (mDownX + mTouchSlop) : (mDownX - mTouchSlop);

        // The parents (e.g. a vertical scroll view or a pager) leave this gesture to the list.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endTouch() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void fling(int velocityX) {
        // The scroller runs from 0 with bounds about half the int range either way, so it does not
        // stop on its own bounds; layoutChildren() stops it at either end of the content.
        mFlingLastX = 0;
        mScroller.fling(0, 0, velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
        ViewCompat.postOnAnimation(this, mFlingRunnable);
    }

    private void stopFling() {
        mScroller.forceFinished(true);
        removeCallbacks(mFlingRunnable);
    }


    // ----------------------------------------
    // Skinnable
    // ----------------------------------------

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        // The id is taken from the delegate, not read back from the Drawable currently set.
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        // setBackground exists only from API 16; earlier releases take the same drawable through
        // the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);

        } else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * A list has no foreground colors of its own.
     */
    @Override
    public ColorStateList getForegroundColors() {
        return null;
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Nothing to color
    }
}
