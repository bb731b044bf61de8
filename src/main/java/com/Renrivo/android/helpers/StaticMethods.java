package com.Renrivo.android.helpers;

import android.text.TextUtils;
import android.util.Base64;

public class StaticMethods {

    /** True for a non-empty text that decodes as Base64. */
    public static boolean isBase64(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            return Base64.decode(value, Base64.DEFAULT).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
