/*
 * Small error-logging helpers: a builder holds the message prefix, and logError appends the
 * throwable's message before writing it with Log.e.
 */
package app.util;

import android.util.Log;

public class LogUtil {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * Logs the builder's text followed by the throwable's message as an error under tag.
     */
    public static void logError(Throwable throwable, StringBuilder builder, String tag) {
        // The builder is changed in place, so reusing it repeats the earlier message text.
        Log.e(tag, builder.append(throwable.getMessage()).toString());
    }
}
