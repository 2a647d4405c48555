/*
 * Binds an app entry, stored as a ResolveInfo parcelable in the bundle, to an icon ImageView and a
 * label TextView inside a scrollable row with a select button. onAddViewUpdaters looks up each
 * view by id and registers an updater only when the layout contains that view. On update, each
 * updater reads the ResolveInfo under its key and asks the PackageManager captured at construction
 * for the icon or the label. It touches the view only when the result differs, and returns whether
 * it did.
 */
package com.brivalor.widget.viewholder;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.R;

public class ResolveInfoViewHolder extends ViewHolder {

    /**
     * Creates the view-holder.
     */
    public ResolveInfoViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // No nested widget
    }


    @Override
    protected void onAddViewUpdaters() {
        addAppIconImageViewUpdater(R.id.widgetLib_resolveInfoViewHolder_imageView_image, "ResolveInfo");
        addAppNameTextViewUpdater(R.id.widgetLib_resolveInfoViewHolder_textView_label, "ResolveInfo");
        setScrollViewId(R.id.widgetLib_resolveInfoViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_resolveInfoViewHolder_button_select);
    }


    /**
     * Returns the looked-up view, or null when the root view has no such id; in that case nothing
     * is registered, so a layout may omit the icon.
     */
    public ImageView addAppIconImageViewUpdater(int viewId, String resolveInfoBundleKey) {
        ImageView view = (ImageView) mRootView.findViewById(viewId);

        if (view != null) {
            AppIconImageViewUpdater viewUpdater = new AppIconImageViewUpdater(view, resolveInfoBundleKey);
            addViewUpdater(viewUpdater);
        }
        return view;
    }


    /**
     * Uses the same lookup-then-register pattern as the icon method, returning null and
     * registering nothing when the id is absent.
     */
    public TextView addAppNameTextViewUpdater(int viewId, String resolveInfoBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            AppNameTextViewUpdater viewUpdater = new AppNameTextViewUpdater(view, resolveInfoBundleKey);
            addViewUpdater(viewUpdater);
        }
        return view;
    }



    /**
     * Update the app's icon based on the info contained in the ResolveInfo object from the bundle.
     */
    protected static class AppIconImageViewUpdater extends ViewUpdater<ImageView> {
        final String mBundleKey;
        /**
         * Fetched once from the view's context, so each update reuses it instead of resolving it
         * again.
         */
        final PackageManager mPackageManager;


        AppIconImageViewUpdater(ImageView view, String bundleKey) {
            super(view);
            mBundleKey = bundleKey;
            mPackageManager = view.getContext().getPackageManager();
        }


        @Override
        public boolean update(Bundle bundle) {
            // A null bundle leaves drawable null, so the update clears the image.
            Drawable drawable = null;

            if (bundle != null) {
                ResolveInfo resolveInfo = bundle.getParcelable(mBundleKey);
                drawable = resolveInfo.loadIcon(mPackageManager);
            }

            // Check if the icon has to be updated
            boolean changed;
            // The drawables are compared by reference, so a distinct Drawable instance for the
            // same icon still counts as a change and is set again.
            if (mView.getDrawable() == drawable) {
                changed = false;
            } else {
                mView.setImageDrawable(drawable);
                changed = true;
            }

            return changed;
        }
    }


    /**
     * Update the app's label based on the info contained in the ResolveInfo object from the bundle.
     */
    protected static class AppNameTextViewUpdater extends TextViewUpdater {
        final PackageManager mPackageManager;


        AppNameTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
            mPackageManager = view.getContext().getPackageManager();
        }


        @Override
        public boolean update(Bundle bundle) {
            // A null bundle leaves valueStr null, which then goes through the same comparison and
            // may clear the label.
            CharSequence valueStr = null;

            if (bundle != null) {
                ResolveInfo resolveInfo = bundle.getParcelable(mBundleKey);
                valueStr = resolveInfo.loadLabel(mPackageManager);
            }

            // Check if the string has to be updated
            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }
}
