/*
 * Reports failed checks to the error log instead of throwing. Every public method goes through
 * report, which fills in a default tag and message when they are null and always attaches a
 * Throwable so the log shows a stack trace. The methods without a tag argument log under this
 * class's own name.
 */
package com.brivalor.util;

/**
 * Debug checks that never stop the app.
 * <br/>
 * A failed check is reported through android.util.Log (error level, with a stack trace that shows
 * where it failed) and the method returns normally. Callers rely on this: many of them go on after
 * the call, e.g. {@code Assert.fail(e); return null;}. Nothing here ever throws.
 */
public abstract class Assert {
    /**
     * Default log tag ("Assert"), used by the methods without a tag argument and whenever a null
     * tag is passed.
     */
    private static final String TAG = Assert.class.getSimpleName();


    /**
     * Reports an unconditional failure.
     */
    public static void fail() {
        report(TAG, "Assertion failed", null);
    }


    /**
     * Reports an unconditional failure. The text is often a tag or a class name.
     */
    public static void fail(String message) {
        report(TAG, message, null);
    }


    /**
     * Reports an unexpected exception.
     */
    public static void fail(Throwable throwable) {
        // The message includes throwable.toString(), that is its class and message. A null
        // throwable gives "Unexpected exception: null", and report then supplies a fresh Throwable
        // instead.
        report(TAG, "Unexpected exception: " + throwable, throwable);
    }


    /**
     * Same as fail(String), but logged under the caller's tag.
     */
    public static void fail(String tag, String message) {
        report(tag, message, null);
    }


    public static void fail(String tag, Throwable throwable) {
        report(tag, "Unexpected exception: " + throwable, throwable);
    }


    /**
     * Reports a value that a switch or an if/else chain does not handle (an int, String or enum).
     */
    public static void failUnhandledValue(String tag, Object value) {
        // The value is shown through its toString; for example, 7 logs "Unhandled value: 7".
        report(tag, "Unhandled value: " + value, null);
    }


    public static void assertTrue(boolean condition) {
        if (!condition) {
            report(TAG, "assertTrue failed", null);
        }
    }


    /**
     * @param message Reported when the condition is false. Some callers pass their tag here.
     */
    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            report(TAG, "assertTrue failed: " + message, null);
        }
    }


    public static void assertNull(Object object) {
        if (object != null) {
            report(TAG, "assertNull failed: " + object, null);
        }
    }


    public static void assertNotNull(Object object) {
        if (object == null) {
            report(TAG, "assertNotNull failed", null);
        }
    }


    /**
     * @param message Reported when the object is null. Some callers pass their tag here.
     */
    public static void assertNotNull(String message, Object object) {
        if (object == null) {
            report(TAG, "assertNotNull failed: " + message, null);
        }
    }


    /**
     * Null-safe: two nulls are equal; otherwise {@code expected.equals(actual)} decides.
     */
    public static void assertEquals(Object expected, Object actual) {
        // Example: (null, null) passes, (null, "a") fails, and ("a", null) fails through
        // "a".equals(null).
        boolean equal = (expected == null) ? (actual == null) : expected.equals(actual);
        if (!equal) {
            report(TAG, "assertEquals failed: expected <" + expected + "> but was <" + actual + ">", null);
        }
    }


    /**
     * Logs the failure. Without a cause, a fresh Throwable supplies the stack trace of the caller.
     */
    private static void report(String tag, String message, Throwable cause) {
        if (tag == null) {
            tag = TAG;
        }
        if (message == null) {
            message = "Assertion failed";
        }

        // The new Throwable is created inside report, so the caller's frame appears a few lines
        // down the trace, below the Assert method it called.
        android.util.Log.e(tag, message, cause != null ? cause : new Throwable("Assertion failed here"));
    }
}
