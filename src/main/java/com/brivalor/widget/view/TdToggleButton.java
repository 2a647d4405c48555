/*
 * A ToggleButton that uppercases its on and off labels when textAllCaps is set, and is skinned the
 * same way as TdTextView. It reports each checked change to its own listener type, with a flag
 * saying whether a click caused it. performClick raises mFromUi, and the toggle that follows
 * passes it on through setChecked(boolean). The two-argument setChecked clears it, so only the
 * change from that click is marked as coming from the UI.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivalor.widget.R;
import com.brivalor.widget.TritonApp;

public class TdToggleButton extends ToggleButton implements Skinnable, TdCheckable {

    private boolean mAllCaps;
    private boolean mBroadcasting;
    private boolean mFromUi;
    private boolean mRequestedChecked;
    private SkinnableViewDelegate mSkinnableViewDelegate;
    private com.brivalor.widget.view.OnCheckedChangeListener mOnCheckedChangeListener;

    public TdToggleButton(Context context) {
        this(context, null);
    }

    public TdToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public TdToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Extract custom attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TdTextView);
        // Reads the TdTextView styleable, so both classes share the textAllCaps attribute.
        mAllCaps = array.getBoolean(R.styleable.TdTextView_android_textAllCaps, false);
        array.recycle();

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Skin
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    @Override
    public void setTextOff(CharSequence textOff) {
        // Labels are uppercased here because ToggleButton shows textOn or textOff, not the text
        // set directly, once it updates for its state.
        super.setTextOff(TdTextView.handleAllCaps(textOff, mAllCaps));
    }

    @Override
    public void setTextOn(CharSequence textOn) {
        super.setTextOn(TdTextView.handleAllCaps(textOn, mAllCaps));
    }

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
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

    @Override
    public ColorStateList getForegroundColors() {
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }

    // #begin [TdCheckable implementation]
    @Override
    public boolean performClick() {
        /* The state change caused by this click comes from the UI */
        mFromUi = true;
        // CompoundButton.performClick toggles the state through setChecked(boolean), which reads
        // the flag set just above.
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, mFromUi);
    }

    protected void setChecked(boolean checked, boolean fromUi) {
        // Stored before the listener runs, so a nested setChecked from the listener replaces the
        // value applied at the end.
        mRequestedChecked = checked;
        // The listener hears only real changes: setChecked(true) on a button that is already
        // checked notifies no one.
        if ((isChecked() != checked)) {
            // Guards re-entry: if the listener calls setChecked() itself, the nested change is
            // applied without notifying again, and its value is the one kept.
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
                }
                mBroadcasting = false;
            }
        }
        // Cleared on every path, so a later programmatic call is not tagged as coming from the UI.
        mFromUi = false;
        // The state is applied after the listener returns, so inside the callback isChecked()
        // still returns the old state.
        super.setChecked(mRequestedChecked);
    }

    /**
     * Register a callback to be invoked when the checked state of this button changes.
     *
     * @param listener the callback to call on checked state change
     */
    @Override
    public void setOnCheckedChangeListener(com.brivalor.widget.view.OnCheckedChangeListener listener) {
        // Replaces any earlier listener. It is called only from setChecked(boolean, boolean), when
        // the state changes.
        mOnCheckedChangeListener = listener;
    }

}
