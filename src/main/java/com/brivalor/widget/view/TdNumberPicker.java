/*
 * Wraps the net.simonvt NumberPicker so that its background can be skinned like the other views in
 * this package. The two-argument constructor passes the library's numberPickerStyle theme
 * attribute as the default style. The three-argument constructor builds a SkinnableViewDelegate
 * from the attributes and only then calls the application's skin(), so the delegate records the
 * background from before skinning. Detaching is passed on to the delegate. The foreground methods
 * do nothing.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import com.brivalor.widget.TritonApp;

import net.simonvt.numberpicker.NumberPicker;

/**
 * A number picker (the net.simonvt backport of the platform NumberPicker) with custom skin.
 * Only the background is skinned. The picker itself (min/max/value, formatter, listener,
 * getTwoDigitFormatter()) is the library's.
 */
public class TdNumberPicker extends NumberPicker implements Skinnable {
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdNumberPicker(Context context) {
        this(context, null);
    }

    public TdNumberPicker(Context context, AttributeSet attrs) {
        // The library's default style: the numberPickerStyle attribute of the theme.
        this(context, attrs, net.simonvt.numberpicker.R.attr.numberPickerStyle);
    }

    /**
     * The delegate is created before skin(this), so it records the unskinned background.
     */
    public TdNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        // The library constructor applies the style, including the background that the delegate
        // records next.
        super(context, attrs, defStyle);

        // Skinning delegate
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // The application context must be a TritonApp; the Layout Editor preview skips skinning.
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // super runs first, then the delegate is told the view has left its window.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        // Reports the resource the delegate recorded from the attributes, not the drawable shown
        // now.
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        // View.setBackground exists only from API 16 (JELLY_BEAN); older platforms use the
        // deprecated setBackgroundDrawable.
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
     * The selector wheel paints its numbers itself, so there are no foreground colors to skin.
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
