package com.Renrivo.android.chayns.api.models;

/**
 * A kind of push the site sends (news, chat, ...), as its settings list it: the user sets each one
 * in the notification settings.
 */
public class PushType {

    private int id;
    private String name;
    private String summary;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }
}
