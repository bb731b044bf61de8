package com.Renrivo.android.slitte.utils.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * The app's event bus (Otto). Events posted from another thread reach the subscribers on the main
 * thread.
 */
public class EventBus extends Bus {

    private static EventBus INSTANCE;
    private static EventBus NOTIFICATION_INSTANCE;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized EventBus getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EventBus();
        }
        return INSTANCE;
    }

    /** The bus of the push notifications that arrive while the app is open (JsonPushEventModel). */
    public static synchronized EventBus getNotificationInstance() {
        if (NOTIFICATION_INSTANCE == null) {
            NOTIFICATION_INSTANCE = new EventBus();
        }
        return NOTIFICATION_INSTANCE;
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(() -> super.post(event));
        }
    }
}
