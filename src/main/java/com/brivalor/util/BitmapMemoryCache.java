/*
 * Caches decoded bitmaps keyed by image Uri plus requested size. The least recently used entries
 * are evicted once their summed byte counts pass the limit given to the constructor.
 */
package com.brivalor.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

/**
 * In-memory cache of decoded bitmaps, bounded by their total size in bytes. The least recently
 * used bitmaps are evicted first.
 */
public class BitmapMemoryCache extends LruCache<String, Bitmap> {

    /**
     * @param maxBytes Maximum total byte count of the cached bitmaps.
     */
    public BitmapMemoryCache(int maxBytes) {
        super(maxBytes);
    }


    /**
     * The key of a remote image decoded for a requested size: the same image at another size is a
     * different entry.
     */
    public static String createKey(Uri remoteUri, int reqWidth, int reqHeight) {
        return remoteUri + "#" + reqWidth + "x" + reqHeight;
    }


    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // LruCache checks the sum of these values against maxBytes; for example, a 100x100
        // ARGB_8888 bitmap counts 40000.
        return bitmap.getByteCount();
    }
}
