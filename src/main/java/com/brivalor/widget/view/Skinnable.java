/*
 * Views whose background and foreground colors a skin can read and replace, including the
 * background resource they were declared with.
 */
package com.brivalor.widget.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Interface for skinnable views.
 */
public interface Skinnable {
    Drawable getBackground();

    void setBackground(Drawable background);

    int getBackgroundResource();

    void setBackgroundColor(int color);

    ColorStateList getForegroundColors();

    void setForegroundColor(ColorStateList colorList);
}
