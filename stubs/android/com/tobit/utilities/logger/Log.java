package com.tobit.utilities.logger;

/**
 * Stand-in for the maker's logger library (not served): writes to android.util.Log, with the
 * LogData values appended to the message.
 */
public final class Log {

    private Log() {
    }

    private static void write(int priority, String tag, Throwable e, String message, LogData data) {
        StringBuilder text = new StringBuilder(message == null ? "" : message);
        if (data != null) {
            text.append(' ').append(data);
        }
        if (e != null) {
            text.append('\n').append(android.util.Log.getStackTraceString(e));
        }
        android.util.Log.println(priority, tag, text.toString());
    }

    public static void v(String tag, String message) { write(android.util.Log.VERBOSE, tag, null, message, null); }
    public static void v(String tag, String message, LogData data) { write(android.util.Log.VERBOSE, tag, null, message, data); }
    public static void v(String tag, Throwable e) { write(android.util.Log.VERBOSE, tag, e, null, null); }
    public static void v(String tag, Throwable e, String message) { write(android.util.Log.VERBOSE, tag, e, message, null); }
    public static void v(String tag, Throwable e, String message, LogData data) { write(android.util.Log.VERBOSE, tag, e, message, data); }

    public static void d(String tag, String message) { write(android.util.Log.DEBUG, tag, null, message, null); }
    public static void d(String tag, String message, LogData data) { write(android.util.Log.DEBUG, tag, null, message, data); }
    public static void d(String tag, Throwable e) { write(android.util.Log.DEBUG, tag, e, null, null); }
    public static void d(String tag, Throwable e, String message) { write(android.util.Log.DEBUG, tag, e, message, null); }
    public static void d(String tag, Throwable e, String message, LogData data) { write(android.util.Log.DEBUG, tag, e, message, data); }

    public static void i(String tag, String message) { write(android.util.Log.INFO, tag, null, message, null); }
    public static void i(String tag, String message, LogData data) { write(android.util.Log.INFO, tag, null, message, data); }
    public static void i(String tag, Throwable e) { write(android.util.Log.INFO, tag, e, null, null); }
    public static void i(String tag, Throwable e, String message) { write(android.util.Log.INFO, tag, e, message, null); }
    public static void i(String tag, Throwable e, String message, LogData data) { write(android.util.Log.INFO, tag, e, message, data); }

    public static void w(String tag, String message) { write(android.util.Log.WARN, tag, null, message, null); }
    public static void w(String tag, String message, LogData data) { write(android.util.Log.WARN, tag, null, message, data); }
    public static void w(String tag, Throwable e) { write(android.util.Log.WARN, tag, e, null, null); }
    public static void w(String tag, Throwable e, String message) { write(android.util.Log.WARN, tag, e, message, null); }
    public static void w(String tag, Throwable e, String message, LogData data) { write(android.util.Log.WARN, tag, e, message, data); }

    public static void e(String tag, String message) { write(android.util.Log.ERROR, tag, null, message, null); }
    public static void e(String tag, String message, LogData data) { write(android.util.Log.ERROR, tag, null, message, data); }
    public static void e(String tag, Throwable e) { write(android.util.Log.ERROR, tag, e, null, null); }
    public static void e(String tag, Throwable e, String message) { write(android.util.Log.ERROR, tag, e, message, null); }
    public static void e(String tag, Throwable e, String message, LogData data) { write(android.util.Log.ERROR, tag, e, message, data); }
}
