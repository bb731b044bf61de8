package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

/**
 * A group of the site's tapps: a tapp of its own (its tapp id names the group) with the tapps and
 * sub tapps in it.
 */
public class TabGroup extends Tab {

    private ArrayList<Tab> children;

    /** The tapps of the group, in their order; null when the group has none. */
    public ArrayList<Tab> getChildren() {
        return children;
    }
}
