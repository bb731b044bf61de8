package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

import java.util.ArrayList;

/**
 * A page's call that signs in with an outside provider; LoginManager.authProviderLogin does the
 * sign-in and answers with an AuthLoginResponse. Its values: provider (AuthProvider's number),
 * forceWeb (sign in on the login page in the browser) and, for Facebook, the permissions asked for.
 * Facebook signs in through the Facebook SDK over the main screen, whose CallbackManager takes the
 * SDK's result.
 */
public class AuthProvidersLoginCall implements ChaynsCallBridge.ChaynsCall {

    private int provider;
    private boolean forceWeb;
    private ArrayList<String> permissions;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        AuthProvider authProvider = null;
        for (AuthProvider p : AuthProvider.values()) {
            if (p.getValue() == provider) {
                authProvider = p;
            }
        }
        if (authProvider == null) {
            return;
        }
        LoginManager loginManager = LoginManager.Companion.getInstance();
        if (authProvider == AuthProvider.Facebook && !forceWeb) {
            loginManager.silentFacebookConnect(activity, activity instanceof SlitteActivity
                    ? ((SlitteActivity) activity).getCallbackManager() : null, permissions, answer);
        } else {
            loginManager.authProviderLogin(activity, forceWeb, authProvider, answer);
        }
    }

    /** The providers, by the number the page uses; the names are those the login page sends back. */
    public enum AuthProvider {
        Facebook(0), Google(1), Azure(2), Amazon(3), Twitter(4), Instagram(5), PayPal(6), Apple(7);

        private final int value;

        AuthProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** How the sign-in ended. */
    public enum LoginStates {
        Successful(0), Canceled(1), Error(2);

        private final int value;

        LoginStates(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
