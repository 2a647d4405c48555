package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivalor.widget.R;
import com.brivalor.widget.TritonApp;

/**
 * A {@link android.widget.CheckedTextView} with custom skin.
 */
public class TdCheckedTextView extends CheckedTextView implements Skinnable, TdCheckable {
    private boolean mAllCaps;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    private OnCheckedChangeListener mOnCheckedChangeListener;
    private boolean mBroadcasting;
    private boolean mFromUi;
    private boolean mRequestedChecked;

    public TdCheckedTextView(Context context) {
        this(context, null);
    }

    public TdCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Same order as TdButton: textAllCaps comes from layout attributes, and the delegate captures
     * the colors before skinning.
     */
    public TdCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read the custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TdTextView);
        mAllCaps = a.getBoolean(R.styleable.TdTextView_android_textAllCaps, false);
        a.recycle();

        // Skinning delegate
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    /**
     * Sets the text that is displayed and the {@link android.widget.TextView.BufferType} for
     * how it is stored in the buffer.
     *
     * @param text   The text to be displayed.
     * @param type   Specifies how to use {@code text} with the buffer.
     */
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(TdTextView.handleAllCaps(text, mAllCaps), type);
    }

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @SuppressWarnings("deprecation")
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);

        } else {
            super.setBackground(background);
        }
    }

    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    public ColorStateList getForegroundColors() {
        return super.getTextColors();
    }

    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }

    @Override
    public boolean performClick() {
        // Marks the next setChecked call as coming from the user. setChecked clears the flag on
        // every call. This view does not toggle itself on click, so the flag is also cleared after
        // the click.
        mFromUi = true;
        boolean handled = super.performClick();
        mFromUi = false;
        return handled;
    }

    @Override
    public void setChecked(boolean isChecked) {
        setChecked(isChecked, mFromUi);
    }

    /**
     * The listener fires only on an actual change and before super.setChecked, so isChecked()
     * inside it still returns the old value. A setChecked made from within the listener updates
     * the state without notifying again.
     */
    protected void setChecked(boolean isChecked, boolean isFromUi) {
        // A setChecked from within the listener replaces the value that the outer call applies.
        mRequestedChecked = isChecked;
        if ((isChecked() != isChecked) && !mBroadcasting) {
            mBroadcasting = true;
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, isChecked, isFromUi);
            }
            mBroadcasting = false;
        }
        mFromUi = false;

        super.setChecked(mRequestedChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Passing null stops notifications.
        mOnCheckedChangeListener =  listener;
    }
}
