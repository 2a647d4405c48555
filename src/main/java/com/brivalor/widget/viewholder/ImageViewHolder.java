/*
 * Drives one TdImageView from a bundle of image variants. The constructor registers a
 * TdImageViewUpdater for the given view id. On each update, that updater picks a variant sized for
 * the view and pushes the cache, the default image, the expiration delay and the URI into the
 * view. It reports a change only when one of those three values differs from what the view already
 * holds.
 */
package com.brivalor.widget.viewholder;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.brivalor.data.ImageBundle;
import com.brivalor.parser.npe.ImageEnhancer;
import com.brivalor.parser.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.NetUtil;
import com.brivalor.widget.R;
import com.brivalor.widget.view.TdImageView;

public class ImageViewHolder extends ViewHolder {

    public ImageViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, int imageViewId, boolean npeEnabled) {
        super(rootView, bitmapMemoryCache, npeEnabled);

        // The image view id comes from the caller, so one class can serve the image views of many
        // different layouts.
        addTdImageViewUpdater(imageViewId);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        setScrollViewId(R.id.widgetLib_imageViewHolder_scrollView);
        setSelectButtonId(R.id.widgetLib_imageViewHolder_button_select);
    }

    private TdImageView addTdImageViewUpdater(int viewId) {
        // The cast assumes any view found under this id is a TdImageView.
        TdImageView imageView = (TdImageView) mRootView.findViewById(viewId);

        // When the id is absent from the layout, no updater is added and the holder simply leaves
        // images alone.
        if (imageView != null) {
            TdImageViewUpdater updater = new TdImageViewUpdater(imageView, mBitmapMemoryCache);
            addViewUpdater(updater);
        }

        // Returns the view, or null when it was not found; the constructor ignores this value.
        return imageView;
    }

    @Override
    protected NpeParser createNpeParser(Context context) {
        return new ImageEnhancer(context);
    }

    protected static class TdImageViewUpdater extends ViewHolder.ViewUpdater<TdImageView> {
        private BitmapMemoryCache mBitmapMemoryCache;

        @SuppressWarnings("WeakerAccess")
        TdImageViewUpdater(TdImageView view, BitmapMemoryCache bitmapMemoryCache) {
            super(view);
            // The updater keeps its own reference to the cache and hands it to the view on every
            // update.
            mBitmapMemoryCache = bitmapMemoryCache;
        }

        @Override
        public boolean update(Bundle imageBundle) {
            boolean somethingChanged = false;

            // Cache
            mView.setBitmapMemoryCache(mBitmapMemoryCache);

            // Selected image
            Bundle image = null;
            int defaultImageResId = 0;

            // With a null bundle, the default id stays 0 and the URI stays null, which clears the
            // view's image settings.
            if (imageBundle != null) {

                // Default image id
                defaultImageResId = imageBundle.getInt("DefaultImageId");

                // Select the image with the appropriate size
                int maxReqWidth = mView.getMaxReqWidth();
                int reqWidth = mView.getReqWidth();
                // The view's required width selects the variant while it is below the maximum. For
                // example, a required width of 200 against a maximum of 400 asks for a width-200
                // variant. Once the width reaches the maximum, for example 400 of 400, the
                // required height decides instead.
                if (reqWidth < maxReqWidth) {
                    image = ImageBundle.getImageVariantFromWidth(imageBundle, reqWidth);
                } else {
                    int reqHeight = mView.getReqHeight();
                    image = ImageBundle.getImageVariantFromHeight(imageBundle, reqHeight);
                }
            }

            // Get image parameters
            long cacheExpirationDelay = 0;
            Uri imageUri = null;
            // When no variant matches, the delay stays 0 and the URI stays null, the same as an
            // empty bundle.
            if (image != null) {
                cacheExpirationDelay = image.getLong("ExpirationDelayMs");
                imageUri = image.getParcelable("Uri");
            }

            // Any change?
            if ((mView.getCacheExpirationDelay() != cacheExpirationDelay) ||
                    !NetUtil.equals(mView.getRemoteImageUri(), imageUri) ||
                    (mView.getDefaultImageDrawableResId() != defaultImageResId)) {

                // The view is only touched when the delay, the URI or the default id changed. A
                // repeat update with equal values therefore returns false and sets nothing.
                mView.setDefaultImageResource(defaultImageResId);
                mView.setCacheExpirationDelay(cacheExpirationDelay);
                mView.setRemoteImageUri(imageUri);

                somethingChanged = true;
            }

            return somethingChanged;
        }
    }

}
