// Stand-in for the maker's device-control library (Util.BaseUtil), not served: its shared Gson.
package com.tobit.labs.deviceControlLibrary.Util;

import com.google.gson.Gson;

public final class BaseUtil {
    public static final Gson gson = new Gson();

    private BaseUtil() {
    }
}
