/* Stand-in for Login with Amazon (com.amazon.identity.auth.device, not served): a sign-in stand-in that contacts no server. */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/** Receives the result of an interactive sign-in, which may also be cancelled. */
public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {

    public abstract void onCancel(AuthCancellation cancellation);
}
