package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.util.TypedValue;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The app's header over the tapps: its height, and what a tapp does when the header scrolls with
 * it.
 */
public class ActionBarManager {

    private static final int DEFAULT_HEIGHT_DP = 56;

    /**
     * A tapp whose header moves with its page: the header scrolls it, and knows whether the menu
     * is open and how far the floating button sits from the bottom.
     */
    public interface FreakyScrolling {
        void scrollView(int value);

        void setMenuOpened(boolean opened);

        int getFABMargin();
    }

    /** The header's height in pixels: the theme's action bar size (56 dp when it has none). */
    public static int getActionBarHeight() {
        Context context = SlitteApp.Companion.getAppContext();
        if (context == null) {
            return 0;
        }
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return Math.round(DEFAULT_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
