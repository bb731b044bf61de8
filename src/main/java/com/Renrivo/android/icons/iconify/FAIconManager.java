package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.text.TextUtils;

/**
 * Turns the icon names pages and settings give ("fa-check", "ts-ellipsis-h", or "check" for the
 * default font) into the form an IconTextView shows as the icon: "{fa-check}".
 */
public class FAIconManager {

    private static final String DEFAULT_PREFIX = "fa-";
    private static FAIconManager INSTANCE;

    private final Context context;

    private FAIconManager(Context context) {
        this.context = context;
    }

    public static synchronized FAIconManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FAIconManager(context == null ? null : context.getApplicationContext());
        }
        return INSTANCE;
    }

    /** The icon's name in braces, or null when no name is given. */
    public String getFormattedName(String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            return null;
        }
        String icon = name.trim();
        if (!icon.matches("^[a-z]+-.+")) {
            icon = DEFAULT_PREFIX + icon;
        }
        return "{" + icon + "}";
    }
}
