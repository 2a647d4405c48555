/*
 * Button that reads android:textAllCaps itself and upper-cases any text passed to setText. It
 * exposes its background and text colors through Skinnable so the application can skin it. The
 * skinning delegate is built once in the constructor, and the first skin is applied right away.
 * The delegate is released on detach, and it is not rebuilt if the view is attached again.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.brivalor.widget.R;
import com.brivalor.widget.TritonApp;

import java.util.Locale;

/**
 * A button with custom skin.
 */
public class TdButton extends Button implements Skinnable {
    private boolean mAllCaps;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdButton(Context context) {
        this(context, null);
    }

    public TdButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TdButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read the custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TdTextView);
        // The attributes are read without defStyle, so a value coming only from the default button
        // style is not seen.
        mAllCaps = a.getBoolean(R.styleable.TdTextView_android_textAllCaps, false);
        a.recycle();

        // Skinning delegate
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // This applies the first skin. Later skins reach the view through the delegate's broadcast
        // receiver.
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
        CharSequence modifiedStr = text;
        // The default locale decides the case mapping. Upper-casing turns the text into a plain
        // String, so any spans are dropped. A null text passes through unchanged.
        if (mAllCaps && modifiedStr != null) {
            modifiedStr = text.toString().toUpperCase(Locale.getDefault());
        }
        super.setText(modifiedStr, type);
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
        // setBackground only exists from JELLY_BEAN onward, so older versions use the deprecated
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);

        } else {
            super.setBackground(background);
        }
    }

    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * For this button, the foreground colors are its text colors.
     */
    public ColorStateList getForegroundColors() {
        return super.getTextColors();
    }

    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }
}
