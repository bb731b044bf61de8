package com.Renrivo.android.slitte.manager;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Facebook SDK as a build with a Facebook app id has it (this build has none: R.string.facebook_app_id
 * is empty). The SDK's fetches from Facebook fail in the background: the machine has no network.
 */
public final class FacebookTestSupport {

    public static final String APP_ID = "100200300400500";

    private FacebookTestSupport() {
    }

    /**
     * Starts the SDK with the app id and client token the build's manifest would give it. The device has
     * no Play services: the SDK's bind to their advertising id service fails, as it would there.
     */
    public static void startSdk() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FacebookSdk.setApplicationId(APP_ID);
        FacebookSdk.setClientToken("client-token-of-the-app");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    /** The SDK uninitialised, as in a new process of a build without an app id (the SDK has no public way back). */
    public static void stopSdk() {
        ReflectionHelpers.<AtomicBoolean>getStaticField(FacebookSdk.class, "sdkInitialized").set(false);
    }

    /** The access token Facebook grants the user with these permissions. */
    public static AccessToken token(String token, String... permissions) {
        return new AccessToken(token, APP_ID, "10001", List.of(permissions), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
    }
}
