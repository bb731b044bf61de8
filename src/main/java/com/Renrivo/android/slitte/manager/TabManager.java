package com.Renrivo.android.slitte.manager;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.NewURLFragment;

import java.util.ArrayList;

/**
 * The site's tapps as the server gave them, and the tapp shown now.
 */
public class TabManager {

    private static TabManager INSTANCE;

    private ArrayList<Tab> tapps = new ArrayList<>();
    private int currentTappId;
    private ArrayList<TabGroup> tabGroups = new ArrayList<>();
    private boolean menuOpened;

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

    /** The first tapp of the group with the tapp id, or null when there is no such group or it is empty. */
    public Tab findFirstTappInGroup(int groupTappId) {
        for (TabGroup group : tabGroups) {
            if (group != null && group.getTappID() == groupTappId && group.getChildren() != null) {
                for (Tab child : group.getChildren()) {
                    if (child != null) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /** True when the site shows a title image over its tapps (their placeholders sit below it). */
    public boolean isWithTitleImage() {
        return !TextUtils.isEmpty(SettingsManager.getINSTANCE().getTitleImage());
    }

    /** True while the menu over the tapps (the "more" view) is open. */
    public boolean getMenuOpened() {
        return menuOpened;
    }

    public void setMenuOpened(boolean menuOpened) {
        this.menuOpened = menuOpened;
    }

    /** The view of a tapp: its page in a NewURLFragment, which reads the tapp from TAB_ARGS_PARCEL. */
    public static Fragment createViewFragment(Tab tab) {
        Bundle args = new Bundle();
        args.putParcelable("TAB_ARGS_PARCEL", tab);
        NewURLFragment fragment = new NewURLFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    public void setCurrentTappId(int currentTappId) {
        this.currentTappId = currentTappId;
    }
}
