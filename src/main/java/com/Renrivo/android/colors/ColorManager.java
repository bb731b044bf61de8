package com.Renrivo.android.colors;

import android.graphics.Color;

import com.Renrivo.android.slitte.manager.SettingsManager;

/**
 * The site's colours and colour mode, from its settings.
 */
public class ColorManager {

    public enum MODE {
        LIGHT, DARK
    }

    private static final int DEFAULT_COLOR = Color.parseColor("#005EB8");

    private static ColorManager INSTANCE;

    public static synchronized ColorManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new ColorManager();
        }
        return INSTANCE;
    }

    public MODE getMode() {
        return SettingsManager.getINSTANCE().getColorMode() == 1 ? MODE.DARK : MODE.LIGHT;
    }

    /** The site's colour: the selected tapp's icon and name. */
    public int getMenuActiveIcon() {
        String color = SettingsManager.getINSTANCE().getColor();
        try {
            return color != null ? Color.parseColor(color) : DEFAULT_COLOR;
        } catch (IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }
}
