package com.Renrivo.android.chayns.calls.data.push;

/** A push's alert: the text it shows. */
public class JsonPushAPSModel {
    private String alert;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }
}
