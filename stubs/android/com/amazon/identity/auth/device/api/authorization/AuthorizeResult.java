/* Stand-in for Login with Amazon (com.amazon.identity.auth.device, not served): a sign-in stand-in that contacts no server. */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {

    private final String accessToken;
    private final String authorizationCode;
    private final String redirectURI;

    public AuthorizeResult(String accessToken, String authorizationCode, String redirectURI) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.redirectURI = redirectURI;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }
}
