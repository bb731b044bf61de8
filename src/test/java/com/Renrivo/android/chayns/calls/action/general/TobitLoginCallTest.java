/*
 * Drives a tapp page's TobitLogin call end to end. Each test starts a fresh login process, a
 * backend whose URL the app reads from its preferences, and the main screen, then takes the first
 * tapp's web view. answerTo sends each call with the callback "answer" and waits until the page
 * has run that callback, so the assertions read the JSON the app gave back. Login state lives in
 * LoginManager's shared instance, which the tests also read directly after a logout or a refused
 * token.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static com.Renrivo.android.chayns.calls.action.general.PageCalls.answerTo;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.loginServer;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.nextStarted;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.webToken;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A tapp page's TobitLogin call: log in, log out, and tokens the login server doesn't take. */
@RunWith(RobolectricTestRunner.class)
public class TobitLoginCallTest {

    private BackendServer server;
    private ChaynsWebView page;

    /**
     * The server's URL is stored before the launch, so the launched screen and the services run
     * next talk to it; the page is looked up only after the bottom navigation exists, and pageOf
     * keeps idling until the first tapp's fragment has a visible web view.
     */
    @Before
    public void start() throws Exception {
        LoginTestSupport.newProcess();
        server = AppRunner.startServer();
        SlitteActivity main = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> main.getCustomBottomNavigationView() != null);
        page = PageCalls.pageOf(main);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * An empty value while logged out answers loggedIn false and starts TobitLoginActivity, which
     * nextStarted takes off the queue. A token the server issued then logs in, a second empty call
     * reports ALREADY_LOGGED_IN with the user's name, and logout both answers loggedIn false and
     * clears the manager's web token.
     */
    @Test
    public void aPageAsksToLogInAndOutAndGetsTheState() throws Exception {
        String answer = answerTo(page, "TobitLogin", "{}");
        assertTrue(answer, answer.contains("\"loggedIn\":false"));
        nextStarted(TobitLoginActivity.class);

        answerTo(page, "TobitLogin", "{\"webToken\": \"" + webToken(server, "anna.berg@example.com", "Lindenweg-17") + "\"}");
        answer = answerTo(page, "TobitLogin", "{}");
        assertTrue(answer, answer.contains("\"loginState\":\"ALREADY_LOGGED_IN\"") && answer.contains("\"name\":\"Anna Berg\""));

        answer = answerTo(page, "TobitLogin", "{\"logout\": true}");
        assertTrue(answer, answer.contains("\"loggedIn\":false"));
        assertNull(LoginManager.Companion.getInstance().getWebToken());
    }

    @Test
    public void aTokenTheServerDidNotIssueOrHasTakenBackLeavesTheUserLoggedOut() throws Exception {
        String token = webToken(server, "jonas.kuehn@example.com", "Hafenstrasse-3");
        // The token is split at its dots into header, payload and signature; only the middle part
        // is decoded from base64url, one value in its JSON is swapped for another, and it is
        // re-encoded without padding while header and signature stay, so the signature no longer
        // covers the payload.
        String[] parts = token.split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)
                .replace("132-77045", "131-48210");
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];

        String answer = answerTo(page, "TobitLogin", "{\"webToken\": \"" + forged + "\"}");
        assertTrue(answer, answer.contains("\"loggedIn\":false"));

        // A DELETE to the login server with the genuine token as bearer takes it back; sending
        // that same token afterwards must still leave the user logged out, both in the answer and
        // in the manager.
        loginServer(server, "DELETE", "Bearer " + token);
        answer = answerTo(page, "TobitLogin", "{\"webToken\": \"" + token + "\"}");
        assertTrue(answer, answer.contains("\"loggedIn\":false"));
        assertFalse(LoginManager.Companion.getInstance().isLoggedIn());
    }
}
