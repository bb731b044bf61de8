package com.Renrivo.android.slitte.manager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.util.List;

/** What Facebook's login screen grants. The SDK's fetches from Facebook fail in the background: the machine has no network. */
public final class FacebookTestSupport {

    private FacebookTestSupport() {
    }

    /** The access token Facebook grants the user of the app with these permissions. */
    public static AccessToken token(String token, String... permissions) {
        return new AccessToken(token, FacebookSdk.getApplicationId(), "10001", List.of(permissions), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
    }
}
