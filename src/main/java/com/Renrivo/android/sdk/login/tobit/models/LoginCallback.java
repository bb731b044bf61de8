package com.Renrivo.android.sdk.login.tobit.models;

/**
 * The result of opening a session.
 */
public interface LoginCallback<T> {
    void callback(T result);
}
