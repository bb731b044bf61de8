package com.Renrivo.android.slitte.service;

/**
 * Runs the automatic unlocking of the user's iWeech bookings. destroy() ends it (at logout): the
 * next getInstance() starts a new one.
 */
public class IWeechAutoUnlockServiceHandler {

    private static IWeechAutoUnlockServiceHandler INSTANCE;

    public static synchronized IWeechAutoUnlockServiceHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IWeechAutoUnlockServiceHandler();
        }
        return INSTANCE;
    }

    public void destroy() {
        synchronized (IWeechAutoUnlockServiceHandler.class) {
            if (INSTANCE == this) {
                INSTANCE = null;
            }
        }
    }
}
