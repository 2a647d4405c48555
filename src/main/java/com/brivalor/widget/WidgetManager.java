package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.data.widget.WidgetArgs;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

/**
 * Manage the widget list and the selection.
 */
public class WidgetManager {


    //---------------------------------------------------------------------------------------------
    //---  VARIABLES  ---------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    private final String TAG = WidgetManager.class.getSimpleName();
    private Context mContext;
    /**
     * -1 means nothing is selected. Any index outside the list makes getSelectedWidgetArgs return
     * null.
     */
    private int mSelectedWidgetIdx = -1;

    private ArrayList<Bundle> mWidgetArgsList = new ArrayList<>();
    private ArrayList<OnWidgetListChangedListener> mOnWidgetListChangedListeners;
    private ArrayList<OnWidgetSelectedListener> mOnWidgetSelectedListeners;


    //---------------------------------------------------------------------------------------------
    //---  CONSTRUCTORS  ------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    public WidgetManager(Context context, Bundle savedInstanceState) {

        mContext = context;

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. Listeners are not saved, so they must
            // register again.
            mWidgetArgsList = savedInstanceState.getParcelableArrayList("WidgetArgsArrayList");
            mSelectedWidgetIdx = savedInstanceState.getInt("SelectedWidgetIdx");
        }
    }


    //---------------------------------------------------------------------------------------------
    //---  METHODS  -----------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    protected void onSaveInstanceState(Bundle outState) {
        // Key names must match the ones read in the constructor.
        outState.putParcelableArrayList("WidgetArgsArrayList", mWidgetArgsList);
        outState.putInt("SelectedWidgetIdx", mSelectedWidgetIdx);
    }


    /** Release all references. */
    protected void release() {

        // Drops listeners and the context; the list and the selection are kept.
        if (mOnWidgetSelectedListeners != null) {
            mOnWidgetSelectedListeners.clear();
            mOnWidgetSelectedListeners = null;
        }

        if (mOnWidgetListChangedListeners != null) {
            mOnWidgetListChangedListeners.clear();
            mOnWidgetListChangedListeners = null;
        }

        mContext = null;
    }


    /** Get the widget list. */
    public ArrayList<Bundle> getWidgetArgsList() {
        return mWidgetArgsList;
    }

    /** Set the widget list. */
    public void setWidgetArgsList(ArrayList<Bundle> widgetArgsList) {

        // The selected ID is read before the list is cleared, because the old index may point to a
        // different widget in the new list.
        String selectedWidgetId = null;
        Bundle selectedWidgetArgs = getSelectedWidgetArgs();
        if (selectedWidgetArgs != null)
            selectedWidgetId = selectedWidgetArgs.getString("Id");

        // Cleared in place, so a list obtained earlier from getWidgetArgsList shows the new
        // content. The given bundles are stored and normalized in place rather than copied; the
        // given list is copied first, as it may be that same list.
        if (widgetArgsList != null)
            widgetArgsList = new ArrayList<>(widgetArgsList);
        mWidgetArgsList.clear();

        if (widgetArgsList != null) {

            for (Bundle widgetArgs : widgetArgsList) {
                normalizeWidgetArgs(widgetArgs);
                mWidgetArgsList.add(widgetArgs);
            }
        }

        // List listeners run before the selection is updated.
        notifyWidgetListChanged();

        // Another bundle at the selected index is a new selection too, so it is told even when
        // the index stays.
        if (getSelectedWidgetArgs() != selectedWidgetArgs)
            mSelectedWidgetIdx = -1;

        // Reselect the previous selection if possible (ID based)
        int widgetIdx = getWidgetIdxWithId(selectedWidgetId);
        if (widgetIdx >= 0 && widgetIdx < getWidgetCount())
            selectWidgetByIdx(widgetIdx);
        else
            selectWidgetByIdx(0);
    }

    /** Add missing informations to the bundle. */
    private void normalizeWidgetArgs(Bundle widgetArgs)
    {
        if (widgetArgs != null)
        {
            int label = widgetArgs.getInt("LabelResId");
            int layout = widgetArgs.getInt("LayoutResId");

            // 0 means absent. The widget is created only to read its default ids and is never
            // shown.
            if (label == 0 || layout == 0)
            {
                Widget widget = Widget.instantiateFromBundle(mContext, widgetArgs);
                if (widget != null)
                {
                    if (label == 0) {
                        label = widget.getLabelId();
                        widgetArgs.putInt("LabelResId", label);
                    }

                    if (layout == 0) {
                        // The args copy lacks a layout id here, so this yields the widget's
                        // default layout.
                        layout = widget.getLayoutId();
                        widgetArgs.putInt("LayoutResId", layout);
                    }
                }
            }

            // Runs for every non-null bundle, even when both ids were already present.
            WidgetArgs.normalize(widgetArgs);
        }
    }

    /** Notify that the widget list has been modified. */
    private void notifyWidgetListChanged() {

        if (mOnWidgetListChangedListeners != null && !mOnWidgetListChangedListeners.isEmpty()) {

            // Dispatches over a copy so listeners can add or remove listeners during the callback
            // without a ConcurrentModificationException.
            @SuppressWarnings("unchecked")
            ArrayList<OnWidgetListChangedListener> listenersCopy = (ArrayList<OnWidgetListChangedListener>)mOnWidgetListChangedListeners.clone();
            for (int i=0, COUNT=listenersCopy.size(); i<COUNT; i++)
                listenersCopy.get(i).onWidgetListChanged(WidgetManager.this, mWidgetArgsList);
        }
    }

    /** Add the OnWidgetSelectedListener listener. */
    public void addOnWidgetSelectedListener(OnWidgetSelectedListener listener) {

        if (mOnWidgetSelectedListeners == null)
            mOnWidgetSelectedListeners = new ArrayList<>();

        // Duplicates are ignored, so each listener is notified once per event.
        if (!mOnWidgetSelectedListeners.contains(listener))
            mOnWidgetSelectedListeners.add(listener);
    }

    /** Remove the OnWidgetSelectedListener listener. */
    public void removeOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        if (mOnWidgetSelectedListeners != null)
            mOnWidgetSelectedListeners.remove(listener);
    }

    /** Notify that a different widget is selected. */
    private void notifyWidgetSelected() {

        if (mOnWidgetSelectedListeners != null && !mOnWidgetSelectedListeners.isEmpty()) {

            @SuppressWarnings("unchecked")
            ArrayList<OnWidgetSelectedListener> listenersCopy = (ArrayList<OnWidgetSelectedListener>)mOnWidgetSelectedListeners.clone();
            // Read once, so every listener receives the same bundle.
            Bundle selectedWidgetArgs = getSelectedWidgetArgs();
            for (int i=0, COUNT=listenersCopy.size(); i<COUNT; i++)
                listenersCopy.get(i).onWidgetSelected(WidgetManager.this, selectedWidgetArgs, mSelectedWidgetIdx);
        }
    }

    /** Add the OnWidgetListChangedListener listener. */
    public void addOnWidgetListChangedListener(OnWidgetListChangedListener listener)
    {

        if (mOnWidgetListChangedListeners == null)
            mOnWidgetListChangedListeners = new ArrayList<>();

        // Duplicates are ignored, so each listener is notified once per event.
        if (!mOnWidgetListChangedListeners.contains(listener))
            mOnWidgetListChangedListeners.add(listener);
    }

    /** Remove the OnWidgetListChangedListener listener. */
    public void removeOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        if (mOnWidgetListChangedListeners != null)
            mOnWidgetListChangedListeners.remove(listener);
    }

    /** Get the number of widgets. */
    public int getWidgetCount() {
        return mWidgetArgsList.size();
    }

    /** Get a bundle describing the selected widget. */
    public Bundle getSelectedWidgetArgs() {
        // Yields null for -1 and for an index left beyond the end of a shorter list.
        return (mSelectedWidgetIdx >= 0 && mSelectedWidgetIdx < mWidgetArgsList.size()) ? mWidgetArgsList.get(mSelectedWidgetIdx) : null;
    }

    /** Get the selected widget index. */
    public int getSelectedWidgetIdx() {
        return mSelectedWidgetIdx;
    }

    /** Select the widget with the matching ID. */
    public void selectWidgetById(String id) {

        int idx = getWidgetIdxWithId(id);
        if (idx >= 0) {
            selectWidgetByIdx(idx);
        }
        else {
            Log.w(TAG, "No widget found with ID: " + id);
        }
    }

    /** Select the widget at the specified index. */
    public void selectWidgetByIdx(int idx) {

        // Only an actual change notifies. The index is not range-checked; an out-of-range index
        // notifies with null args.
        if (mSelectedWidgetIdx != idx) {
            mSelectedWidgetIdx = idx;
            notifyWidgetSelected();
        }
    }

    /** Select the first widget with the matching class name. */
    public void selectWidgetByClassName(String widgetClassName) {

        int idx = getFirstWidgetIdxWithClassName(widgetClassName);
        if (idx >= 0) {
            selectWidgetByIdx(idx);
        }
        else {
            Log.w(TAG, "No widget found with classname: " + widgetClassName);
        }
    }

    /** Get a bundle describing a widget. */
    public Bundle getWidgetArgs(int idx) {
        return idx >= 0 && idx < mWidgetArgsList.size() ? mWidgetArgsList.get(idx) : null;
    }

    /** Find a widget with the matching ID. */
    public int getWidgetIdxWithId(String id) {

        // A null or empty ID never matches. With duplicate IDs the first one wins.
        if (!StringUtil.isNullOrEmpty(id)) {

            final int COUNT = mWidgetArgsList.size();

            String iterId;
            for (int i=0; i<COUNT; i++) {

                iterId = mWidgetArgsList.get(i).getString("Id");
                if (id.equals(iterId))
                    return i;
            }
        }

        return -1;
    }

    /** Find the first widget with the matching class name. */
    public int getFirstWidgetIdxWithClassName(String className) {

        // A null or empty name never matches; the lowest index wins.
        if (!StringUtil.isNullOrEmpty(className)) {

            final int COUNT = mWidgetArgsList.size();

            String iterClassName;
            for (int i=0; i<COUNT; i++) {

                iterClassName = mWidgetArgsList.get(i).getString("Class");
                if (className.equals(iterClassName))
                    return i;
            }
        }

        return -1;
    }


    //---------------------------------------------------------------------------------------------
    //---  EVENTS  ------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    /**
     * Event fired when the widget list change.
     */
    public interface OnWidgetListChangedListener {
        void onWidgetListChanged(WidgetManager widgetMgr, ArrayList<Bundle> widgetArgsList);
    }


    /**
     * Event fired when a widget is selected.
     */
    public interface OnWidgetSelectedListener {
        void onWidgetSelected(WidgetManager widgetMgr, Bundle widgetArgs, int idx);
    }
}
