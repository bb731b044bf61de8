package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/**
 * The logged-in person's airdentify status as the account service answers it (AirdentifyManager):
 * {"personId": "...", "status": n, "range": n}.
 */
public class AirdentifyStatusResponse {

    private final String personId;
    private final int status;
    private final int range;

    public AirdentifyStatusResponse(JSONObject json) {
        personId = json.optString("personId", null);
        status = json.optInt("status");
        range = json.optInt("range");
    }

    public String getPersonId() {
        return personId;
    }

    public int getStatus() {
        return status;
    }

    public int getRange() {
        return range;
    }
}
