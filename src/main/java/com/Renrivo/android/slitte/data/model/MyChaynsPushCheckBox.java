package com.Renrivo.android.slitte.data.model;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

/**
 * A row of the list of sites' push settings: the site (its id names its cached icon file), its
 * title and whether its pushes are on.
 */
public class MyChaynsPushCheckBox {

    private final String siteID;
    private final String title;
    private final boolean enabled;

    public MyChaynsPushCheckBox(String siteID, String title, boolean enabled) {
        this.siteID = siteID;
        this.title = title;
        this.enabled = enabled;
    }

    public String getSiteID() {
        return siteID;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Checked while the site's pushes are on, else unchecked. */
    public Drawable getDrawable() {
        return ContextCompat.getDrawable(SlitteApp.Companion.getAppContext(),
                enabled ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    }
}
