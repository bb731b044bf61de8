/* Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core, not served): a sign-in stand-in that contacts no server. */
package com.twitter.sdk.android.core;

/** Writes the kit's messages to android.util.Log from the given level (android.util.Log's numbers) up. */
public class DefaultLogger {

    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    public void d(String tag, String message) {
        if (logLevel <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, message);
        }
    }
}
