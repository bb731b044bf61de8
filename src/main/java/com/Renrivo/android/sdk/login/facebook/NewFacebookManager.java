package com.Renrivo.android.sdk.login.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tobit.utilities.logger.Log;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's use of the Facebook SDK: the access token and its tracking, login with permissions,
 * logout, check-in at the site's place and the friends list. Everything needs the SDK to be
 * initialized (FacebookSDKManager); without it the requests end in their callback's error.
 */
public class NewFacebookManager {

    private static final String TAG = "NewFacebookManager";
    private static NewFacebookManager INSTANCE;

    private AccessTokenTracker accessTokenTracker;

    public static synchronized NewFacebookManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NewFacebookManager();
        }
        return INSTANCE;
    }

    /** Sets the app id from the resource and renews an expired access token. */
    public void initAccessToken(Context context, int appIdResId) {
        FacebookSdk.setApplicationId(context.getString(appIdResId));
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && token.isExpired()) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    /** Calls back whenever the access token changes. */
    public void startTracking(final ICallback callback) {
        stopTracking();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                callback.callback();
            }
        };
        accessTokenTracker.startTracking();
    }

    public void stopTracking() {
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
            accessTokenTracker = null;
        }
    }

    /** Logs out of Facebook; once the account is logged out as well, OnLogoutDoneEvent is posted. */
    public void logout() {
        if (FacebookSdk.isInitialized()) {
            com.facebook.login.LoginManager.getInstance().logOut();
        }
        LoginManager loginManager = LoginManager.Companion.getInstance();
        if (loginManager == null || !loginManager.isLoggedIn()) {
            EventBus.getInstance().post(new OnLogoutDoneEvent());
        }
    }

    /** Logs in to Facebook asking for the permissions; the result goes to the callback. */
    public void requestPermissions(Activity activity, CallbackManager callbackManager, ArrayList<String> permissions,
                                   FacebookCallback<LoginResult> callback) {
        if (!FacebookSdk.isInitialized() || activity == null || callbackManager == null) {
            callback.onError(new FacebookException("Facebook login is not available"));
            return;
        }
        com.facebook.login.LoginManager loginManager = com.facebook.login.LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, callback);
        loginManager.logInWithReadPermissions(activity, permissions == null ? Collections.<String>emptyList() : permissions);
    }

    /** Opens Facebook's share dialog to check in at the place with the given page id. */
    public void checkIn(Activity activity, CallbackManager callbackManager, String pageId,
                        FacebookCallback<Sharer.Result> callback) {
        if (!FacebookSdk.isInitialized() || activity == null || callbackManager == null || pageId == null) {
            callback.onError(new FacebookException("Facebook check-in is not available"));
            return;
        }
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://www.facebook.com/" + pageId))
                .setPlaceId(pageId)
                .build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, callback);
        dialog.show(content);
    }

    /**
     * Loads the user's friends (who use the app too), with the user himself first when withMe;
     * logs in for the permission user_friends first when there is no access token. The callback
     * gets null when that fails.
     */
    public void requestFriends(Activity activity, CallbackManager callbackManager, final boolean withMe,
                               final IValueCallback<JSONArray> callback) {
        if (!FacebookSdk.isInitialized()) {
            callback.callback(null);
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            loadFriends(token, withMe, callback);
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("user_friends");
        requestPermissions(activity, callbackManager, permissions, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loadFriends(loginResult.getAccessToken(), withMe, callback);
            }

            @Override
            public void onCancel() {
                callback.callback(null);
            }

            @Override
            public void onError(FacebookException e) {
                Log.w(TAG, e, "friends login failed");
                callback.callback(null);
            }
        });
    }

    private void loadFriends(final AccessToken token, final boolean withMe, final IValueCallback<JSONArray> callback) {
        GraphRequest.newMyFriendsRequest(token, (friends, response) -> {
            if (friends == null) {
                callback.callback(null);
                return;
            }
            if (!withMe) {
                callback.callback(friends);
                return;
            }
            GraphRequest.newMeRequest(token, (me, meResponse) -> {
                JSONArray all = new JSONArray();
                if (me != null) {
                    all.put(me);
                }
                for (int i = 0; i < friends.length(); i++) {
                    all.put(friends.opt(i));
                }
                callback.callback(all);
            }).executeAsync();
        }).executeAsync();
    }

    /** The URL of the user's profile picture, or null. */
    public String getProfilePicture() {
        if (!FacebookSdk.isInitialized() || Profile.getCurrentProfile() == null) {
            return null;
        }
        Uri uri = Profile.getCurrentProfile().getProfilePictureUri(200, 200);
        return uri == null ? null : uri.toString();
    }

    public String getAccessToken() {
        AccessToken token = FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;
        return token == null ? null : token.getToken();
    }

    public String getID() {
        AccessToken token = FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;
        return token == null ? null : token.getUserId();
    }
}
