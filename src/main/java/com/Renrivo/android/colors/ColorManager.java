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

    /** The toolbar's colour: the site's colour. */
    public int getToolbar() {
        return getMenuActiveIcon();
    }

    /** The background behind a tapp's page in the site's mode. */
    public int getTappBackground() {
        return getMode() == MODE.DARK ? Color.parseColor("#121212") : Color.WHITE;
    }

    /** The colour of titles: white on dark, the site's colour on light. */
    public int getTitle() {
        return getMode() == MODE.DARK ? Color.WHITE : getMenuActiveIcon();
    }

    /** The colour of body text on the tapp background: light on dark, dark on light. */
    public int getBodyText() {
        return getMode() == MODE.DARK ? Color.parseColor("#E0E0E0") : Color.parseColor("#222222");
    }

    /** The track behind a page's loading progress: a faint shade of the tapp background. */
    public int getProgressBarBackground() {
        return getMode() == MODE.DARK ? Color.parseColor("#2A2A2A") : Color.parseColor("#EEEEEE");
    }
}
