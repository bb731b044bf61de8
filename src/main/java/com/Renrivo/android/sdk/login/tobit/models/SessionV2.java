/*
 * Keeps one process-wide login session with a token server. It builds bearer or basic
 * authorization and posts it asynchronously with OkHttp. On success it stores the returned short
 * and long tokens and decodes the short token's JWT payload into user data and an expiry. State
 * fields are guarded by the instance's monitor because responses arrive on OkHttp threads, while
 * every callback and listener call is posted to the main thread. getActiveSession is the only way
 * to obtain the instance, and its constructor restores a stored session.
 */
package com.Renrivo.android.sdk.login.tobit.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The account session on the login server. A session is opened with a web token from the login
 * page, with user name and password, or with a long token; the server answers a short token (a JWT
 * that names the user, sent with every request) and a long token (kept to renew the short one).
 * Both are kept in the settings, so the session outlives the app. The LoginInterface hears of every
 * status change and renewal on the main thread.
 */
public class SessionV2 {

    private static final String TAG = "SessionV2";
    private static final String TOKEN_URL = "https://auth.vendor.example/v2/token";
    private static final String ID_TOKEN_URL = "https://auth.vendor.example/v2/idtoken";
    /**
     * The login type is stored as the enum's ordinal, so reordering LoginTypes changes how stored
     * sessions are read back.
     */
    private static final String PREF_SHORT_TOKEN = "PREF_SESSION_SHORT_TOKEN";
    private static final String PREF_LONG_TOKEN = "PREF_SESSION_LONG_TOKEN";
    private static final String PREF_LOGIN_TYPE = "LOGIN_TYPE";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Created by the first getActiveSession call; later calls reuse it, so the first call's
     * Context and Bundle are the ones kept.
     */
    private static SessionV2 activeSession;

    private final Context context;
    /**
     * One client for all requests; enqueued calls answer on its background threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every getActiveSession call, and read only inside runnables run on the main
     * thread.
     */
    private LoginInterface listener;
    private int locationId;
    private String siteId;
    private String appVersion;
    private String shortToken;
    private String longToken;
    private String idToken;
    private LoginTypes loginType;
    private SessionStatus sessionStatus = SessionStatus.NOT_LOGGED_IN;
    /**
     * Rebuilt by setTokens from the short token's payload; null when there is no token or it does
     * not decode as a JWT.
     */
    private ShortTokenData shortTokenData;
    /**
     * Expiry in epoch milliseconds, taken from the JWT's exp seconds; 0 when unknown.
     */
    private long cacheControl;

    /** The user as the short token names him. */
    public static class ShortTokenData {
        private final String firstName;
        private final String lastName;
        private final String personID;
        private final String facebookUserID;
        private final int tobitUserID;

        /**
         * Missing claims give null strings and a user id of 0 instead of throwing.
         */
        ShortTokenData(JSONObject payload) {
            firstName = payload.optString("FirstName", null);
            lastName = payload.optString("LastName", null);
            personID = payload.optString("PersonID", null);
            facebookUserID = payload.optString("FacebookUserID", null);
            tobitUserID = payload.optInt("TobitUserID", 0);
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /** First and last name, as far as they are known. */
        public String getName() {
            // Adds a space only when both parts are present: first only gives "first", both give
            // "first last", and neither gives an empty string.
            return (TextUtils.isEmpty(firstName) ? "" : firstName)
                    + (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) ? "" : " ")
                    + (TextUtils.isEmpty(lastName) ? "" : lastName);
        }

        public String getPersonID() {
            return personID;
        }

        public String getFacebookUserID() {
            return facebookUserID;
        }

        public int getTobitUserID() {
            return tobitUserID;
        }
    }

    private SessionV2(Context context, Bundle data) {
        // Keeps the application context because the singleton outlives any activity passed in.
        this.context = context.getApplicationContext();
        // Without a Bundle, locationId stays 0 and siteId and appVersion stay null until the
        // setters fill them; all three go into every token request body.
        if (data != null) {
            locationId = data.getInt("locationId");
            appVersion = data.getString("appVersion");
            siteId = data.getString("siteId");
        }
        // A stored long token alone marks a restored session; if no short token was stored,
        // shortTokenData stays null.
        String storedLongToken = Preferences.getPreference(this.context, PREF_LONG_TOKEN, (String) null);
        if (!TextUtils.isEmpty(storedLongToken)) {
            // The stored value is an ordinal written by store(), turned back into the enum by
            // indexing values().
            int type = Preferences.getPreference(this.context, PREF_LOGIN_TYPE, LoginTypes.Tobit.ordinal());
            setTokens(Preferences.getPreference(this.context, PREF_SHORT_TOKEN, (String) null), storedLongToken,
                    LoginTypes.values()[type]);
            // Marked logged in without contacting the server, and no listener is told because none
            // is set yet.
            sessionStatus = SessionStatus.LOGGED_IN;
        }
    }

    /** The app's session; the listener given last hears of it. */
    public static synchronized SessionV2 getActiveSession(Context context, LoginInterface listener, Bundle data) {
        if (activeSession == null) {
            activeSession = new SessionV2(context, data);
        }
        // The most recent caller's listener is the only one that receives status and ID-token
        // events.
        activeSession.listener = listener;
        return activeSession;
    }

    public void setLocationID(int locationId) {
        this.locationId = locationId;
    }

    public void setSiteID(String siteId) {
        this.siteId = siteId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Opens the session with a web token from the login page, or else with user name and password. */
    public void openSession(String webToken, String userName, String password, int locationId,
                            final LoginCallback<Boolean> callback) {
        // Kept before any check, so it also applies to later renewals even when this call ends
        // early.
        this.locationId = locationId;
        String authorization;
        // A web token takes precedence over credentials. With neither, or with a null password,
        // the callback gets false and nothing is sent; an empty password is still sent.
        if (!TextUtils.isEmpty(webToken)) {
            authorization = "Bearer " + webToken;
        } else if (!TextUtils.isEmpty(userName) && password != null) {
            authorization = Credentials.basic(userName, password, StandardCharsets.UTF_8);
        } else {
            // Posted rather than called directly, so the callback always runs on the main thread,
            // as it does on the network paths.
            deliver(() -> callback.callback(false));
            return;
        }
        // Not a renewal, so a 401 or 403 answer here only gives false and never forces a logout.
        requestTokens(authorization, LoginTypes.Tobit, "login successful", false, callback);
    }

    /** Opens the session with a token the server takes for the given kind of login. */
    public void openSession(LoginTypes type, String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        requestTokens("Bearer " + token, type == null ? LoginTypes.Tobit : type, "login successful", false, null);
    }

    /** Renews the short token with the long one, whether or not it is still valid. */
    public void forceRenewToken() {
        String token;
        LoginTypes type;
        // Reads both fields under the lock so they belong to the same session; the request itself
        // runs outside the lock.
        synchronized (this) {
            token = longToken;
            type = loginType;
        }
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // Marked as a renewal, which lets a 401 or 403 answer end the session with FORCE_LOGOUT.
        requestTokens("Bearer " + token, type, "ShortToken renewed successfully", true, null);
    }

    private void requestTokens(String authorization, final LoginTypes type, final String msg, final boolean renewal,
                               final LoginCallback<Boolean> callback) {
        // JSONObject.put with a null value drops the key, so an unset siteId or appVersion is
        // simply left out.
        JSONObject body = new JSONObject();
        try {
            body.put("locationId", locationId).put("siteId", siteId).put("appVersion", appVersion)
                    .put("loginType", type.name());
        } catch (Exception e) {
            // A body error is only logged; the request still goes out with whatever fields were
            // put so far.
            Log.e(TAG, e, "token request body");
        }
        Request request = new Request.Builder()
                .url(SlitteApp.Companion.serverUrl(TOKEN_URL))
                .header("Authorization", authorization)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e, "token request failed");
                if (callback != null) {
                    deliver(() -> callback.callback(false));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early return
                // and exceptions.
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        JSONObject json = new JSONObject(r.body().string());
                        // A missing longToken keeps the current one, so an answer that carries
                        // only a short token does not lose it.
                        String newLongToken = json.optString("longToken", null);
                        SessionStatus oldStatus;
                        // The old status is read and the new tokens are written and stored under
                        // one lock, so the reported transition matches the state that was
                        // replaced.
                        synchronized (SessionV2.this) {
                            oldStatus = sessionStatus;
                            setTokens(json.getString("token"), newLongToken != null ? newLongToken : longToken, type);
                            sessionStatus = SessionStatus.LOGGED_IN;
                            store();
                        }
                        // Sent even when the session was already open (LOGGED_IN to LOGGED_IN with
                        // the renewal message), which is how listeners learn of a renewal.
                        notifyLogin(SessionStatus.LOGGED_IN, oldStatus, msg);
                        if (callback != null) {
                            deliver(() -> callback.callback(true));
                        }
                        return;
                    }
                    Log.w(TAG, "token request refused", new LogData().add("code", r.code()));
                    // Only a refused renewal of an open session forces a logout. Other codes, or a
                    // refused first login, fall through to the false callback.
                    if ((r.code() == HttpURLConnection.HTTP_UNAUTHORIZED || r.code() == HttpURLConnection.HTTP_FORBIDDEN) && renewal && getSessionStatus() == SessionStatus.LOGGED_IN) {
                        // The server no longer takes the session's token
                        clearSession();
                        // Set after clearSession, which had set NOT_LOGGED_IN, so the tokens are
                        // gone and the final status is FORCE_LOGOUT.
                        synchronized (SessionV2.this) {
                            sessionStatus = SessionStatus.FORCE_LOGOUT;
                        }
                        notifyLogin(SessionStatus.FORCE_LOGOUT, SessionStatus.LOGGED_IN, "token refused");
                    }
                } catch (Exception e) {
                    // Parse errors, such as a successful body without "token", are logged and end
                    // in the false callback.
                    Log.e(TAG, e, "token response");
                }
                if (callback != null) {
                    deliver(() -> callback.callback(false));
                }
            }
        });
    }

    /** Asks the server for an ID token of the user; the listener's onIdToken tells when it is there. */
    public void requestIdToken() {
        // Needs a short token; without a session nothing is sent and the listener is never called.
        String token = getShortToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Request request = new Request.Builder()
                .url(SlitteApp.Companion.serverUrl(ID_TOKEN_URL))
                .header("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged, so the listener cannot tell a failure from a request
                // still pending.
                Log.w(TAG, e, "id token request failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        Log.w(TAG, "id token request refused", new LogData().add("code", r.code()));
                        return;
                    }
                    // getString throws when idToken is missing, which is caught below and leaves
                    // the previous ID token in place.
                    String received = new JSONObject(r.body().string()).getString("idToken");
                    synchronized (SessionV2.this) {
                        idToken = received;
                    }
                    // The listener is read when the runnable runs, so a listener set in the
                    // meantime receives the event.
                    deliver(() -> {
                        if (listener != null) {
                            listener.onIdToken("id token received");
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e, "id token response");
                }
            }
        });
    }

    public synchronized String getIdToken() {
        return idToken;
    }

    /** Forgets the session here, without telling the listener. */
    public synchronized void clearSession() {
        // Going through setTokens also resets shortTokenData and cacheControl; store() then writes
        // null tokens and the None ordinal.
        setTokens(null, null, null);
        idToken = null;
        sessionStatus = SessionStatus.NOT_LOGGED_IN;
        store();
    }

    /** Ends the session here; the listener hears of it when it was open. */
    public void logout() {
        SessionStatus oldStatus;
        synchronized (this) {
            oldStatus = sessionStatus;
        }
        clearSession();
        // Repeated logouts notify only once. FORCE_LOGOUT counts as open, so it is reported as a
        // move to NOT_LOGGED_IN.
        if (oldStatus != SessionStatus.NOT_LOGGED_IN) {
            notifyLogin(SessionStatus.NOT_LOGGED_IN, oldStatus, "logout");
        }
    }

    public synchronized String getShortToken() {
        return shortToken;
    }

    public synchronized String getLongToken() {
        return longToken;
    }

    /** Null while no session is open. */
    public synchronized LoginTypes getLoginType() {
        return loginType;
    }

    public synchronized SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public synchronized ShortTokenData getShortTokenData() {
        return shortTokenData;
    }

    /** Until when (ms) the short token is valid. */
    public synchronized long getCacheControl() {
        // Compare with System.currentTimeMillis() to tell whether the short token has expired; 0
        // means no expiry is known.
        return cacheControl;
    }

    /**
     * Callers hold the lock or are the constructor. The derived fields are reset first, so a token
     * that fails to decode leaves no stale user data.
     */
    private void setTokens(String newShortToken, String newLongToken, LoginTypes type) {
        shortToken = newShortToken;
        longToken = newLongToken;
        loginType = type;
        shortTokenData = null;
        cacheControl = 0;
        JSONObject payload = decodePayload(newShortToken);
        if (payload != null) {
            shortTokenData = new ShortTokenData(payload);
            // exp is in seconds, so exp 1000 becomes 1000000 ms.
            cacheControl = payload.optLong("exp", 0) * 1000;
        }
    }

    private void store() {
        // Every caller holds the lock, so the three values written together belong to one session.
        Preferences.setPreference(context, PREF_SHORT_TOKEN, shortToken);
        Preferences.setPreference(context, PREF_LONG_TOKEN, longToken);
        Preferences.setPreference(context, PREF_LOGIN_TYPE, loginType == null ? LoginTypes.None.ordinal() : loginType.ordinal());
    }

    /** The payload of a JWT, or null when the token is none. */
    private static JSONObject decodePayload(String jwt) {
        if (TextUtils.isEmpty(jwt)) {
            return null;
        }
        // split takes a regex, hence the escaped dot; in header.payload.signature only index 1,
        // the payload, is decoded.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            // JWT segments are unpadded base64url, which uses '-' and '_' in place of '+' and '/'.
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any decode or JSON failure gives null, so setTokens keeps the token but has no user
            // data or expiry.
            Log.w(TAG, e, "token is no JWT");
            return null;
        }
    }

    private void notifyLogin(final SessionStatus newStatus, final SessionStatus oldStatus, final String msg) {
        deliver(() -> {
            if (listener != null) {
                listener.onLogin(newStatus, oldStatus, msg);
            }
        });
    }

    private void deliver(Runnable runnable) {
        // The runnable goes to the back of the main queue, so calls made from the main thread also
        // run later, in the order they were posted.
        mainHandler.post(runnable);
    }
}
