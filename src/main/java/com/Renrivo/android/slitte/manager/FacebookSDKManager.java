/*
 * Starts the Facebook SDK once: get caches a single instance whose constructor sets the app id
 * from a string resource and initializes the SDK with the application context, logging any
 * failure. isInitialized reads the SDK's own state, so it shows whether that start worked.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.slitte.R;
import com.facebook.FacebookSdk;
import com.tobit.utilities.logger.Log;

/**
 * Starts the Facebook SDK with the app's Facebook app id (R.string.facebook_app_id) and client
 * token (the manifest's com.facebook.sdk.ClientToken).
 */
public class FacebookSDKManager {

    private static final String TAG = "FacebookSDKManager";
    private static FacebookSDKManager INSTANCE;

    private FacebookSDKManager(Context context) {
        // A null context on the first get still caches the instance, so later get calls never
        // start the SDK.
        if (FacebookSdk.isInitialized() || context == null) {
            return;
        }
        String appId = context.getString(R.string.facebook_app_id);
        try {
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, e, "Facebook SDK could not be initialized");
        }
    }

    public static synchronized FacebookSDKManager get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FacebookSDKManager(context);
        }
        return INSTANCE;
    }

    public boolean isInitialized() {
        return FacebookSdk.isInitialized();
    }
}
