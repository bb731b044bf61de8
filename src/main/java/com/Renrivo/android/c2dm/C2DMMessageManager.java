package com.Renrivo.android.c2dm;

import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Push notifications that arrived for tapps, grouped by tapp id, kept until the tapp's page can
 * take them (NewURLFragment hands them to the page once it has loaded).
 */
public class C2DMMessageManager {

    private static C2DMMessageManager INSTANCE;

    private final Map<String, ArrayList<JsonPushEventModel>> groupedNotifications = new HashMap<>();

    public static synchronized C2DMMessageManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new C2DMMessageManager();
        }
        return INSTANCE;
    }

    /** Queues a push for the tapp, after the ones already waiting. */
    public synchronized void addGroupedNotification(String tappId, JsonPushEventModel notification) {
        ArrayList<JsonPushEventModel> notifications = groupedNotifications.get(tappId);
        if (notifications == null) {
            notifications = new ArrayList<>();
            groupedNotifications.put(tappId, notifications);
        }
        notifications.add(notification);
    }

    /** The pushes waiting for the tapp, oldest first, which are then no longer kept; null when none wait. */
    public synchronized ArrayList<JsonPushEventModel> getAndRemoveGroupedNotifications(String tappId) {
        return groupedNotifications.remove(tappId);
    }
}
