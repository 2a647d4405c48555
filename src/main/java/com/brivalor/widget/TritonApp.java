package com.brivalor.widget;

import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.brivalor.util.ColorUtil;
import com.brivalor.widget.view.Skinnable;

import java.util.ArrayList;

/**
 * Base class for handling the skin (modify the content of views) and broadcasting some states
 * (e.g.  skin modified).
 *
 */
public abstract class TritonApp extends Application {

    protected SparseIntArray mSkinColorMap;
    protected SparseArray<Drawable> mSkinDrawableMap;
    private Bundle mAppBundle;
    private Bundle mDefaultStation;
    private ArrayList<Bundle> mStationList;


    public TritonApp() {
        // The color map starts with room for 4 entries and grows as needed.
        mSkinColorMap = new SparseIntArray(4);
        mSkinDrawableMap = new SparseArray<Drawable>();
    }


    public Bundle getAppBundle() {
        return mAppBundle;
    }


    public Bundle getDefaultStation() {
        return mDefaultStation;
    }


    public ArrayList<Bundle> getStationList() {
        return mStationList;
    }


    protected void setAppBundle(Bundle appBundle) {
        mAppBundle = appBundle;
    }


    protected void setDefaultStation(Bundle defaultStationBundle) {
        mDefaultStation = defaultStationBundle;
    }


    protected void setStationList(ArrayList<Bundle> stationList) {
        mStationList = stationList;
    }


    public void skin(Skinnable view) {
        skinBackground(view);
        skinForeground(view);
    }


    /**
     * Every color found into the source view is compared against the skin color map. If a color
     * matches, the skin color is used instead of the view color.
     *
     * This class preserves the alpha and change only the rgb bits.
     *
     * @param color Color to modify if needed
     * @return The new color (the color passed as a parameter if no changes occurred)
     */
    public int getSkinColor(int color) {
        // Example: 0x80123456 splits into alpha 0x80000000 and rgb 0x123456. A mapping 0x123456 to
        // 0xABCDEF gives 0x80ABCDEF.
        int alpha = color & 0xFF000000;
        int rgb = (color & 0x00FFFFFF);

        // An rgb value with no mapping maps to itself.
        rgb = mSkinColorMap.get(rgb, rgb);
        return (alpha | rgb);
    }


    /**
     * Retrieve the drawable associated with a specific resource ID.<br>
     * A StateListDrawable is recreated from its Drawable.ConstantState. Any other drawable is
     * returned as the shared instance, so every modification done to it may affect any other
     * widgets having the same resource ID.
     *
     * @param resId Resource ID.
     * @return The skin drawable or null.
     */
    public Drawable getSkinDrawable(int resId) {
        Drawable drawable = mSkinDrawableMap.get(resId);

        if (drawable == null) {
            // Do nothing
        } else if (drawable instanceof  StateListDrawable) {
            // StateListDrawables get a new instance per call, so the state of one view does not
            // leak into other views.
            drawable = drawable.getConstantState().newDrawable();
        }

        return drawable;
    }


    /**
     * Set a skin color.
     *
     * @param origColor The color to replace. This class preserves the alpha and change only the rgb bits.
     * @param newColor  The replaced color correspondent. This class preserves the alpha and change only the rgb bits.
     */
    protected void putSkinColor(int origColor, int newColor) {
        // Alpha is stripped, so one entry matches the color at any opacity.
        int origRGB = 0x00FFFFFF & origColor;
        int newRGB = 0x00FFFFFF & newColor;
        mSkinColorMap.put(origRGB, newRGB);
    }


    protected void putSkinDrawable(int resId, Drawable drawable) {
        mSkinDrawableMap.put(resId, drawable);
    }


    /**
     * Try to modify the the background of a view.<br>
     * <br>
     * A color background is replaced by its skin color. Otherwise, a background associated with
     * a resId is replaced by its skin drawable, if any.
     *
     * @param view Widget containing the background to modify
     */
    public void skinBackground(Skinnable view) {
        if (view != null) {
            Drawable drawable = view.getBackground();

            // Skin the background color
            if (drawable instanceof ColorDrawable) {
                int color = ColorUtil.getColor((ColorDrawable)drawable);
                int skinColor = getSkinColor(color);

                // The view is touched only when the skin actually changes the color.
                if (color != skinColor) {
                    view.setBackgroundColor(skinColor);
                }

            } else {
                // Non-color backgrounds are matched by resource id; 0 means there is no resource
                // to match.
                int resId = view.getBackgroundResource();

                if (resId != 0) {
                    drawable = getSkinDrawable(resId);
                    if (drawable != null) {
                        view.setBackground(drawable);
                    }
                }
            }
        }
    }


    /**
     * Try to modify the foreground color of a view.<br>
     * <br>
     * Every colors inside the color state list are modified before being applied to the view.
     *
     * @param view Widget containing the foreground to modify
     */
    public void skinForeground(Skinnable view) {
        if (view != null) {
            ColorStateList untouchedColorStateList = view.getForegroundColors();

            if (untouchedColorStateList != null) {
                // Colors
                int[] untouchedColors = ColorUtil.getColors(untouchedColorStateList);
                int[] skinColorArray = new int[untouchedColors.length];
                boolean colorModified = false;
                for (int i=0, len=untouchedColors.length; i<len; ++i) {
                    skinColorArray[i] = getSkinColor(untouchedColors[i]);

                    // A single changed entry is enough to replace the whole state list.
                    if (skinColorArray[i] != untouchedColors[i]) {
                        colorModified = true;
                    }
                }

                // Set the new color state list if a real change occurred
                if (colorModified) {
                    // ColorStateList pairs states and colors by index, so skinColorArray must keep
                    // the order of untouchedColors.
                    int[][] states = ColorUtil.getStates(untouchedColorStateList);
                    ColorStateList skinColorStateList = new ColorStateList(states, skinColorArray);
                    view.setForegroundColor(skinColorStateList);
                }
            }
        }
    }


    /**
     * Prepare the skin based on the selected station.
     *
     * Subclasses have to implement initStationSkinColors() and initStationSkinDrawables() and push
     * skin colors and skin drawables using putSkinColor() and putSkinDrawable().<br>
     * A null station clears the skin.
     *
     * @param station Station bundle to use in order to prepare the skin.
     */
    public void setStationSkin(Bundle station) {
        // A null station clears both maps and sends no broadcast.
        if (station == null) {
            mSkinColorMap.clear();
            mSkinDrawableMap.clear();

        } else {
            // Entries from a previous station stay in the maps unless these calls overwrite them.
            initStationSkinColors(station);
            initStationSkinDrawables(station);

            // Broadcast the state
            broadcastSkinUpdated();
        }
    }


    /**
     * Broadcast that the skin has just been updated.
     */
    private void broadcastSkinUpdated() {
        Intent intent = new Intent();
        intent.setAction("com.brivalor.widget.TritonApp.action.SKIN_UPDATED");
        // The broadcast goes through LocalBroadcastManager, so it stays inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Prepare the colors of the skin based on the selected station.<br>
     *
     * Call putSkinColor() directly to prepare the skin colors.
     *
     * @param station Station bundle to use in order to prepare the skin.
     */
    protected abstract void initStationSkinColors(Bundle station);


    /**
     * Prepare the drawables of the skin.<br>
     *
     * Call putSkinDrawable() directly to prepare the skin drawables.
     *
     * @param station Station bundle to use in order to prepare the skin.
     */
    protected abstract void initStationSkinDrawables(Bundle station);
}
