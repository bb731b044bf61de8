package com.Renrivo.android.slitte.data.model;

/** Answers whether something (a permission request) succeeded. */
public interface ICallback {
    void callback(boolean value);
}
