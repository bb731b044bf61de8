package com.Renrivo.android.sdk.login.tobit.models;

/**
 * The state of the account session. FORCE_LOGOUT: the server refused the session's tokens.
 */
public enum SessionStatus {
    LOGGED_IN, NOT_LOGGED_IN, FORCE_LOGOUT
}
