// Stand-in for Google Nearby Messages' entry point (com.google.android.gms.nearby.Nearby), not served:
// a plain scanning stand-in that hands out one MessagesClient whose subscriptions the device edge
// (a test or a host) feeds with found and lost beacons.
package com.google.android.gms.nearby;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {

    private static final MessagesClient CLIENT = new MessagesClient();

    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Activity activity, MessagesOptions options) {
        return CLIENT;
    }

    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        return CLIENT;
    }
}
