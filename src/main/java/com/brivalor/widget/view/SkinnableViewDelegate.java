/*
 * Keeps the skinning state for one Skinnable view. The constructor records the view's declared
 * background resource, its starting background color and its starting foreground colors, and then
 * listens for the local skin-updated broadcast. On each broadcast the recorded colors are put back
 * and the application skins the view again. onViewDetachedFromWindow stops the listening and drops
 * the view. After that, no broadcast has any effect, because this class never registers the
 * receiver again.
 */
package com.brivalor.widget.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import com.brivalor.util.Assert;
import com.brivalor.util.ColorUtil;
import com.brivalor.widget.R;
import com.brivalor.widget.TritonApp;

// Delegate class used by the skinnable views.
public class SkinnableViewDelegate {
    /**
     * Integer.MIN_VALUE means the background was not a ColorDrawable, and in that case a skin
     * update leaves the background color alone. A real color with that int value is read the same
     * way.
     */
    private int mInitialBackgroundColor = Integer.MIN_VALUE;
    /**
     * 0 when the view declares no android:background.
     */
    private int mInitialBackgroundRes;
    private ColorStateList mInitialForegroundColors;
    private BroadcastReceiver mSkinUpdatedReceiver;
    private View mSkinnableView; // Always the view itself

    public SkinnableViewDelegate(View skinnableView, AttributeSet attrs, int defStyle) {
        Assert.assertNotNull(skinnableView);
        Assert.assertTrue(skinnableView instanceof Skinnable);

        mSkinnableView = skinnableView;

        // background resource
        TypedArray a = getContext().
                obtainStyledAttributes(attrs, R.styleable.TdView, defStyle, 0);
        mInitialBackgroundRes = a.getResourceId(R.styleable.TdView_android_background, 0);
        a.recycle();

        // Initial background color
        Drawable bkgDrawable = mSkinnableView.getBackground();
        if (bkgDrawable instanceof ColorDrawable) {
            mInitialBackgroundColor = ColorUtil.getColor((ColorDrawable) bkgDrawable);
        }

        // Initial foreground colors
        mInitialForegroundColors = ((Skinnable) skinnableView).getForegroundColors();

        // Skin
        registerSkinUpdatedReceiver();
    }

    /**
     * Must unregister before clearing mSkinnableView, because getContext reads that field.
     */
    public void onViewDetachedFromWindow() {
        unregisterSkinUpdatedReceiver();
        mSkinnableView = null;
        mSkinUpdatedReceiver = null;
    }

    public int getBackgroundResource() {
        return mInitialBackgroundRes;
    }

    private Context getContext() {
        return mSkinnableView.getContext();
    }

    private void registerSkinUpdatedReceiver() {
        mSkinUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The field is null once the view has been detached.
                if (mSkinnableView != null) {
                    // Putting the starting colors back first means the skin is applied to the
                    // view's original colors rather than to those left by an earlier skin.
                    if (mInitialBackgroundColor != Integer.MIN_VALUE) {
                        mSkinnableView.setBackgroundColor(mInitialBackgroundColor);
                    }

                    Skinnable skinnable = (Skinnable) mSkinnableView;
                    skinnable.setForegroundColor(mInitialForegroundColors);
                    ((TritonApp) context.getApplicationContext()).skin(skinnable);
                }
            }
        };

        // Register the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.widget.TritonApp.action.SKIN_UPDATED");

        // LocalBroadcastManager limits the scope of the broadcasts to our own application.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSkinUpdatedReceiver, intentFilter);
    }

    /**
     * A second call does nothing, because the field is cleared after the first one.
     */
    private void unregisterSkinUpdatedReceiver() {
        // Skin
        if (mSkinUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSkinUpdatedReceiver);
            mSkinUpdatedReceiver = null;
        }
    }
}
