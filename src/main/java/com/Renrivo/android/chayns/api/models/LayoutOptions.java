package com.Renrivo.android.chayns.api.models;

/**
 * How a tapp is shown; EXCLUSIVE tapps are not put in the bottom bar.
 */
public class LayoutOptions {

    public enum ViewModes {
        NORMAL, EXCLUSIVE
    }

    private ViewModes viewMode = ViewModes.NORMAL;

    public ViewModes getViewMode() {
        return viewMode;
    }
}
