package app.logging;

import android.util.Log;

/**
 * The app's one logger, writing through android.util.Log under one tag. A message is formatted
 * only when arguments are given, so text that holds a '%' is written as it is.
 */
public final class Logger {
    private static final String TAG = "MusicWidget";

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void trace(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Throwable e) {
        error(e);
    }
}
