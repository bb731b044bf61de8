package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;
import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/**
 * A page's call about the account login. The login page sends the web token the login server gave
 * it for the user's name and password: the app opens its session with it (and the login screen
 * closes once it is open). Another page asks the app to log in (the login screen opens unless the
 * user is logged in already) or, with logout, to log out. Each is answered with the login state.
 */
public class TobitLoginCall implements ChaynsCallBridge.ChaynsCall {

    private String webToken;
    private boolean logout;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        LoginManager loginManager = LoginManager.Companion.getInstance();
        if (logout) {
            if (loginManager.isLoggedIn()) {
                loginManager.logout(false);
            }
            answer.callback(new LoginState(loginManager, null));
        } else if (!TextUtils.isEmpty(webToken)) {
            loginManager.getTobitSession().openSession(webToken, null, null,
                    activity.getResources().getInteger(R.integer.locationid), loggedIn -> {
                        if (loggedIn && activity instanceof TobitLoginActivity) {
                            activity.finish();
                        }
                        answer.callback(new LoginState(loginManager, loggedIn ? STATES.SUCCESS : null));
                    });
        } else if (loginManager.isLoggedIn()) {
            answer.callback(new LoginState(loginManager, STATES.ALREADY_LOGGED_IN));
        } else {
            loginManager.login(activity, false);
            answer.callback(new LoginState(loginManager, null));
        }
    }

    /** How a login ended: a new login, or a session that was already logged in. */
    public enum STATES {
        SUCCESS, ALREADY_LOGGED_IN
    }

    /** The answer: whether the user is logged in, how this call's login ended (null: it didn't), and who he is. */
    static class LoginState {
        final boolean loggedIn;
        final STATES loginState;
        final String personId;
        final String name;

        LoginState(LoginManager loginManager, STATES loginState) {
            loggedIn = loginManager.isLoggedIn();
            this.loginState = loginState;
            personId = loginManager.getPersonID();
            name = loginManager.getName();
        }
    }
}
