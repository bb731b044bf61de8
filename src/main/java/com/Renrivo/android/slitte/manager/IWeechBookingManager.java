package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The user's iWeech bookings (room and locker bookings that open doors), kept in the settings
 * (PREF_IWEECH_BOOKINGS).
 */
public class IWeechBookingManager {

    static final String PREF_IWEECH_BOOKINGS = "PREF_IWEECH_BOOKINGS";
    private static IWeechBookingManager INSTANCE;

    private final Context context;

    private IWeechBookingManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized IWeechBookingManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new IWeechBookingManager(context);
        }
        return INSTANCE;
    }

    /** Forgets every booking, as at logout. */
    public void deleteBookings() {
        Preferences.setPreference(context, PREF_IWEECH_BOOKINGS, (String) null);
    }
}
