/*
 * Forwards debug, info, warning and error messages unchanged to android.util.Log and returns its
 * result, so all of the app's logging passes through these four methods.
 */
package com.brivalor.util;

/**
 * Thin wrapper around android.util.Log with the same method signatures, so that the app's logging
 * goes through one place.
 */
public abstract class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }


    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }


    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }


    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
