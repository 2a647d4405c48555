/*
 * Shows a placeholder drawable and swaps in a remote bitmap once it is ready, with background
 * skinning handed to SkinnableViewDelegate. setRemoteImageUri and onAttachedToWindow both lead to
 * loadRemoteImage, which either finds the bitmap in the memory cache or registers a local
 * broadcast receiver and asks DownloadService for the file. The matching broadcast reaches
 * onDownloadCompleted, which starts a SubSampleTask whose listener calls showRemoteImage. Two
 * fields double as progress markers: a non-null mDownloadReceiver means an answer is awaited, and
 * an unfinished mSubSampleTask means decoding is under way. isRemoteImageMissing reads both to
 * avoid duplicate loads, and detaching clears both so that the next attach starts the load again.
 */
package com.brivalor.widget.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.BitmapUtil;
import com.brivalor.widget.R;
import com.brivalor.widget.TritonApp;

import java.io.File;

/**
 * Image view with custom skin that shows a default image, then a remote image.
 * <p>
 * The remote image is fetched through the DownloadService (FILE_READY / FILE_UNAVAILABLE local
 * broadcasts), sub-sampled to the requested size by BitmapUtil.SubSampleTask and kept in the
 * BitmapMemoryCache, if one is set. An image already in the memory cache is shown at once. The
 * download only runs while the view is attached to a window: a view detached before the answer
 * starts again when it is attached. When the image is unavailable, the default image stays.
 * <p>
 * Attribute (TdImageView styleable): defaultImage (android:src when absent).
 */
public class TdImageView extends ImageView implements Skinnable {
    /**
     * Passed to Assert.failUnhandledValue when an unexpected broadcast action reaches
     * onDownloadCompleted.
     */
    private static final String TAG = TdImageView.class.getSimpleName();

    private SkinnableViewDelegate mSkinnableViewDelegate;
    /**
     * Read twice per load: once in loadRemoteImage for the lookup, and again when handed to the
     * SubSampleTask.
     */
    private BitmapMemoryCache mBitmapMemoryCache;

    // Default image
    private final Drawable mInitialDrawable; // android:src
    /**
     * Resource id of the defaultImage attribute, 0 when the attribute is absent; fixed after
     * construction.
     */
    private final int mAttrDefaultImageResId;
    /**
     * Set only from code; when non-zero it wins over mAttrDefaultImageResId.
     */
    private int mDefaultImageResId;

    // Remote image
    private long mCacheExpirationDelay;
    /**
     * Also the filter for incoming broadcasts: answers for any other URI are ignored by the
     * receiver.
     */
    private Uri mRemoteImageUri;
    /**
     * True once a bitmap for the current URI is on screen. It keeps setDefaultImageResource from
     * covering that bitmap and keeps attach from reloading it. Only a URI change resets it.
     */
    private boolean mRemoteImageShown;
    /**
     * Non-null exactly while an answer from DownloadService is awaited; isRemoteImageMissing
     * treats that as a load in progress.
     */
    private BroadcastReceiver mDownloadReceiver;
    /**
     * Decoding in progress while non-null and not FINISHED; set to null on cancel and when the
     * listener fires.
     */
    private BitmapUtil.SubSampleTask mSubSampleTask;
    /**
     * The task holds its listener weakly, so the view keeps it.
     */
    private final BitmapUtil.SubSampleTask.OnSubSampleCompletedListener mSubSampleListener =
            new BitmapUtil.SubSampleTask.OnSubSampleCompletedListener() {
                @Override
                public void onSubSampleCompleted(Bitmap subSampledBitmap, Uri remoteUri) {
                    // Tasks are cancelled whenever the image changes, and a cancelled task never
                    // calls back, so this is the current image.
                    mSubSampleTask = null;
                    showRemoteImage(subSampledBitmap);
                }
            };


    public TdImageView(Context context) {
        this(context, null);
    }

    public TdImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The delegate is created before skin(this), so it records the unskinned background.
     */
    public TdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read right after super, before showDefaultImage can replace it, so it holds the drawable
        // inflated from android:src (possibly null) and is the last fallback.
        mInitialDrawable = getDrawable();

        // Read the custom attribute
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdImageView, defStyle, 0);
        // A later default image set from code does not change this value.
        mAttrDefaultImageResId = a.getResourceId(R.styleable.TdImageView_defaultImage, 0);
        a.recycle();

        // mDefaultImageResId is still 0 here, so the layout's choice is shown: defaultImage if
        // set, else android:src.
        showDefaultImage();

        // Skinning delegate
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // The application context must be a TritonApp; the Layout Editor preview skips skinning.
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Resume a load interrupted by a detach, or wanted before the first attach.
        if (isRemoteImageMissing()) {
            // The load does not start when the image is already shown, a receiver is registered or
            // a decode is running.
            loadRemoteImage();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Both progress markers become null here, which is what lets the next onAttachedToWindow
        // see the image as missing and load it again. mRemoteImageShown is left as is, so an image
        // already shown is not fetched again.
        cancelRemoteImageLoad();
        // The delegate is notified after the load is stopped; the two steps do not depend on each
        // other.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }


    // ----------------------------------------
    // Default image
    // ----------------------------------------

    /**
     * @return The default image resource last set by setDefaultImageResource(), 0 if none (the
     * layout's default image is then used).
     */
    public int getDefaultImageDrawableResId() {
        // Returns only the code-set value; the attribute fallback is not reported here.
        return mDefaultImageResId;
    }

    /**
     * Sets the image shown while there is no remote image. 0 goes back to the layout's default
     * image (defaultImage, or else android:src).
     */
    public void setDefaultImageResource(int resId) {
        mDefaultImageResId = resId;

        if (!mRemoteImageShown) {
            // A shown remote image is kept; the new default takes effect at the next URI change.
            showDefaultImage();
        }
    }

    private void showDefaultImage() {
        // Example: with no code-set id and defaultImage set, resId is the attribute's id; with
        // neither, the android:src drawable is restored.
        int resId = (mDefaultImageResId != 0) ? mDefaultImageResId : mAttrDefaultImageResId;
        if (resId != 0) {
            setImageResource(resId);
        } else {
            setImageDrawable(mInitialDrawable);
        }
    }


    // ----------------------------------------
    // Requested size
    // ----------------------------------------

    /**
     * @return The width wanted for the remote image, always positive: the width of the view
     * (measured, or from its layout params before the first layout), or else the max requested
     * width.
     */
    public int getReqWidth() {
        // Example: a 300 px wide view with 10 px padding on each side gives 280.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before the first layout getWidth() is 0, so the layout params are tried instead.
        if (width <= 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative here, so they fall through
                // to getMaxReqWidth.
                width = params.width - getPaddingLeft() - getPaddingRight();
            }
        }

        return (width > 0) ? width : getMaxReqWidth();
    }

    /**
     * @return The widest image worth selecting by width: the screen width. Views at least this
     * wide select their image by height.
     */
    public int getMaxReqWidth() {
        // The value is kept at 1 or more even if the display metrics report 0, so the result is
        // always positive.
        return Math.max(1, getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * @return The height wanted for the remote image, always positive: the height of the view
     * (measured, or from its layout params before the first layout), or else the screen height.
     */
    public int getReqHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                // Same fallback as the width: MATCH_PARENT or WRAP_CONTENT gives a negative value,
                // so the screen height is used.
                height = params.height - getPaddingTop() - getPaddingBottom();
            }
        }

        return (height > 0) ? height : Math.max(1, getResources().getDisplayMetrics().heightPixels);
    }


    // ----------------------------------------
    // Remote image
    // ----------------------------------------

    /**
     * Sub-sampled images are put in and looked up from this cache; null disables the memory
     * cache.
     */
    public void setBitmapMemoryCache(BitmapMemoryCache bitmapMemoryCache) {
        mBitmapMemoryCache = bitmapMemoryCache;
    }

    public long getCacheExpirationDelay() {
        return mCacheExpirationDelay;
    }

    /**
     * How long a downloaded copy of the remote image is used before it is fetched again; 0 or
     * less means it never expires. Applies to the next download.
     */
    public void setCacheExpirationDelay(long cacheExpirationDelay) {
        mCacheExpirationDelay = cacheExpirationDelay;
    }

    public Uri getRemoteImageUri() {
        return mRemoteImageUri;
    }

    /**
     * Shows the default image, then the image at uri once it is available. null shows only the
     * default image. Setting the URI already shown (or being loaded) does nothing.
     */
    public void setRemoteImageUri(Uri uri) {
        // Null-safe equality: two nulls count as the same URI.
        boolean sameUri = (uri == null) ? (mRemoteImageUri == null) : uri.equals(mRemoteImageUri);

        if (!sameUri) {
            // The old load is cancelled before the URI changes, so a decode still running for the
            // old image cannot call back and show it.
            cancelRemoteImageLoad();
            mRemoteImageUri = uri;
            mRemoteImageShown = false;
            showDefaultImage();
        }

        // This also runs for an unchanged URI. A URI whose previous download ended in
        // FILE_UNAVAILABLE has no receiver and is not shown, so setting it again retries.
        if (isRemoteImageMissing()) {
            loadRemoteImage();
        }
    }

    /**
     * True when there is a remote image that is neither shown nor being loaded.
     */
    private boolean isRemoteImageMissing() {
        // A FINISHED task counts as idle, since only an unfinished decode can still deliver a
        // bitmap.
        return (mRemoteImageUri != null) && !mRemoteImageShown && (mDownloadReceiver == null)
                && ((mSubSampleTask == null) || (mSubSampleTask.getStatus() == AsyncTask.Status.FINISHED));
    }

    /**
     * Shows the image from the memory cache, or else asks the DownloadService for it (only while
     * attached: onAttachedToWindow calls this again).
     */
    private void loadRemoteImage() {
        if (isInEditMode()) {
            // The Layout Editor preview has no running app, so neither the cache nor the download
            // service is used there.
            return;
        }

        // Memory cache
        if (mBitmapMemoryCache != null) {
            // The key combines the URI with the requested size, so the same URI shown at another
            // size misses the cache and is decoded again.
            String cacheKey = BitmapMemoryCache.createKey(mRemoteImageUri, getReqWidth(), getReqHeight());
            Bitmap bitmap = mBitmapMemoryCache.get(cacheKey);
            if (bitmap != null) {
                // A cache hit finishes the load at once, with no receiver and no task involved.
                showRemoteImage(bitmap);
                return;
            }
        }

        // Download
        if (getWindowToken() != null) {
            // The receiver is registered before the request is sent, so an answer broadcast right
            // away is not missed. Calling this again while a receiver exists does nothing.
            registerDownloadReceiver();
            // Only the request is sent here; the answer arrives later as a FILE_READY or
            // FILE_UNAVAILABLE broadcast.
            DownloadService.downloadAsset(getContext(), mRemoteImageUri, getDownloadUpdateFrequency());
        }
    }

    /**
     * The freshest DownloadService policy that still honours the cache expiration delay: no
     * delay reuses the cached file forever, a delay of a day or more refreshes it daily, a
     * shorter one fetches it on every request.
     */
    private DownloadService.UpdateFrequency getDownloadUpdateFrequency() {
        // Example: a 3-hour delay gives ALWAYS, a 2-day delay gives DAILY, and 0 gives NEVER.
        if (mCacheExpirationDelay <= 0) {
            return DownloadService.UpdateFrequency.NEVER;
        } else if (mCacheExpirationDelay >= DateUtils.DAY_IN_MILLIS) {
            return DownloadService.UpdateFrequency.DAILY;
        } else {
            return DownloadService.UpdateFrequency.ALWAYS;
        }
    }

    private void onDownloadCompleted(String action, Bundle extras) {
        // Unregistered first, since each request gets a single answer. This also clears the
        // download marker, so a failure leaves the image free to be loaded again.
        unregisterDownloadReceiver();

        if (action.equals("com.brivalor.net.DownloadService.action.FILE_READY")) {
            DownloadItem downloadItem = (DownloadItem) extras.getSerializable("com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM");
            // The file is decoded where DownloadService left it; nothing is copied.
            File file = downloadItem.getCacheFile();

            // Resize the image to the requested size; the result goes to mSubSampleListener.
            if (mSubSampleTask != null) {
                mSubSampleTask.cancel(true);
            }
            // The requested size is read now, when the file is ready, so a layout that happened
            // during the download is taken into account.
            mSubSampleTask = new BitmapUtil.SubSampleTask(mSubSampleListener, getReqWidth(), getReqHeight());
            // The task gets the cache and the URI along with the size it was created with.
            mSubSampleTask.setMemoryCache(mBitmapMemoryCache, mRemoteImageUri);
            mSubSampleTask.execute(file);

        } else if (action.equals("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE")) {
            // The default image stays.

        } else {
            // The receiver's filter admits only the two actions above, so this branch is reached
            // only if that filter and this method stop matching.
            Assert.failUnhandledValue(TAG, action);
        }
    }

    private void showRemoteImage(Bitmap bitmap) {
        // Setting the flag marks the load done for isRemoteImageMissing and
        // setDefaultImageResource.
        mRemoteImageShown = true;
        setImageBitmap(bitmap);
    }

    /**
     * Stops waiting for the download and drops the sub-sampling in progress. The URI is kept.
     */
    private void cancelRemoteImageLoad() {
        unregisterDownloadReceiver();

        if (mSubSampleTask != null) {
            mSubSampleTask.cancel(true);
            // Set to null rather than left cancelled, so isRemoteImageMissing stops treating the
            // task as a decode in progress.
            mSubSampleTask = null;
        }
    }

    private void registerDownloadReceiver() {
        // Guards against a second registration, which would make one answer call
        // onDownloadCompleted twice.
        if (mDownloadReceiver == null) {
            mDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extras = intent.getExtras();
                    // The answer names its URI; answers without one are ignored.
                    Uri uri = extras.getParcelable("com.brivalor.net.DownloadService.EXTRA_URI");

                    // Every receiver gets every answer: is it for the image we requested?
                    if ((uri != null) && uri.equals(mRemoteImageUri)) {
                        onDownloadCompleted(intent.getAction(), extras);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brivalor.net.DownloadService.action.FILE_READY");
            filter.addAction("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE");
            // Local broadcasts stay within the app process.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadReceiver, filter);
        }
    }

    private void unregisterDownloadReceiver() {
        if (mDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }


    // ----------------------------------------
    // Skinnable
    // ----------------------------------------

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        // The delegate captured the resource when it was built, before skinning.
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        // View.setBackground exists only from API 16 (JELLY_BEAN); older platforms use the
        // deprecated setBackgroundDrawable.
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

    /**
     * No foreground colors: the skin leaves the image untouched.
     */
    @Override
    public ColorStateList getForegroundColors() {
        return null;
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Nothing to color
    }
}
