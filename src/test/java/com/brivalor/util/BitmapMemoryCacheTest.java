package com.brivalor.util;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The bitmap cache is bounded by the bytes of its bitmaps and drops the least recently used. */
@RunWith(RobolectricTestRunner.class)
public class BitmapMemoryCacheTest {

    @Test
    public void boundedByBytesEvictingTheLeastRecentlyUsed() {
        Bitmap small = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        BitmapMemoryCache cache = new BitmapMemoryCache(3 * small.getByteCount());
        cache.put("a", small);
        cache.put("b", Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        cache.put("c", Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        assertEquals(3 * 50 * 50 * 4, cache.size());

        cache.get("a");
        cache.put("d", Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));

        // A bitmap twice as wide takes the room of two
        cache.put("e", Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("c"));
        assertNull(cache.get("d"));
        assertNotNull(cache.get("a"));
        assertEquals(3 * 50 * 50 * 4, cache.size());
    }
}
