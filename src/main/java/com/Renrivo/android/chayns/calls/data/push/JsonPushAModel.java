package com.Renrivo.android.chayns.calls.data.push;

/** A push's tap action: its type and the button it sits on (-1: the push itself). */
public class JsonPushAModel {
    private int actionType;
    private int buttonId;

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setButtonId(int buttonId) {
        this.buttonId = buttonId;
    }
}
