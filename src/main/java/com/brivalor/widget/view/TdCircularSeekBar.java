/*
 * A circular seek bar whose three colors come from layout attributes and are then mapped through
 * the application's skin. The layout colors are read once in the constructor and kept. updateSkin
 * always maps those stored values, never the current ones, so calling it again after the skin
 * changes recolors from the layout colors and not from the previous skin.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brivalor.widget.R;
import com.brivalor.widget.TritonApp;
import com.devadvance.circularseekbar.CircularSeekBar;

/**
 * A circular seek bar with custom skin. The layout gives the track, progress and pointer colors
 * (attributes circleColor, circleProgressColor and pointerColor of the TdCircularSeekBar
 * styleable); updateSkin() replaces each of them by its skin color, as the skin does for the
 * colors of the other views.
 */
public class TdCircularSeekBar extends CircularSeekBar {

    // The colors before any skin, so that every skin update starts from them.
    private final int mInitialCircleColor;
    private final int mInitialCircleProgressColor;
    private final int mInitialPointerColor;

    public TdCircularSeekBar(Context context) {
        this(context, null);
    }

    public TdCircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdCircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read the custom attributes; an absent one keeps the seek bar's default color.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdCircularSeekBar, defStyle, 0);
        // The fallback is the color the superclass constructor has already set, so a missing
        // attribute keeps that default.
        mInitialCircleColor = a.getColor(R.styleable.TdCircularSeekBar_circleColor, getCircleColor());
        mInitialCircleProgressColor = a.getColor(R.styleable.TdCircularSeekBar_circleProgressColor, getCircleProgressColor());
        mInitialPointerColor = a.getColor(R.styleable.TdCircularSeekBar_pointerColor, getPointerColor());
        // The colors are copied into the final fields before the TypedArray is recycled.
        a.recycle();

        // The Layout Editor preview shows the unskinned colors.
        if (isInEditMode()) {
            setCircleColor(mInitialCircleColor);
            setCircleProgressColor(mInitialCircleProgressColor);
            setPointerColor(mInitialPointerColor);
        } else {
            // At runtime the bar is skinned right away. This requires the application object to be
            // a TritonApp, which updateSkin casts it to.
            updateSkin();
        }
    }

    /**
     * Recolors the seek bar from the current skin of the application. Colors without a skin
     * color keep their initial value.
     */
    public void updateSkin() {
        TritonApp app = (TritonApp) getContext().getApplicationContext();
        setCircleColor(app.getSkinColor(mInitialCircleColor));
        setCircleProgressColor(app.getSkinColor(mInitialCircleProgressColor));
        setPointerColor(app.getSkinColor(mInitialPointerColor));
    }
}
