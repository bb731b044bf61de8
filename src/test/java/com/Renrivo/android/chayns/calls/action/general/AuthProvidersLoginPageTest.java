/*
 * Robolectric tests for the login page's Instagram, PayPal and Apple sign-ins. Setup serves site
 * settings that name the login page, sends TobitLogin from the main page, builds the
 * TobitLoginActivity that call starts and takes its NewURLFragment's web view. Each test then
 * sends AuthProvidersLogin from that web view and builds the provider's sign-in activity from the
 * intent it started. Next it feeds that activity's WebViewClient a redirect or presses back, and
 * reads the onLogin script the login page evaluated.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.Apple.AppleActivity;
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The login page (TobitLoginActivity) signs in with Instagram, PayPal or Apple: the provider's
 * sign-in page opens in its own web view; its redirect with a code (or leaving it) answers the
 * login page's AuthProvidersLogin call.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthProvidersLoginPageTest {

    private BackendServer server;
    private ChaynsWebView loginPage;

    @Before
    public void openTheLoginPage() throws Exception {
        LoginTestSupport.newProcess();
        server = AppRunner.startServer();
        // the site's settings name its login page
        server.route("/AppData/v1/" + SlitteApp.Companion.getSiteID() + "/settings", exchange -> {
            JsonObject settings = BackendServer.data("site.json").getAsJsonObject("sites")
                    .getAsJsonObject(SlitteApp.Companion.getSiteID()).getAsJsonObject("settings");
            settings.addProperty("loginDialogUrl", LoginTestSupport.LOGIN_PAGE);
            BackendServer.answer(exchange, 200, "application/json", settings.toString().getBytes(StandardCharsets.UTF_8));
        });
        SlitteActivity main = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> main.getCustomBottomNavigationView() != null);
        // TobitLogin is sent from the main page with an empty value; the test then expects a
        // TobitLoginActivity intent.
        PageCalls.answerTo(PageCalls.pageOf(main), "TobitLogin", "{}");
        TobitLoginActivity login = Robolectric.buildActivity(TobitLoginActivity.class,
                LoginTestSupport.nextStarted(TobitLoginActivity.class)).setup().get();
        // The fragment and its web view may both be missing while the login screen sets up, so
        // both are waited for.
        AppRunner.idleUntil(() -> fragment(login) != null && fragment(login).getWebView() != null);
        loginPage = fragment(login).getWebView();
    }

    private static NewURLFragment fragment(TobitLoginActivity login) {
        return (NewURLFragment) login.getSupportFragmentManager().findFragmentById(R.id.llFragmentContainer);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The login page asks for the provider's sign-in; its sign-in screen opens. */
    private <T extends Activity> T signIn(int provider, Class<T> screen) throws InterruptedException {
        PageCalls.call(loginPage, "{\"call\": \"AuthProvidersLogin\", \"value\": {\"provider\": " + provider + "}, \"callback\": \"onLogin\"}");
        Intent intent = LoginTestSupport.nextStarted(screen);
        // Robolectric does not run started activities, so the test builds one from the started
        // intent and runs setup, which creates its web view.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The provider's page redirects the web view. */
    private static boolean redirect(Activity screen, int webViewId, String url) {
        WebView webView = screen.findViewById(webViewId);
        // Returns the client's verdict; true means the client took the URL instead of letting the
        // web view load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private JsonObject answer() throws InterruptedException {
        AppRunner.idleUntil(() -> String.valueOf(shadowOf(loginPage).getLastEvaluatedJavascript()).startsWith("onLogin("));
        String script = shadowOf(loginPage).getLastEvaluatedJavascript();
        // Drops "onLogin(" and the last two characters, which leaves the JSON object of a script
        // ending in "});".
        return JsonParser.parseString(script.substring("onLogin(".length(), script.length() - 2)).getAsJsonObject();
    }

    @Test
    public void instagramsRedirectWithACodeAnswersTheLoginPage() throws Exception {
        // The test expects provider 5 to be Instagram; the first URL the screen loads must be
        // Instagram's authorize page.
        InstaActivity insta = signIn(5, InstaActivity.class);
        WebView webView = insta.findViewById(R.id.instaWebview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://api.instagram.com/oauth/authorize/"));

        // A redirect with code=ig-code is taken by the client, and the screen finishes.
        assertTrue(redirect(insta, R.id.instaWebview, "https://login.platform.example/redirect/v3/index.html?code=ig-code"));
        assertTrue(insta.isFinishing());
        JsonObject response = answer();
        assertEquals("Instagram", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("ig-code", response.get("authorizationCode").getAsString());
    }

    @Test
    public void payPalsRedirectWithACodeAnswersTheLoginPage() throws Exception {
        PaypalActivity paypal = signIn(6, PaypalActivity.class);
        // PayPal's screen uses the same instaWebview id.
        assertTrue(redirect(paypal, R.id.instaWebview, "https://login.platform.example/redirect/v3/index.html?code=pp-code"));

        JsonObject response = answer();
        assertEquals("PayPal", response.get("provider").getAsString());
        assertEquals("pp-code", response.get("authorizationCode").getAsString());
    }

    @Test
    public void applesRedirectWithACodeAnswersTheLoginPage() throws Exception {
        AppleActivity apple = signIn(7, AppleActivity.class);
        assertTrue(redirect(apple, R.id.instaWebview, "https://auth.vendor.example/v2/redirect/apple?code=apple-code"));

        JsonObject response = answer();
        assertEquals("Apple", response.get("provider").getAsString());
        assertEquals(AuthProvidersLoginCall.LoginStates.Successful.getValue(), response.get("loginState").getAsInt());
        assertEquals("apple-code", response.get("authorizationCode").getAsString());
        // The redirectURI answered is the redirect without its query.
        assertEquals("https://auth.vendor.example/v2/redirect/apple", response.get("redirectURI").getAsString());
    }

    @Test
    public void leavingTheSignInPageAnswersCanceled() throws Exception {
        InstaActivity insta = signIn(5, InstaActivity.class);
        // Leaving before any redirect answers Canceled with no code.
        insta.onBackPressed();

        JsonObject response = answer();
        assertEquals(AuthProvidersLoginCall.LoginStates.Canceled.getValue(), response.get("loginState").getAsInt());
        assertFalse(response.has("authorizationCode"));
    }
}
