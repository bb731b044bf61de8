package com.Renrivo.android.slitte.utils.callbacks;

/**
 * A callback without a value.
 */
public interface ICallback {
    void callback();
}
