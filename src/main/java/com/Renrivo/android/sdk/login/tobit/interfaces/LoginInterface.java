package com.Renrivo.android.sdk.login.tobit.interfaces;

import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;

/**
 * Told by SessionV2 about the session: its status changes (and token renewals), and a new ID token.
 */
public interface LoginInterface {

    void onLogin(SessionStatus newStatus, SessionStatus oldStatus, String msg);

    void onIdToken(String msg);

    void onDeviceTokenLogin(SessionStatus newStatus, SessionStatus oldStatus, String msg);
}
