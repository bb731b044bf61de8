package com.Renrivo.android.chayns.calls.action.general;

public class TobitLoginCall {

    /** How a login ended: a new login, or a session that was already logged in. */
    public enum STATES {
        SUCCESS, ALREADY_LOGGED_IN
    }
}
