package com.Renrivo.android.slitte.manager.Google;

import android.net.Uri;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * Google's OAuth 2 URLs for the sign-in without Play services (GoogleAuthDialogRunnable): the page
 * that answers an authorization code, and the exchange of the code for tokens.
 */
public class GoogleData {

    private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    private static final String REDIRECT_URI = "https://login.platform.example/redirect/v3/index.html";

    public static final String AUTH_CODE_URL = "https://accounts.google.com/o/oauth2/v2/auth?client_id=" + CLIENT_ID
            + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=code&scope=openid%20email%20profile";

    /** The token exchange for the code; its JSON answer holds id_token. */
    public static String getTokenUrl(String code) {
        return SlitteApp.Companion.serverUrl("https://oauth2.googleapis.com/token?code=" + Uri.encode(code)
                + "&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&grant_type=authorization_code");
    }
}
