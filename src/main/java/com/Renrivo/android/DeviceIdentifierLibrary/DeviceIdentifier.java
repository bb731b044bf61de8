package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/** The device's identifier the app sends to its servers. */
public class DeviceIdentifier {

    /** The device's Android id, or null when the device has none. */
    public static String getDeviceIdentifier(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? null : id;
    }
}
