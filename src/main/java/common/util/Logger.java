package common.util;

import android.util.Log;

import java.util.Arrays;

/**
 * The app's one logger. Tags are the simple class name; the parts of a message are joined, or,
 * when the first part is a format with a '%', formatted with the parts after it.
 */
public class Logger {

    public static String tagOf(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void debug(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void debugValues(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable e, String msg) {
        Log.e(tag, msg, e);
    }

    private static String join(Object[] parts) {
        if (parts.length > 1 && parts[0] instanceof String && ((String) parts[0]).contains("%")) {
            return String.format((String) parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part instanceof Object[] ? Arrays.deepToString((Object[]) part) : String.valueOf(part));
        }
        return sb.toString();
    }
}
