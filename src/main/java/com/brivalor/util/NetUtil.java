/*
 * Small Uri helpers: an equality check that accepts nulls, and a test for web schemes.
 */
package com.brivalor.util;

import android.net.Uri;

/**
 * Network and Uri related utilities.
 */
public abstract class NetUtil {

    /**
     * Null-safe Uri comparison: two nulls are equal, a null and a non-null are not, otherwise
     * Uri.equals decides (same string form).
     */
    public static boolean equals(Uri a, Uri b) {
        // Covers two nulls as well as the same instance.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }


    /**
     * @return True only for a non-null Uri whose scheme is http or https (any case).
     */
    public static boolean isHttpUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        // getScheme is null for a relative Uri such as "path/x"; equalsIgnoreCase(null) is false,
        // so that case returns false.
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
