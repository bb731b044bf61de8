/*
 * Runs the forced-login flow under Robolectric, each test against a server set up for force-login.
 * openLoginPage launches the main activity and builds the start login screen from the intent the
 * app started. It then taps Next and builds the login activity from the intent that tap starts. It
 * stores the main and login activities in fields that the tests read afterwards, so each test
 * calls it first. The tests check the login page's URL and what the page's login call changes in
 * the login manager and on the main screen. They also check that extra copies of either login
 * screen leave the first ones registered.
 */
package com.Renrivo.android.slitte;

import static com.Renrivo.android.chayns.calls.action.general.PageCalls.answerTo;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.nextStarted;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.webToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A site with force-login: the start login screen, the login page behind Next, and its login call. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginActivityTest {

    private BackendServer server;
    private SlitteActivity main;
    private TobitLoginActivity login;

    @Before
    public void start() throws Exception {
        LoginTestSupport.newProcess();
        server = AppRunner.startServer();
        // Force-login is set before any launch, so the app's start goes to the start login screen
        // that openLoginPage looks for.
        LoginTestSupport.forceLogin(server);
    }

    @After
    public void stop() {
        // Each test starts its own server in start(), so each one is stopped here.
        server.stop();
    }

    /** Starts the app and taps Next on the start login screen; the login page's web view. */
    private ChaynsWebView openLoginPage() throws Exception {
        // The main activity is kept because the login-call test later waits on its logout view.
        main = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        Intent start = nextStarted(StartLoginActivity.class);
        // The screen is built from the intent the app started for it, so it gets the extras the
        // app gave it.
        StartLoginActivity startLogin = Robolectric.buildActivity(StartLoginActivity.class, start).setup().get();
        startLogin.findViewById(R.id.btnNext).performClick();
        // Advancing the main looper by 300 ms runs work the Next tap posted with a delay, before
        // the login activity's intent is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        login = Robolectric.buildActivity(TobitLoginActivity.class, nextStarted(TobitLoginActivity.class)).setup().get();
        // This web view's last loaded URL and its page calls are what the tests examine.
        return login.m_urlFragment.getWebView();
    }

    @Test
    public void forceLoginStartsOnTheStartLoginScreenWhoseNextOpensTheLoginPage() throws Exception {
        ChaynsWebView page = openLoginPage();
        assertEquals(LoginTestSupport.LOGIN_PAGE + "&initialHidden", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theLoginPagesCallOpensTheSessionAndTheMainScreenReloadsLoggedIn() throws Exception {
        ChaynsWebView page = openLoginPage();
        String token = webToken(server, "anna.berg@example.com", "Lindenweg-17");

        // The returned answer text is what the page would receive from its TobitLogin call
        // carrying the token.
        String answer = answerTo(page, "TobitLogin", "{\"webToken\": \"" + token + "\"}");

        // The answer is passed as the failure message, so a failed check shows what the page got
        // back.
        assertTrue(answer, answer.contains("\"loggedIn\":true") && answer.contains("\"loginState\":\"SUCCESS\""));
        LoginManager loginManager = LoginManager.Companion.getInstance();
        assertEquals("Anna Berg", loginManager.getName());
        assertEquals("131-48210", loginManager.getPersonID());
        // A successful login finishes the login activity, and the intent back to the main activity
        // asks it to reload the tapp.
        assertTrue(login.isFinishing());
        Intent back = nextStarted(SlitteActivity.class);
        assertTrue(back.getBooleanExtra(SlitteActivity.INTENT_ACTION_RELOAD_TAPP, false));
        // The services the reload started are run, then the test waits until the logout view
        // shows, which means the main screen has taken on the logged-in state.
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> main.findViewById(R.id.tvLogout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSecondCopyOfEitherLoginScreenClosesWithoutTakingTheFirstOnesPlace() throws Exception {
        openLoginPage();
        // The instance the first start login screen registered is kept, to be compared after the
        // copies are destroyed.
        StartLoginActivity startLogin = StartLoginActivity.Companion.getInstance();

        // Each copy is built without an intent and destroyed. Neither may replace the registered
        // instances, finish the first login activity or clear the login-started flag.
        Robolectric.buildActivity(StartLoginActivity.class).setup().destroy();
        Robolectric.buildActivity(TobitLoginActivity.class).setup().destroy();

        assertSame(startLogin, StartLoginActivity.Companion.getInstance());
        assertSame(login, TobitLoginActivity.Companion.getInstance());
        assertFalse(login.isFinishing());
        assertTrue(LoginManager.Companion.getInstance().getLoginActivityStarted());
    }
}
