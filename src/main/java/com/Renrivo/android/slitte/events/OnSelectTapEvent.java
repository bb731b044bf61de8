/*
 * OnSelectTapEvent is an immutable request to select a tapp: a tapp id, a parameter string and a
 * selection type, plus whether a user started it and whether it is sticky. Only the id, parameter
 * and type have getters.
 */
package com.Renrivo.android.slitte.events;

/**
 * Asks the main screen to select a tapp.
 */
public class OnSelectTapEvent {

    public enum TapEventType {
        TAPPID, FIRSTTAPP
    }

    private final boolean fromUser;
    private final int tappId;
    private final String param;
    private final TapEventType type;
    private final boolean sticky;

    public OnSelectTapEvent(boolean fromUser, int tappId, String param, TapEventType type, boolean sticky) {
        this.fromUser = fromUser;
        this.tappId = tappId;
        this.param = param;
        this.type = type;
        this.sticky = sticky;
    }

    /**
     * Short form for events not started by the user: fromUser is false.
     */
    public OnSelectTapEvent(int tappId, String param, TapEventType type, boolean sticky) {
        this(false, tappId, param, type, sticky);
    }

    public int getTappId() {
        return tappId;
    }

    public String getParam() {
        return param;
    }

    public TapEventType getType() {
        return type;
    }
}
