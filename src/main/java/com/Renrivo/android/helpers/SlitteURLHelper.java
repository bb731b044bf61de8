package com.Renrivo.android.helpers;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.SettingsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the parameters of a tapp or page URL, written ##name## in any letter case.
 */
public class SlitteURLHelper {

    /**
     * Replaces ##color## (the site's colour as six hex digits), ##colormode## (1 when the main
     * screen's location or the system is dark, else the site's mode: 0 light, 1 dark), ##fontid##,
     * ##siteid## and ##locationid##. Other markers stay as they are; null stays null.
     */
    public static String replaceURLParams(String url) {
        if (url == null) {
            return null;
        }
        SettingsManager settings = SettingsManager.getINSTANCE();
        String color = String.format("%06X", 0xFFFFFF & ColorManager.getINSTANCE().getMenuActiveIcon());

        SlitteActivity activity = SlitteActivity.Companion.getInstance();
        boolean dark = (activity != null && activity.getLocationColorMode() == ColorManager.MODE.DARK)
                || SlitteApp.Companion.isDarkModeOn(SlitteApp.Companion.getAppContext())
                || ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK;

        url = replace(url, "color", color);
        url = replace(url, "colormode", dark ? "1" : "0");
        url = replace(url, "fontid", String.valueOf(settings.getFontId()));
        url = replace(url, "siteid", SlitteApp.Companion.getSiteID());
        url = replace(url, "locationid", String.valueOf(settings.getLocationId()));
        return url;
    }

    private static String replace(String url, String name, String value) {
        return Pattern.compile(Pattern.quote("##" + name + "##"), Pattern.CASE_INSENSITIVE)
                .matcher(url)
                .replaceAll(Matcher.quoteReplacement(value));
    }
}
