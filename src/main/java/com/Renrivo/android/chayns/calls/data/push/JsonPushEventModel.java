package com.Renrivo.android.chayns.calls.data.push;

import com.google.gson.JsonElement;

/**
 * A push notification for a tapp, as its page gets it in the 'chaynsPush' event (chaynsData):
 * the tapp it is for, its title and text, and the data the push carried.
 */
public class JsonPushEventModel {

    private final int tappId;
    private final String title;
    private final String message;
    private final JsonElement data;

    public JsonPushEventModel(int tappId, String title, String message, JsonElement data) {
        this.tappId = tappId;
        this.title = title;
        this.message = message;
        this.data = data;
    }

    public int getTappId() {
        return tappId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
