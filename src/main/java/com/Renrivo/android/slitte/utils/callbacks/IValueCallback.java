/*
 * A callback that hands one value of type T to its receiver.
 */
package com.Renrivo.android.slitte.utils.callbacks;

public interface IValueCallback<T> {
    void callback(T value);
}
