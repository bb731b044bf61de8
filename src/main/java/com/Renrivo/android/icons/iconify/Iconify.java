/*
 * Maps an icon style to a system typeface, with an int lookup that falls back to SOLID.
 */
package com.Renrivo.android.icons.iconify;

import android.graphics.Typeface;

public class Iconify {

    /** The icon font's styles; solid is drawn bold. */
    public enum FAIconStyle {
        SOLID, REGULAR, LIGHT;

        public static FAIconStyle fromInt(int value) {
            // For example, 1 gives REGULAR, while 3 or -1 give SOLID.
            return value >= 0 && value < values().length ? values()[value] : SOLID;
        }

        public Typeface getTypeface() {
            return this == SOLID ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        }
    }
}
