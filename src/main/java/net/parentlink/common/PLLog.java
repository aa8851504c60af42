package net.parentlink.common;

import android.util.Log;

/**
 * Logging with a tag taken from the first argument: a String is used as it is, any other object
 * gives its class name.
 */
public class PLLog {

    private static String tag(Object source) {
        if (source instanceof String) {
            return ((String) source);
        }
        // A null source logs under "PLLog". Static code can pass a String to choose the tag.
        return (source == null ? "PLLog" : source.getClass().getSimpleName());
    }

    public static void debug(Object source, String message) {
        Log.d(tag(source), message);
    }

    public static void error(Object source, String message, Throwable error) {
        Log.e(tag(source), message, error);
    }
}
