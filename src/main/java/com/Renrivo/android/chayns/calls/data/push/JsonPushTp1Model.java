/*
 * A mutable holder filled field by field through its setters; the location, site and tapp IDs are
 * kept as strings.
 */
package com.Renrivo.android.chayns.calls.data.push;

/** A push's tap actions and the location (site, tapp) they open. */
public class JsonPushTp1Model {
    private JsonPushAModel[] actions;
    private String locationId;
    private String siteId;
    private String tappId;

    /**
     * Stores the given array reference itself, not a copy.
     */
    public void setActions(JsonPushAModel[] actions) {
        this.actions = actions;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setTappId(String tappId) {
        this.tappId = tappId;
    }
}
