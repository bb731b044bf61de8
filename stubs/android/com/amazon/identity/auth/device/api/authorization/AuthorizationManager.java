/* Stand-in for Login with Amazon (com.amazon.identity.auth.device, not served): a sign-in stand-in that contacts no server. */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/**
 * Signs in and out. No sign-in screen is shown: the signed-in account is the result a test set with
 * {@link #setResult(AuthorizeResult)}; without one, getToken answers a result without a token and
 * an interactive sign-in is cancelled.
 */
public final class AuthorizationManager {

    private static AuthorizeResult signedIn;

    private AuthorizationManager() {
    }

    /** The stand-in's hook for tests: the account that is signed in (null: none). */
    public static synchronized void setResult(AuthorizeResult result) {
        signedIn = result;
    }

    private static synchronized AuthorizeResult signedIn() {
        return signedIn;
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        AuthorizeResult result = signedIn();
        listener.onSuccess(result != null ? result : new AuthorizeResult(null, null, null));
    }

    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.getRequestContext() == null ? null : request.getRequestContext().getListener();
        if (listener == null) {
            return;
        }
        AuthorizeResult result = signedIn();
        if (result == null) {
            listener.onCancel(new AuthCancellation("sign-in was cancelled"));
        } else {
            listener.onSuccess(result);
        }
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        setResult(null);
        listener.onSuccess(null);
    }
}
