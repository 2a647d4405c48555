/*
 * Skins an ImageButton's background. The three-argument constructor builds a SkinnableViewDelegate
 * and only then passes the view to the application's skin(), and the delegate hears of each detach
 * from the window. Background drawables and colors go straight to the platform, while the
 * background resource id comes from the delegate.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brivalor.widget.TritonApp;

/**
 * An image button with custom skin. Only the background is skinned: an image button has no text,
 * so it reports no foreground colors.
 */
public class TdImageButton extends ImageButton implements Skinnable {
    /**
     * Built from the XML attributes and the default style; it answers getBackgroundResource() and
     * is told when the view leaves the window.
     */
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdImageButton(Context context) {
        this(context, null);
    }

    public TdImageButton(Context context, AttributeSet attrs) {
        // Falls back on the theme's image button style attribute, so that style applies when the
        // XML sets none.
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    /**
     * The delegate is created before skin(this), so it records the unskinned background.
     */
    public TdImageButton(Context context, AttributeSet attrs, int defStyle) {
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

        // Runs after the superclass has finished its own detach, so the delegate sees a view that
        // is already off the window.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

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
        // setBackground only exists from API 16 (JELLY_BEAN); older releases use
        // setBackgroundDrawable.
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
     * No foreground colors: the skin leaves the image untouched.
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
