/*
 * Skins a RelativeLayout's background. Every constructor chains to the three-argument one, which
 * builds a SkinnableViewDelegate and only then hands the view to the application's skin(). The
 * delegate also hears of each detach from the window. Background reads and writes go to the
 * platform, except the background resource id, which the delegate supplies.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brivalor.widget.TritonApp;

/**
 * A {@link android.widget.RelativeLayout} with custom skin, used as one compound control made of
 * several views: it takes the clicks for its whole area, and its pressed state reaches the
 * children that are not clickable themselves. Enabling or disabling it changes only its own
 * state; children that should follow its look set android:duplicateParentState, the others keep
 * the state their owner gives them.
 */
public class TdCompoundRelativeLayout extends RelativeLayout implements Skinnable {
    /**
     * Built once per view from the XML attributes and defStyle; it answers getBackgroundResource()
     * and is told when the view leaves the window.
     */
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdCompoundRelativeLayout(Context context) {
        this(context, null);
    }

    public TdCompoundRelativeLayout(Context context, AttributeSet attrs) {
        // defStyle 0 means no default style attribute is looked up in the theme.
        this(context, attrs, 0);
    }

    /**
     * The delegate is created before skin(this), so it records the unskinned background.
     */
    public TdCompoundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
     * A layout has no foreground colors of its own.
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
