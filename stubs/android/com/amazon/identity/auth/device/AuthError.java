/* Stand-in for Login with Amazon (com.amazon.identity.auth.device, not served): a sign-in stand-in that contacts no server. */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
