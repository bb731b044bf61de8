package com.Renrivo.android.helpers;

import com.google.gson.JsonObject;

/**
 * The value of the pay-by-app card's QR code: the person and the moment (the server's UTC time in
 * milliseconds) it was made for, so a reader can tell an old code.
 */
public class QRCodeValueGenerator {

    public String PersonID;
    public long Timestamp;

    /** {"PersonID": ..., "Timestamp": ...} */
    public String encodeForAccount() {
        JsonObject value = new JsonObject();
        value.addProperty("PersonID", PersonID);
        value.addProperty("Timestamp", Timestamp);
        return value.toString();
    }
}
