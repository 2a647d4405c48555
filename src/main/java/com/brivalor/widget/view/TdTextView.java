/*
 * A TextView that can uppercase all text it shows and can be restyled by the app's skinning. The
 * constructor reads the textAllCaps flag, builds a SkinnableViewDelegate, then passes the view to
 * the application's skin method, except in the layout editor. The background and foreground
 * accessors map the Skinnable methods onto the view's own background and text colours.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivalor.widget.R;
import com.brivalor.widget.TritonApp;

import java.util.Locale;

public class TdTextView extends TextView implements Skinnable {

    private boolean mAllCaps;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdTextView(Context context) {
        this(context, null);
    }

    public TdTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TdTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Extract custom attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TdTextView);
        // The all-caps flag defaults to false.
        mAllCaps = array.getBoolean(R.styleable.TdTextView_android_textAllCaps, false);
        // Recycling returns the TypedArray for reuse, so the flag must be read before this line.
        array.recycle();

        // The delegate is built before the skin call below, so getBackgroundResource already has a
        // delegate if skinning asks for it.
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

    /**
     * Called by TextView constructor before the custom attributes are parsed, so we can't
     * intercept in the constructor.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text passes through unchanged while mAllCaps is false, which is its value until the
        // constructor reads the attribute.
        super.setText(handleAllCaps(text, mAllCaps), type);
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
        // View.setBackground exists only from API 16, so older devices use the deprecated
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

    @Override
    public ColorStateList getForegroundColors() {
        // For this view the Skinnable foreground colours are the text colours.
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }

    /**
     * Also used by TdToggleButton for its on/off labels. Null text comes back as null. Otherwise
     * "Abc" becomes "ABC" using the default locale, and the result is a plain String, so any spans
     * on the input are dropped.
     */
    static CharSequence handleAllCaps(CharSequence text, boolean allCaps) {

        if (allCaps && text != null) {
            return text.toString().toUpperCase(Locale.getDefault());
        }
        return text;
    }

}
