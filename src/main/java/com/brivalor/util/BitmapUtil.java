package com.brivalor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Bitmap utility methods.
 */
public abstract class BitmapUtil {

    /**
     * May be used to manage an image's down sample operation.
     */
    public static class SubSampleTask extends AsyncTask<File, Void, Bitmap> {
        /**
         * Held weakly so a pending task does not keep the listener alive. If the listener has been
         * collected, the result is dropped.
         */
        final WeakReference<OnSubSampleCompletedListener> mListenerWeakRef;
        final int mReqWidth;
        final int mReqHeight;
        BitmapMemoryCache mBitmapMemoryCache;
        Uri mRemoteUri;

        public interface OnSubSampleCompletedListener {
            void onSubSampleCompleted(Bitmap subSampledBitmap, Uri remoteUri);
        }


        public SubSampleTask(OnSubSampleCompletedListener listener, int reqWidth, int reqHeight) {
            mListenerWeakRef = new WeakReference<OnSubSampleCompletedListener>(listener);
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
        }


        /**
         * If set, will cache the images
         */
        public void setMemoryCache(BitmapMemoryCache memoryCache, Uri remoteUri) {
            // Both values must be non-null, otherwise the call is ignored and any earlier cache
            // setting is kept.
            if ((memoryCache != null) && (remoteUri != null)) {
                mBitmapMemoryCache = memoryCache;
                mRemoteUri = remoteUri;
            }
        }


        /**
         * @return Will return true if a valid BitmapMemoryCache is set along with an uri
         */
        private boolean isMemoryCacheEnabled() {
            return (mBitmapMemoryCache != null) && (mRemoteUri != null);
        }


        @Override
        protected Bitmap doInBackground(File... values) {
            Bitmap subSampledBitmap = null;

            // A missing file or a requested size of zero or less returns null, which onPostExecute
            // drops.
            if ((values[0] != null) && (mReqWidth > 0) && (mReqHeight > 0)) {
                if (isMemoryCacheEnabled()) {
                    // The key includes the requested size, so the same image at another size is
                    // decoded and cached separately.
                    String cacheKey = BitmapMemoryCache.createKey(mRemoteUri, mReqWidth, mReqHeight);
                    subSampledBitmap = mBitmapMemoryCache.get(cacheKey);
                    if (subSampledBitmap == null) {

                        // On out of memory, evicts everything from the BitmapMemoryCache
                        try {
                            subSampledBitmap = decodeSampledBitmapFromFile(values[0], mReqWidth, mReqHeight);
                            if (subSampledBitmap != null)
                                mBitmapMemoryCache.put(cacheKey, subSampledBitmap);
                        } catch (OutOfMemoryError e) {
                            // Out of memory empties the whole cache and returns null. On the
                            // uncached path below, the error is not caught.
                            mBitmapMemoryCache.evictAll();
                            System.gc();
                        }
                    }
                } else
                    subSampledBitmap = decodeSampledBitmapFromFile(values[0], mReqWidth, mReqHeight);
            }

            return subSampledBitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Cancelled tasks and null results never reach the listener.
            if ((!isCancelled()) && (bitmap != null) && (mListenerWeakRef != null)) {
                OnSubSampleCompletedListener listener = mListenerWeakRef.get();
                if (listener != null)
                    listener.onSubSampleCompleted(bitmap, mRemoteUri);
            }
        }
    }


    /**
     * Returns a sample size of one if the bitmap is not larger than requested, otherwise the smallest of the height and width ratios.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1000 image requested at 500x500 gives ratios 4 and 2. Picking 2 decodes
        // 1000x500, which keeps both sides at about the request or larger. The decoder may round
        // the value to a power of two.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }


    /**
     * Will return an image scaled according to the requested size WITHOUT loading the original size in the memory.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) throws OutOfMemoryError {
        Bitmap bitmap = null;

        if (file != null) {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass only fills outWidth/outHeight and allocates no pixels. For an
            // unreadable file they are -1, the sample size stays 1, and the second decode returns
            // null.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // Calculate inSampleSize
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }

        return bitmap;
    }

}
