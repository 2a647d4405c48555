/*
 * Turns an image button into a two-state toggle. A click goes through performClick, which marks
 * the change as coming from the UI and toggles. setChecked then notifies the single listener with
 * that flag, stores the new state and refreshes the drawable state, so that onCreateDrawableState
 * adds state_checked. The fromUi flag lasts for one setChecked call only.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image button with a checked state, like a CompoundButton: a click toggles it. The listener is
 * told whether each change came from a user click or from code. The checked state is exposed as
 * the state_checked drawable state, so a selector can draw it.
 */
public class TdCompoundImageButton extends TdImageButton implements TdCheckable {

    /**
     * Merged into the drawable state while checked; onCreateDrawableState reserves one extra slot
     * for it.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    /**
     * The last value asked for during the current change; mChecked takes this value at the end.
     */
    private boolean mRequestedChecked;
    /**
     * True while the listener runs, so that a nested setChecked call can be recognized.
     */
    private boolean mBroadcasting;
    /**
     * Set by performClick for the next setChecked call only.
     */
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public TdCompoundImageButton(Context context) {
        this(context, null);
    }

    public TdCompoundImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public TdCompoundImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Called by the View constructor too, before mChecked is assigned: it is false then.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    // #begin [TdCheckable implementation]
    @Override
    public boolean performClick() {
        /* The state change caused by this click comes from the UI */
        mFromUi = true;
        // An ImageButton does not toggle by itself, so the click toggles here, before the click
        // listener runs (as CompoundButton does).
        toggle();
        // The click listener runs after the toggle, so it already sees the new state.
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * Subclasses may override this; they must call super so the state and listener are updated.
     */
    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, mFromUi);
    }

    /**
     * The listener runs before the state changes, so isChecked() inside the callback still
     * returns the old state; the new one is in the argument.
     */
    protected void setChecked(boolean checked, boolean fromUi) {
        mRequestedChecked = checked;
        if (mChecked != checked) {
            // Guards re-entry: if the listener calls setChecked() itself, the nested change is
            // applied without notifying again, and its value is the one kept.
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
                }
                mBroadcasting = false;
            }

            // Example: on an unchecked button, the listener answers onCheckedChanged(true) by
            // calling setChecked(false). The nested call only stores false in mRequestedChecked,
            // so the button ends unchecked and the listener ran once.
            mChecked = mRequestedChecked;
            refreshDrawableState();
        }
        // Cleared after every call, so later changes made from code report fromUi as false.
        mFromUi = false;
    }

    /**
     * Register a callback to be invoked when the checked state of this button changes.
     *
     * @param listener the callback to call on checked state change; null removes it
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Only one listener is kept; a new one replaces the old.
        mOnCheckedChangeListener = listener;
    }
    // #end [TdCheckable implementation]
}
