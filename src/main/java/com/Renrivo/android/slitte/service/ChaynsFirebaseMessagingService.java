package com.Renrivo.android.slitte.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.google.gson.Gson;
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

    /** The channel the app's own (local) pushes show in. */
    static final String LOCAL_PUSH_CHANNEL_ID = "local_push_channel_id";

    /**
     * Shows a push: the key's title, its alert as text, under the key's push id. Tapping it opens
     * the main screen with the result intent's extras (the actions to run) and, with an action
     * ("ShowTapp"), the key's JSON as PUSH_KEY. badge (-1: none) becomes the notification's number;
     * sound, vibrate and lights ask for the default alerts; locationId names the site it came from;
     * silent shows it without alerting again; local marks a push raised by the app itself.
     */
    public static void showNotificationInner(Context context, NotificationManager notificationManager, Gson gson, JsonPushKeyModel pushKey,
                                             String action, int badge, String sound, boolean vibrate, boolean lights, int locationId,
                                             boolean showInForeground, Intent resultIntent, boolean local) {
        Intent open = new Intent(context, SlitteActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (resultIntent != null && resultIntent.getExtras() != null) {
            open.putExtras(resultIntent.getExtras());
        }
        if (action != null && !action.isEmpty()) {
            open.putExtra("PUSH_ACTION", action);
            open.putExtra("PUSH_KEY", gson.toJson(pushKey));
        }
        open.putExtra("PUSH_LOCATION_ID", locationId);
        open.putExtra("PUSH_LOCAL", local);
        PendingIntent contentIntent = PendingIntent.getActivity(context, pushKey.getPushId(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(LOCAL_PUSH_CHANNEL_ID,
                    context.getString(R.string.local_push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        int defaults = 0;
        if (sound != null) defaults |= Notification.DEFAULT_SOUND;
        if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
        if (lights) defaults |= Notification.DEFAULT_LIGHTS;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LOCAL_PUSH_CHANNEL_ID)
                .setSmallIcon(R.drawable.push_chayns)
                .setContentTitle(pushKey.getTitle())
                .setContentText(pushKey.getAps() != null ? pushKey.getAps().getAlert() : null)
                .setDefaults(defaults)
                .setOnlyAlertOnce(!showInForeground)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        if (badge >= 0) {
            builder.setNumber(badge);
        }
        notificationManager.notify(pushKey.getPushId(), builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
