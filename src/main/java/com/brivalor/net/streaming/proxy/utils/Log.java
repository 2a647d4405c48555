/*
 * Gates the library's log output behind one process-wide switch. Each level method passes tag and
 * message to android.util.Log only while the flag is set, and setEnabled() flips it for every
 * caller at once.
 */
package com.brivalor.net.streaming.proxy.utils;

/**
 * Logging of the streaming proxy library. Messages go to android.util.Log while logging is
 * enabled (the default); the player turns it off.
 */
public final class Log {

    /**
     * Volatile, so a change made on one thread is seen by logging calls on worker threads without
     * locking.
     */
    private static volatile boolean sEnabled = true;

    private Log() {
    }

    /**
     * Turns the library's logging on or off for the whole process.
     *
     * @param enabled True to log, false to drop every message
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void d(String tag, String msg) {
        if (sEnabled)
            android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sEnabled)
            android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sEnabled)
            android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sEnabled)
            android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sEnabled)
            android.util.Log.e(tag, msg, tr);
    }
}
