package com.Renrivo.android.slitte.json.push;

import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A push as the app shows it: its notification id, alert (aps), title, the tapp it opens (T, e.g.
 * "ShowTapp;5") and its tap actions (tp1).
 */
public class JsonPushKeyModel {

    private static final AtomicInteger nextPushId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000));

    private int pushId;
    private JsonPushAPSModel aps;
    private String title;
    private String T;
    private JsonPushTp1Model tp1;

    /** Gives the push a new notification id. */
    public void setPushId() {
        pushId = nextPushId.incrementAndGet();
    }

    public void setPushId(int pushId) {
        this.pushId = pushId;
    }

    public int getPushId() {
        return pushId;
    }

    public JsonPushAPSModel getAps() {
        return aps;
    }

    public void setAps(JsonPushAPSModel aps) {
        this.aps = aps;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setT(String t) {
        T = t;
    }

    public void setTp1(JsonPushTp1Model tp1) {
        this.tp1 = tp1;
    }
}
