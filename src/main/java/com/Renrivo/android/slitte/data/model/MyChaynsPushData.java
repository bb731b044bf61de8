package com.Renrivo.android.slitte.data.model;

/**
 * The user's push setting for one site ({"locationId", "name", "iconUrl", "enabled"}): whether the
 * site may send pushes.
 */
public class MyChaynsPushData {

    private int locationId;
    private String name;
    private String iconUrl;
    private boolean enabled;

    public int getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
