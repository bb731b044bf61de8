package com.Renrivo.android.chayns.calls.action.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.Google.GoogleData;
import com.Renrivo.android.slitte.manager.FacebookTestSupport;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.Renrivo.android.stubs.BackendServer;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

/**
 * A tapp's page signs in with an outside provider (AuthProvidersLogin through the page bridge) and
 * gets the AuthLoginResponse; the providers' answers come from the sign-in stand-ins, set by the
 * test, and from the stand-in server's Google OAuth routes.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthProvidersLoginCallTest {

    private BackendServer server;
    private SlitteActivity activity;
    private ChaynsWebView page;

    @Before
    public void start() throws Exception {
        LoginTestSupport.newProcess();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        TwitterAuthClient.setResult(null);
        AuthorizationManager.setResult(null);
        server = AppRunner.startServer();
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        page = LoginTestSupport.tappWebView(activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void pageSignsIn(String value) {
        ((ChaynsCallBridge) shadowOf(page).getJavascriptInterface("chaynsNative"))
                .call("{\"call\": \"AuthProvidersLogin\", \"value\": " + value + ", \"callback\": \"onLogin\"}");
    }

    /** The AuthLoginResponse the page's function got. */
    private JsonObject answer() throws InterruptedException {
        AppRunner.idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onLogin("));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        return JsonParser.parseString(script.substring("onLogin(".length(), script.length() - 2)).getAsJsonObject();
    }

    @Test
    public void googleWithoutPlayServicesSignsInOnGooglesPageAndExchangesTheCode() throws Exception {
        pageSignsIn("{\"provider\": 1}");
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView googlePage = dialog.findViewById(R.id.google_auth_webview);
        assertEquals(GoogleData.AUTH_CODE_URL, shadowOf(googlePage).getLastLoadedUrl());

        // Google's consent page answers with the redirect that carries the code
        HttpURLConnection consent = (HttpURLConnection) new URL(SlitteApp.Companion.serverUrl(GoogleData.AUTH_CODE_URL)).openConnection();
        consent.setInstanceFollowRedirects(false);
        assertEquals(302, consent.getResponseCode());
        shadowOf(googlePage).getWebViewClient().onPageFinished(googlePage, consent.getHeaderField("Location"));

        JsonObject response = answer();
        assertEquals("Google", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        String claims = new String(Base64.getUrlDecoder().decode(response.get("token").getAsString().split("\\.")[1]), StandardCharsets.UTF_8);
        assertEquals("anna.berger@example.com", JsonParser.parseString(claims).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void microsoftAnswersMsalsAccessToken() throws Exception {
        // MSAL's sign-in screen does not run on the JVM: its client answers as it would
        IAuthenticationResult result = mock(IAuthenticationResult.class);
        when(result.getAccessToken()).thenReturn("ms-access-token");
        IMultipleAccountPublicClientApplication msal = mock(IMultipleAccountPublicClientApplication.class);
        doAnswer(call -> {
            call.<AuthenticationCallback>getArgument(2).onSuccess(result);
            return null;
        }).when(msal).acquireToken(any(Activity.class), any(String[].class), any(AuthenticationCallback.class));
        LoginManager.Companion.getInstance().setAzureClientApp(msal);
        pageSignsIn("{\"provider\": 2}");

        JsonObject response = answer();
        assertEquals("Azure", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("ms-access-token", response.get("token").getAsString());
    }

    @Test
    public void facebookLogsInThroughTheSdkWithThePermissions() throws Exception {
        pageSignsIn("{\"provider\": 0, \"permissions\": [\"email\", \"user_friends\"]}");

        // the SDK starts its login screen over the main screen
        ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        AppRunner.idleUntil(() -> (login[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(FacebookActivity.class.getName(), login[0].intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login[0].requestCode);
        LoginClient.Request request = login[0].intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        assertTrue(request.getPermissions().containsAll(Set.of("email", "user_friends")));

        // Facebook's login screen answers with the token the user granted
        AccessToken token = FacebookTestSupport.token("fb-token", "email", "user_friends");
        shadowOf(activity).receiveResult(login[0].intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));

        JsonObject response = answer();
        assertEquals("Facebook", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("fb-token", response.get("token").getAsString());
    }

    @Test
    public void amazonAnswersItsTokenAndCode() throws Exception {
        AuthorizationManager.setResult(new AuthorizeResult("Atza|token-1", "code-1", "amzn://com.Renrivo.android.slitte"));
        pageSignsIn("{\"provider\": 3}");

        JsonObject response = answer();
        assertEquals("Amazon", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("Atza|token-1", response.get("token").getAsString());
        assertEquals("code-1", response.get("authorizationCode").getAsString());
    }

    @Test
    public void twitterAnswersTheSessionsTokenAndSecret() throws Exception {
        TwitterAuthClient.setResult(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 42L, "anna"));
        pageSignsIn("{\"provider\": 4}");

        JsonObject response = answer();
        assertEquals("Twitter", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("tw-token", response.get("token").getAsString());
        assertEquals("tw-secret", response.get("authorizationCode").getAsString());
    }

    @Test
    public void aCancelledSignInAnswersCanceled() throws Exception {
        pageSignsIn("{\"provider\": 4}");
        JsonObject twitter = answer();
        assertEquals(AuthProvidersLoginCall.LoginStates.Canceled.getValue(), twitter.get("loginState").getAsInt());
        assertFalse(twitter.has("token"));

        pageSignsIn("{\"provider\": 3}");
        JsonObject amazon = answer();
        assertEquals("Amazon", amazon.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Canceled.getValue(), amazon.get("loginState").getAsInt());
    }

    @Test
    public void theWebLoginOpensInTheBrowserAndItsDeepLinkAnswersThePage() throws Exception {
        pageSignsIn("{\"provider\": 2, \"forceWeb\": true}");
        Intent[] started = new Intent[1];
        AppRunner.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent tab = started[0];
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString().contains("enforceLogin=Microsoft"));

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "slitte://authprovider?provider=Microsoft&accessToken=ms-token&code=ms-code&redirect=https%3A%2F%2Flogin.platform.example%2Fredirect"));
        // the main screen is singleTask: the system hands the link to the running one
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));

        JsonObject response = answer();
        assertEquals("Azure", response.get("provider").getAsString());
        assertEquals("ms-token", response.get("token").getAsString());
        assertEquals("ms-code", response.get("authorizationCode").getAsString());
        assertEquals("https://login.platform.example/redirect", response.get("redirectURI").getAsString());
    }
}
