/*
 * Gives a widget argument bundle a default Id built from its class name and its label and layout
 * resource ids, then syncs the Id hash.
 */
package com.brivalor.data.widget;

import android.os.Bundle;

import com.brivalor.data.BundleUtil;
import com.brivalor.data.TdBundle;

/**
 * The extras necessary to create a widget.
 */
public abstract class WidgetArgs extends TdBundle {

    public static final String TAG = WidgetArgs.class.getSimpleName();

    public static void normalize(Bundle widgetArgs) {

        if (widgetArgs != null) {
            String className = widgetArgs.getString("Class");
            // Missing ints read as 0, so a bundle with neither resource id yields "0 0".
            String labelResIdAndLayoutResId = widgetArgs.getInt("LabelResId") + " " + widgetArgs.getInt("LayoutResId");

            BundleUtil.putDefaultId(
                    widgetArgs,
                    className,
                    labelResIdAndLayoutResId);

            syncIdHash(widgetArgs);
        }
    }
}
