package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.data.model.Tab;

import java.util.ArrayList;

/**
 * The site's tapps as the server gave them, and the tapp shown now.
 */
public class TabManager {

    private static TabManager INSTANCE;

    private ArrayList<Tab> tapps = new ArrayList<>();
    private int currentTappId;

    public static synchronized TabManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new TabManager();
        }
        return INSTANCE;
    }

    public ArrayList<Tab> getTapps() {
        return tapps;
    }

    public void setTapps(ArrayList<Tab> tapps) {
        this.tapps = tapps != null ? tapps : new ArrayList<>();
    }

    public Tab getTapp(int tappId) {
        for (Tab tapp : tapps) {
            if (tapp != null && tapp.getTappID() == tappId) {
                return tapp;
            }
        }
        return null;
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    public void setCurrentTappId(int currentTappId) {
        this.currentTappId = currentTappId;
    }
}
