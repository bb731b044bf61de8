/*
 * Robolectric tests that send AuthProvidersLogin through the bridge registered as chaynsNative on
 * the main screen's page, then check the JSON each provider flow hands to the page's onLogin
 * function. Each test starts a BackendServer and launches the app. It then plays the provider's
 * side: a Google consent redirect, MSAL's discovery and token responses through its connection
 * factory, Facebook's login activity result, preset Amazon and Twitter results, or a browser deep
 * link. Finally it waits for the script the page evaluated. Setup clears the Twitter session and
 * the preset results, so no test inherits another's sign-in.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.Google.GoogleData;
import com.Renrivo.android.slitte.manager.FacebookTestSupport;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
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
import com.microsoft.identity.common.adal.internal.AuthenticationConstants;
import com.microsoft.identity.common.internal.providers.oauth2.AuthorizationActivity;
import com.microsoft.identity.common.java.net.HttpUrlConnectionFactory;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * A tapp's page signs in with an outside provider (AuthProvidersLogin through the page bridge) and
 * gets the AuthLoginResponse; the providers' answers come from the sign-in stand-ins, set by the
 * test, from the stand-in server's Google OAuth routes and from Microsoft's servers as the test
 * answers MSAL's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthProvidersLoginCallTest {

    private BackendServer server;
    private SlitteActivity activity;
    private ChaynsWebView page;

    @Before
    public void start() throws Exception {
        LoginTestSupport.newProcess();
        // With no preset result, Twitter and Amazon sign-ins answer Canceled, and
        // aCancelledSignInAnswersCanceled relies on this cleared state.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        TwitterAuthClient.setResult(null);
        AuthorizationManager.setResult(null);
        server = AppRunner.startServer();
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        page = PageCalls.pageOf(activity);
    }

    @After
    public void stop() {
        // Each test starts its own server in setup, so it is stopped here.
        server.stop();
    }

    /**
     * The call goes straight to the bridge object that the page reaches as chaynsNative. The
     * bridge posts handling to the web view, so the answer only arrives once the looper runs,
     * which is why answer() idles. The value is spliced in as raw JSON.
     */
    private void pageSignsIn(String value) {
        ((ChaynsCallBridge) shadowOf(page).getJavascriptInterface("chaynsNative"))
                .call("{\"call\": \"AuthProvidersLogin\", \"value\": " + value + ", \"callback\": \"onLogin\"}");
    }

    /** The AuthLoginResponse the page's function got. */
    private JsonObject answer() throws InterruptedException {
        // String.valueOf turns a not-yet-evaluated null script into "null", which does not match,
        // so the wait keeps idling.
        AppRunner.idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onLogin("));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // Drops "onLogin(" and the last two characters. For a script ending in "});" that leaves
        // exactly the JSON object.
        return JsonParser.parseString(script.substring("onLogin(".length(), script.length() - 2)).getAsJsonObject();
    }

    @Test
    public void googleWithoutPlayServicesSignsInOnGooglesPageAndExchangesTheCode() throws Exception {
        // The test expects provider 1 to answer as "Google"; the sign-in opens in a dialog whose
        // web view loads GoogleData.AUTH_CODE_URL.
        pageSignsIn("{\"provider\": 1}");
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView googlePage = dialog.findViewById(R.id.google_auth_webview);
        assertEquals(GoogleData.AUTH_CODE_URL, shadowOf(googlePage).getLastLoadedUrl());

        // Google's consent page answers with the redirect that carries the code
        HttpURLConnection consent = (HttpURLConnection) new URL(SlitteApp.Companion.serverUrl(GoogleData.AUTH_CODE_URL)).openConnection();
        // The test fetches the consent URL itself with redirects off, so the 302's Location
        // header, which carries the code, can be handed to the dialog's WebViewClient as if the
        // web view had finished loading it.
        consent.setInstanceFollowRedirects(false);
        assertEquals(302, consent.getResponseCode());
        shadowOf(googlePage).getWebViewClient().onPageFinished(googlePage, consent.getHeaderField("Location"));

        JsonObject response = answer();
        assertEquals("Google", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        // The token has JWT shape: its second dot-separated part is base64url JSON claims, and the
        // test checks the email claim there.
        String claims = new String(Base64.getUrlDecoder().decode(response.get("token").getAsString().split("\\.")[1]), StandardCharsets.UTF_8);
        assertEquals("anna.berger@example.com", JsonParser.parseString(claims).getAsJsonObject().get("email").getAsString());
    }

    /** Microsoft's server answers MSAL's next request (MSAL's connection factory takes the connection); what MSAL sent is returned. */
    private static ByteArrayOutputStream microsoftAnswers(String json) throws Exception {
        // Returns a connection that reports status 200, reads back the given JSON and records what
        // is written to it. HttpUrlConnectionFactory hands it to MSAL's next request, and the
        // returned stream shows what MSAL sent.
        HttpsURLConnection connection = mock(HttpsURLConnection.class);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        when(connection.getResponseCode()).thenReturn(200);
        when(connection.getInputStream()).thenReturn(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        when(connection.getOutputStream()).thenReturn(sent);
        HttpUrlConnectionFactory.addMockedConnection(connection);
        return sent;
    }

    /**
     * Base64url without padding, as JWT parts and MSAL's client_info use.
     */
    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The page signs in with Microsoft: MSAL's sign-in screen opens Microsoft's page, which redirects with the query;
     * then Microsoft's token endpoint gives the token answer, if any. Returns MSAL's token request.
     */
    private ByteArrayOutputStream microsoftSignIn(String query, String tokenAnswer) throws Exception {
        // Queued before the call, so the first request MSAL makes after the call gets this cloud
        // metadata, which lists the login host and its alias.
        microsoftAnswers("{\"tenant_discovery_endpoint\": \"https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration\", "
                + "\"metadata\": [{\"preferred_network\": \"login.microsoftonline.com\", \"preferred_cache\": \"login.windows.net\", "
                + "\"aliases\": [\"login.microsoftonline.com\", \"login.windows.net\"]}]}");
        pageSignsIn("{\"provider\": 2}");
        Intent[] started = new Intent[1];
        // Other started intents are skipped until MSAL's AuthorizationActivity appears. The
        // one-element array lets the lambda hand the matched intent out, since a lambda cannot
        // assign a local.
        AppRunner.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && new ComponentName(activity, AuthorizationActivity.class).equals(started[0].getComponent()));
        Uri signIn = Uri.parse(started[0].getStringExtra(AuthenticationConstants.AuthorizationIntentKey.REQUEST_URL));
        // The app's MSAL redirect URI; the test reuses it to build the redirect it plays back.
        assertEquals("msauth://com.Renrivo.android.slitte/placeholder", signIn.getQueryParameter("redirect_uri"));

        // MSAL's sign-in screen has no browser here: its web view shows Microsoft's page, which redirects
        Activity screen = Robolectric.buildActivity(AuthorizationActivity.class, started[0]).setup().get();
        WebView microsoftPage = screen.findViewById(com.microsoft.identity.common.R.id.common_auth_webview);
        // The token answer is queued after the sign-in screen is built and before the redirect, so
        // it is the connection the code exchange takes. An error redirect queues none and returns
        // null.
        ByteArrayOutputStream tokenRequest = tokenAnswer == null ? null : microsoftAnswers(tokenAnswer);
        // The redirect is redirect_uri?code=ms-code&state=…, with the state copied from the
        // request so MSAL's state check matches.
        shadowOf(microsoftPage).getWebViewClient().shouldOverrideUrlLoading(microsoftPage,
                signIn.getQueryParameter("redirect_uri") + "?" + query + "&state=" + signIn.getQueryParameter("state"));
        return tokenRequest;
    }

    @Test
    public void microsoftSignsInThroughMsalAndAnswersTheAccessToken() throws Exception {
        // An id token of header, claims and an empty signature after the trailing dot. Its oid and
        // tid match client_info's uid and utid.
        String idToken = base64("{\"alg\": \"none\"}") + "."
                + base64("{\"oid\": \"u-1\", \"tid\": \"t-1\", \"preferred_username\": \"anna.berg@example.com\"}") + ".";
        ByteArrayOutputStream tokenRequest = microsoftSignIn("code=ms-code", "{\"token_type\": \"Bearer\", \"expires_in\": 3599, "
                + "\"scope\": \"openid profile offline_access https://graph.microsoft.com/User.Read\", "
                + "\"access_token\": \"ms-access-token\", \"refresh_token\": \"ms-refresh-token\", \"id_token\": \"" + idToken + "\", "
                + "\"client_info\": \"" + base64("{\"uid\": \"u-1\", \"utid\": \"t-1\"}") + "\"}");

        JsonObject response = answer();
        // Microsoft sign-ins are answered to the page as provider "Azure".
        assertEquals("Azure", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("ms-access-token", response.get("token").getAsString());
        // The token request body must carry the code from the redirect, showing the exchange used
        // it.
        assertTrue(tokenRequest.toString().contains("code=ms-code"));
    }

    @Test
    public void aMicrosoftSignInThatFailsAnswersItsError() throws Exception {
        // The "+" signs in error_description decode to spaces, and the page gets that text as
        // "error".
        microsoftSignIn("error=access_denied&error_description=The+user+has+denied+access", null);

        JsonObject response = answer();
        assertEquals("Azure", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Error.getValue(), response.get("loginState").getAsInt());
        assertEquals("The user has denied access", response.get("error").getAsString());
    }

    @Test
    public void facebookLogsInThroughTheSdkWithThePermissions() throws Exception {
        // Provider 0 with permissions is expected to answer as "Facebook"; the permissions must
        // reach the SDK's login request.
        pageSignsIn("{\"provider\": 0, \"permissions\": [\"email\", \"user_friends\"]}");

        // the SDK starts its login screen over the main screen
        ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        // The SDK starts FacebookActivity for a result, with a request code taken from the SDK's
        // own login offset.
        AppRunner.idleUntil(() -> (login[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(FacebookActivity.class.getName(), login[0].intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login[0].requestCode);
        // The SDK's parcelled login request is read back from the intent and reused below to build
        // the token result.
        LoginClient.Request request = login[0].intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        assertTrue(request.getPermissions().containsAll(Set.of("email", "user_friends")));

        // Facebook's login screen answers with the token the user granted
        AccessToken token = FacebookTestSupport.token("fb-token", "email", "user_friends");
        // The result goes to the main activity's onActivityResult, which has to pass it on to the
        // Facebook callback for the page to get an answer.
        shadowOf(activity).receiveResult(login[0].intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));

        JsonObject response = answer();
        assertEquals("Facebook", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("fb-token", response.get("token").getAsString());
    }

    @Test
    public void amazonAnswersItsTokenAndCode() throws Exception {
        // Amazon's preset result: its token becomes "token" and its code becomes
        // "authorizationCode".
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
        // For Twitter, the session token becomes "token" and its secret becomes
        // "authorizationCode".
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
        // No Twitter result is preset, so the sign-in answers Canceled and carries no token.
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
        // With forceWeb, provider 2 skips MSAL and opens a browser VIEW intent whose URL asks for
        // the Microsoft login.
        pageSignsIn("{\"provider\": 2, \"forceWeb\": true}");
        Intent[] started = new Intent[1];
        AppRunner.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent tab = started[0];
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString().contains("enforceLogin=Microsoft"));

        // The deep link back carries provider, accessToken, code and a percent-encoded redirect.
        // onNewIntent is protected, so reflection calls it directly.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "slitte://authprovider?provider=Microsoft&accessToken=ms-token&code=ms-code&redirect=https%3A%2F%2Flogin.platform.example%2Fredirect"));
        // the main screen is singleTask: the system hands the link to the running one
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));

        JsonObject response = answer();
        assertEquals("Azure", response.get("provider").getAsString());
        assertEquals("ms-token", response.get("token").getAsString());
        assertEquals("ms-code", response.get("authorizationCode").getAsString());
        // The page gets the redirect decoded, and the link's "Microsoft" provider is answered as
        // "Azure".
        assertEquals("https://login.platform.example/redirect", response.get("redirectURI").getAsString());
    }
}
