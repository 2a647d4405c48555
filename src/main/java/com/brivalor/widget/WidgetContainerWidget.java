package com.brivalor.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

/**
 * Instantiate the appropriate widget depending on the widget selection.
 */
public class WidgetContainerWidget extends Widget implements WidgetManager.OnWidgetSelectedListener {

    /**
     * Collects the remove and add/attach steps of one update so they commit together. Null between
     * updates.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * Tag of the nested widget currently shown. It is saved with the state so that after
     * recreation destroyNestedWidget can still find the fragment the child manager restored.
     */
    private String mNestedWidgetTag;

    //---------------------------------------------------------------------------------------------
    //---  LIFECYCLE  ---------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // On restore the child manager recreates the nested fragment itself, so only its tag is
        // read back.
        if (savedInstanceState == null) {

            WidgetManager widgetMgr = getWidgetManager();
            instantiateNestedWidget(widgetMgr.getSelectedWidgetArgs());
        }
        else {
            mNestedWidgetTag = savedInstanceState.getString("NestedWidgetTag");
        }

        // Listen to widget selection
        WidgetManager widgetMgr = getWidgetManager();
        // Removed in onDestroyView. Adding is ignored for a listener already registered, so a
        // recreated view does not register twice.
        if (widgetMgr != null)
            widgetMgr.addOnWidgetSelectedListener(this);
    }


    /** {@inheritDoc} */
	@Override
	public void  onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putString("NestedWidgetTag", mNestedWidgetTag);
	}


    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {

        // Stop listening to widget selection
        WidgetManager widgetMgr = getWidgetManager();
        // Removed before the view is torn down, so selection changes stop reaching a widget
        // without a view.
        if (widgetMgr != null)
            widgetMgr.removeOnWidgetSelectedListener(this);

        super.onDestroyView();
    }

    /** Return the id of the label. */
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_widgetContainer_label;
    }

    /** Return the default layout id. */
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.widgetlib_widgetcontainer;
    }

    //---------------------------------------------------------------------------------------------
    //---  EVENTS  ------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public void onWidgetSelected(WidgetManager widgetMgr, Bundle widgetArgs, int idx) {
        // Fires only when the selected index changes; idx is not needed because widgetArgs already
        // describes the selection.
        instantiateNestedWidget(widgetArgs);
    }


    //---------------------------------------------------------------------------------------------
    //---  PRIVATE METHODS  ---------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    /** Show the specified widget. */
    private void instantiateNestedWidget(Bundle widgetArgs) {

        // Destroy the current fragment
        destroyNestedWidget();

        // With no selection the old widget is still removed, leaving the container empty.
        if (widgetArgs != null) {

            FragmentManager fm = getChildFragmentManager();

            // If the same nested widget already exists
            mNestedWidgetTag = makeNestedWidgetTag(widgetArgs);
            // A detached fragment the child manager still holds under this tag is re-attached
            // instead of being created again; the shown one, queued for removal above, is replaced.
            Widget widget = (Widget)fm.findFragmentByTag(mNestedWidgetTag);
            if (widget == null || !widget.isDetached()) {

                // Attach the selected widget
                widget = instantiateFromBundle(getActivity(), widgetArgs);
                if (widget == null)
                    Log.w(getTag(), "Unable to instantiate widget: " + widgetArgs.getString("Class"));
                else
                    getCurrentTransaction().add(android.R.id.widget_frame, widget, mNestedWidgetTag);
            }
            else {
                getCurrentTransaction().attach(widget);
            }
        }

        // Also commits when only a removal was queued.
        finishUpdate();
    }


    /** Detach all the fragment hierarchy. */
    private void destroyNestedWidget() {

        FragmentManager fm = getChildFragmentManager();

        // Clear back stack
        if (fm.getBackStackEntryCount() > 0) {

            // Popping inclusively to the first entry empties the whole child back stack in one
            // synchronous step, before the nested fragment is removed.
            FragmentManager.BackStackEntry rootStackEntry = fm.getBackStackEntryAt(0);
            int rootStackEntryId = rootStackEntry.getId();
            fm.popBackStackImmediate(rootStackEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Remove the fragment
        Fragment fragment = fm.findFragmentByTag(mNestedWidgetTag);
        if (fragment != null) {
            Log.v(getTag(), "Detaching: " + mNestedWidgetTag + ": f=" + fragment);
            getCurrentTransaction().remove(fragment);
            // Cleared only when a fragment was found; otherwise the old tag is kept.
            mNestedWidgetTag = null;
        }
    }


    /** Commit the fragment transaction and wait for it completition. */
    private void finishUpdate() {

        if (mCurTransaction != null) {
            // Allowing state loss lets a selection change after the state is saved go through, at
            // the cost of it not being restored. The field is cleared before executing, so a call
            // made during execution starts a fresh transaction, and executing makes the new widget
            // findable immediately.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            getChildFragmentManager().executePendingTransactions();
        }
    }


    /** Get or instantiate a fragment transaction. */
    private FragmentTransaction getCurrentTransaction() {

        // Begun lazily and reused until finishUpdate commits it.
        if (mCurTransaction == null)
            mCurTransaction = getChildFragmentManager().beginTransaction();

        return mCurTransaction;
    }
	
}
