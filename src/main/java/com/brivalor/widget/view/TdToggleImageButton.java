/*
 * An image button that shows one drawable when checked and another when unchecked, both read from
 * the iconChecked and iconUnchecked attributes. The image is brought in line with the state after
 * construction and after each setChecked call.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivalor.widget.R;

public class TdToggleImageButton extends TdCompoundImageButton {

    private Drawable mIconOnDrawable;
    private Drawable mIconOffDrawable;

    @SuppressWarnings("UnusedDeclaration")
    public TdToggleImageButton(Context context) {
        this(context, null);
    }

    public TdToggleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public TdToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so themes can supply the icons.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TdToggleImageButton, defStyle, 0);
        mIconOnDrawable = array.getDrawable(R.styleable.TdToggleImageButton_iconChecked);
        mIconOffDrawable = array.getDrawable(R.styleable.TdToggleImageButton_iconUnchecked);
        // The drawables were already read, so syncing before recycle is fine.
        syncIconState();
        array.recycle();
    }

    @Override
    public void setChecked(boolean isChecked) {
        super.setChecked(isChecked);
        syncIconState();
    }

    /**
     * If the drawable for the current state is null, the image is left unchanged.
     */
    private void syncIconState() {
        boolean isChecked = isChecked();
        if (isChecked && mIconOnDrawable != null) {
            setImageDrawable(mIconOnDrawable);
        } else if (!isChecked && mIconOffDrawable != null) {
            setImageDrawable(mIconOffDrawable);
        }
    }

    public Drawable getIconOn() {
        return mIconOnDrawable;
    }

    public void setIconOn(Drawable icon) {
        // Does not refresh the image. The new icon appears on the next setChecked call.
        mIconOnDrawable = icon;
    }

    public Drawable getIconOff() {
        return mIconOffDrawable;
    }

    public void setIconOff(Drawable icon) {
        mIconOffDrawable = icon;
    }

}
