/*
 * Sends messages to android.util.Log at debug, info, warning or error level, with several
 * interchangeable method names for each level. Every public method first swaps a null tag for the
 * default tag and turns the message into text through the two private helpers.
 */
package app.log;

import android.util.Log;

/**
 * The app's log: every level goes to android.util.Log under the caller's tag.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "Ccmd";

    private Logger() {
    }

    /**
     * A null tag becomes DEFAULT_TAG, so Log always gets a tag.
     */
    private static String tag(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }

    /**
     * String.valueOf makes a null message the text "null" rather than throwing.
     */
    private static String text(Object message) {
        return String.valueOf(message);
    }

    public static void log(String tag, Object message) {
        Log.d(tag(tag), text(message));
    }

    public static void d(String tag, Object message) {
        Log.d(tag(tag), text(message));
    }

    public static void debug(String tag, Object message) {
        Log.d(tag(tag), text(message));
    }

    public static void i(String tag, Object message) {
        Log.i(tag(tag), text(message));
    }

    public static void info(String tag, Object message) {
        Log.i(tag(tag), text(message));
    }

    public static void w(String tag, Object message) {
        Log.w(tag(tag), text(message));
    }

    public static void warn(String tag, Object message) {
        Log.w(tag(tag), text(message));
    }

    public static void warning(String tag, Object message) {
        Log.w(tag(tag), text(message));
    }

    public static void e(String tag, Object message) {
        Log.e(tag(tag), text(message));
    }

    public static void error(String tag, Object message) {
        Log.e(tag(tag), text(message));
    }

    public static void logError(String tag, Object message) {
        Log.e(tag(tag), text(message));
    }

    /**
     * Log.e also writes the throwable's stack trace after the message.
     */
    public static void logError(String tag, Object message, Throwable error) {
        Log.e(tag(tag), text(message), error);
    }
}
