package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The user's iWeech bookings (room and locker bookings that open doors), kept in the settings
 * (PREF_IWEECH_BOOKINGS).
 */
public class IWeechBookingManager {

    static final String PREF_IWEECH_BOOKINGS = "PREF_IWEECH_BOOKINGS";
    static final String PREF_NEARBY_PERMISSION_GRANTED_ONCE = "PREF_NEARBY_PERMISSION_GRANTED_ONCE";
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

    /** Whether the user once granted access to nearby devices (Nearby Messages). */
    public boolean wasNearbyPermissionGrantedOnce() {
        return Preferences.getPreference(context, PREF_NEARBY_PERMISSION_GRANTED_ONCE, false);
    }

    /** Keeps whether access to nearby devices was granted (false after a refusal). */
    public void saveNearbyPermissionGrantedOnceSecure(boolean granted) {
        Preferences.setPreference(context, PREF_NEARBY_PERMISSION_GRANTED_ONCE, granted);
    }

    /** Forgets every booking, as at logout. */
    public void deleteBookings() {
        Preferences.setPreference(context, PREF_IWEECH_BOOKINGS, (String) null);
    }
}
