/* Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core, not served): a sign-in stand-in that contacts no server. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs in: no sign-in screen is shown; the answer is the session a test set with
 * {@link #setResult(TwitterSession)}, which becomes the active session, or else a cancelled sign-in.
 */
public class TwitterAuthClient {

    private static TwitterSession result;

    /** The stand-in's hook for tests: the session the next sign-ins answer with (null: cancelled). */
    public static synchronized void setResult(TwitterSession session) {
        result = session;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session;
        synchronized (TwitterAuthClient.class) {
            session = result;
        }
        if (session == null) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    public int getRequestCode() {
        return TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    /** The stand-in shows no sign-in screen, so no screen's result is waited for. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
