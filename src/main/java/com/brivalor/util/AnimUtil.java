/*
 * Fades views in and out while switching their visibility. Both helpers skip a null view and a
 * view already in the target state, so they can be called on every update.
 */
package com.brivalor.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Animation helpers.
 */
public abstract class AnimUtil {

    /**
     * Makes the view VISIBLE with the platform fade-in animation. A null view is ignored; a view
     * that is already visible is left alone, so repeated calls don't restart the animation.
     */
    public static void fadeIn(Context context, View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            view.startAnimation(animation);
            // The visibility changes right after the animation starts, so a second call made while
            // it runs already sees VISIBLE and does nothing.
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Makes the view GONE with the platform fade-out animation. A null view is ignored; a view
     * that is already gone is left alone.
     */
    public static void fadeOut(Context context, View view) {
        if (view != null && view.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            view.startAnimation(animation);
            // GONE rather than INVISIBLE, so the view also gives up its layout space; a view that
            // is only INVISIBLE still counts as not gone and is faded out.
            view.setVisibility(View.GONE);
        }
    }
}
