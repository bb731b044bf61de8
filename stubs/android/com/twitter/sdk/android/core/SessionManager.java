/* Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core, not served): a sign-in stand-in that contacts no server. */
package com.twitter.sdk.android.core;

/** Holds the signed-in session, in memory only. */
public class SessionManager<T> {

    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
