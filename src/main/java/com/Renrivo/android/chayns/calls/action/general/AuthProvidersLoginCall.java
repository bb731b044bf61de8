package com.Renrivo.android.chayns.calls.action.general;

/**
 * A page's call that signs in with an outside provider; LoginManager.authProviderLogin does the
 * sign-in and answers with an AuthLoginResponse.
 */
public class AuthProvidersLoginCall {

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
