package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The app's push service. No push library is in this build, so it receives nothing; it keeps the
 * device's push token (PREF_PUSH_TOKEN) the server knows the device by.
 */
public class ChaynsFirebaseMessagingService extends Service {

    public static final String PREF_PUSH_TOKEN = "PREF_PUSH_TOKEN";

    /** Forgets the device's push token, so no push reaches the logged-out user. */
    public static void deleteToken() {
        Context context = SlitteApp.Companion.getAppContext();
        if (context != null) {
            Preferences.setPreference(context, PREF_PUSH_TOKEN, (String) null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
