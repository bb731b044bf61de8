package com.Renrivo.android.sdk.login;

/**
 * How the account session was opened; kept by its position under the setting LOGIN_TYPE.
 */
public enum LoginTypes {
    None, Tobit, Facebook, Google
}
