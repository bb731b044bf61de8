package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider;

/**
 * The result of a provider sign-in that goes back to the page: the provider's token or
 * authorization code (with the redirect URI it was issued for), the LoginStates value and an error.
 */
public class AuthLoginResponse {

    private final AuthProvider provider;
    private final String token;
    private int loginState;
    private String error;
    private String authorizationCode;
    private String redirectURI;

    public AuthLoginResponse(AuthProvider provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public AuthProvider getProvider() {
        return provider;
    }

    public String getToken() {
        return token;
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }

    public void setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
    }
}
