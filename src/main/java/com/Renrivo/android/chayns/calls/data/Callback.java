/*
 * A single-method listener that is handed one result value of type T.
 */
package com.Renrivo.android.chayns.calls.data;

public interface Callback<T> {
    void callback(T value);
}
