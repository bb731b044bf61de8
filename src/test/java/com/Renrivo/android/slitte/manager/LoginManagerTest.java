/*
 * Tests the account session under Robolectric against a stub backend, from login through restart,
 * logout and forced logout, then the mail-server probing that follows login. Each test resets the
 * app's singletons and starts a new server. Routes it changes are set before the app launches.
 * restart() resets the singletons again but keeps the stored preferences, which stands in for a
 * new process. Logins go either through the main tapp page with a web token from the stub login
 * server, or through the screenshot extras on the launch intent, which make the activity log in by
 * itself.
 */
package com.Renrivo.android.slitte.manager;

import static com.Renrivo.android.chayns.calls.action.general.PageCalls.answerTo;
import static com.Renrivo.android.chayns.calls.action.general.PageCalls.pageOf;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.loginServer;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.nextStarted;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.runUntil;
import static com.Renrivo.android.slitte.manager.LoginTestSupport.webToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.StartLoginActivity;
import com.Renrivo.android.slitte.components.CustomBottomNavigationMenuItem;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.stubs.BackendServer;
import com.facebook.AccessToken;
import com.squareup.otto.Subscribe;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account session from the app's start: renewal, restart, logout, forced logout and the mail-server status. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    /**
     * Started fresh for each test; mailServers and forceLogin add routes to it.
     */
    private BackendServer server;
    /**
     * Set by launch() or logInWithPassword(); restart() replaces it.
     */
    private SlitteActivity main;

    @Before
    public void start() throws Exception {
        // Only resets state here. Each test launches the app itself, so it can change routes
        // first.
        LoginTestSupport.newProcess();
        server = AppRunner.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waits for the bottom navigation, so the main tapp page is ready to answer logIn's call.
     */
    private void launch() throws Exception {
        main = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> main.getCustomBottomNavigationView() != null);
    }

    /** Logs in as the login page would, through the main screen's tapp page. */
    private LoginManager logIn(String user, String password) throws Exception {
        // Sends the login page's call to the main tapp page with a web token from the stub login
        // server. If the answer lacks "loggedIn":true, the assertion message shows the whole
        // answer.
        String answer = answerTo(pageOf(main), "TobitLogin",
                "{\"webToken\": \"" + webToken(server, user, password) + "\"}");
        assertTrue(answer, answer.contains("\"loggedIn\":true"));
        return LoginManager.Companion.getInstance();
    }

    /**
     * Logs in with user and password, as screenshot mode does (Lea's short tokens expire at once, so
     * a login page's web token of hers would be refused).
     */
    private LoginManager logInWithPassword(String user, String password) throws Exception {
        // Adds the screenshot alias and password to the package's launch intent. The activity then
        // logs in by itself, and the method waits until isLoggedIn is true.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(SlitteActivity.INTENT_EXTRA_SCREENSHOT_ALIAS, user)
                .putExtra(SlitteActivity.INTENT_EXTRA_SCREENSHOT_PASSWORD, password);
        main = Robolectric.buildActivity(SlitteActivity.class, launch).setup().get();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> LoginManager.Companion.getInstance().isLoggedIn());
        return LoginManager.Companion.getInstance();
    }

    /** The app is closed and started again: a new process with the stored settings. */
    private LoginManager restart() throws Exception {
        // The singletons are dropped but Preferences stay, so the relaunched app must rebuild its
        // session from what was stored.
        LoginTestSupport.newProcess();
        launch();
        return LoginManager.Companion.getInstance();
    }

    @Test
    public void anExpiredShortTokenIsRenewedWithTheLongTokenWhenTheAppStartsAgain() throws Exception {
        LoginManager loginManager = logInWithPassword("lea.hoffmann@example.com", "Moorweg-9");
        String shortToken = loginManager.getWebToken();
        String longToken = loginManager.getTobitSession().getLongToken();

        LoginManager restarted = restart();

        assertTrue(restarted.isLoggedIn());
        // The expired short token counts as renewed once the web token differs from the one stored
        // before the restart.
        AppRunner.idleUntil(() -> !shortToken.equals(restarted.getWebToken()));
        assertEquals("Lea Hoffmann", restarted.getName());
        // Renewal keeps the long token unchanged.
        assertEquals(longToken, restarted.getTobitSession().getLongToken());
    }

    @Test
    public void aShortTokenThatIsStillValidIsKeptAcrossARestart() throws Exception {
        launch();
        String shortToken = logIn("anna.berg@example.com", "Lindenweg-17").getWebToken();

        LoginManager restarted = restart();

        assertTrue(restarted.isLoggedIn());
        // A token that is still valid is reused as it is, with no renewal.
        assertEquals(shortToken, restarted.getWebToken());
        assertEquals("131-48210", restarted.getPersonID());
    }

    /**
     * Otto subscriber that records whether OnLoggedOutEvent was posted while it was registered.
     */
    public static class LoggedOut {
        boolean told;

        @Subscribe
        public void onLoggedOut(OnLoggedOutEvent event) {
            told = true;
        }
    }

    @Test
    public void logoutEndsTheSessionOnTheServerClearsTheTokensAndReturnsToTheLoginScreen() throws Exception {
        // The settings route answers with force-login on before the app reads the settings at
        // launch.
        LoginTestSupport.forceLogin(server);
        launch();
        LoginManager loginManager = logIn("jonas.kuehn@example.com", "Hafenstrasse-3");
        String longToken = loginManager.getTobitSession().getLongToken();
        // Drops the activities started so far, so nextStarted below only finds one started by the
        // logout.
        LoginTestSupport.forgetStarted();
        LoggedOut app = new LoggedOut();
        EventBus.getInstance().register(app);

        // The assertions that follow run without idling, so the event, the token clearing and the
        // removed preference must all happen during this click.
        main.findViewById(R.id.tvLogout).performClick();

        EventBus.getInstance().unregister(app);
        assertTrue(app.told);
        assertFalse(loginManager.isLoggedIn());
        assertNull(loginManager.getWebToken());
        assertNull(Preferences.getPreference(RuntimeEnvironment.getApplication(), "PREF_SESSION_LONG_TOKEN", (String) null));
        nextStarted(StartLoginActivity.class);
        assertTrue(main.isFinishing());
        // Ending the session on the server happens in the background. The test polls until a POST
        // with the old long token is refused, which loginServer reports as null.
        AppRunner.idleUntil(() -> {
            try {
                return loginServer(server, "POST", "Bearer " + longToken) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void logoutAlsoLogsOutOfFacebook() throws Exception {
        launch();
        logIn("anna.berg@example.com", "Lindenweg-17");
        // The Facebook token is set after login, so the logout has to clear it.
        AccessToken.setCurrentAccessToken(FacebookTestSupport.token("fb-token", "email"));

        main.findViewById(R.id.tvLogout).performClick();

        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aLongTokenTheServerNoLongerTakesLogsOutByForce() throws Exception {
        LoginTestSupport.forceLogin(server);
        LoginManager loginManager = logInWithPassword("lea.hoffmann@example.com", "Moorweg-9");
        // the user logged out on another device: the server took the long token back
        loginServer(server, "DELETE", "Bearer " + loginManager.getTobitSession().getLongToken());
        LoginTestSupport.forgetStarted();

        LoginManager restarted = restart();

        // The forced logout happens after start, so the test waits for it instead of asserting it
        // right away.
        AppRunner.idleUntil(() -> !restarted.isLoggedIn());
        assertNull(restarted.getTobitSession().getLongToken());
        nextStarted(StartLoginActivity.class);
    }

    /**
     * Reads the badge text from the item's layout: the second child of the FrameLayout that is its
     * first child. If that layout changes, this cast chain breaks.
     */
    private static String badge(CustomBottomNavigationMenuItem item) {
        return ((TextView) ((FrameLayout) item.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void afterLoginTheMailServersAreProbedInTurnAndTheFirstThatAnswersGivesTheMailTabItsBadge() throws Exception {
        launch();
        LoginManager loginManager = logIn("anna.berg@example.com", "Lindenweg-17");

        // the first server is offline: it is asked twice, then the next one answers
        // (the server's answer sets the state, then the default server, on OkHttp's thread)
        runUntil(() -> loginManager.getSmartClientStatus() == LoginManager.SmartClientStatus.ACTIVE
                && "60021-11874".equals(SlitteApp.Companion.getDefaultServer()));
        // The mail tapp's id is read from resources, so the tab checks do not depend on a fixed
        // number.
        int mailTapp = main.getResources().getInteger(R.integer.david3_tappid);
        // The mail tab must be second in the bar and carry the unread count 7 before the logout
        // part starts.
        runUntil(() -> main.getCustomBottomNavigationView() != null
                && main.getCurrentBottomTabs().size() > 1 && main.getCurrentBottomTabs().get(1).getTappID() == mailTapp
                && "7".equals(badge(main.getCustomBottomNavigationView().getMenuItemAt(1))));

        // logout: the tapps' badges are loaded again, without the mail tapp; its unread count goes too
        main.findViewById(R.id.tvLogout).performClick();
        // Runs the services the logout started, which reload the tapps' badges.
        AppRunner.runStartedServices();
        runUntil(() -> main.getCurrentBottomTabs().stream().noneMatch(tab -> tab.getTappID() == mailTapp));
        // The unread text held by the previous session's manager is cleared.
        assertNull(loginManager.badgesText);

        // the next person's only mail server does not answer: Anna's server is not taken for hers
        LoginManager next = logIn("mia.schulz@example.com", "Kirchgasse-5");
        // The next user's only server is unreachable, and the previous user's default server must
        // not be carried over to them.
        runUntil(() -> next.getSmartClientStatus() == LoginManager.SmartClientStatus.SERVER_NOT_REACHABLE);
        assertFalse("60021-11874".equals(SlitteApp.Companion.getDefaultServer()));
        runUntil(() -> main.getCurrentBottomTabs().size() > 1 && main.getCurrentBottomTabs().get(1).getTappID() == mailTapp);
        // The mail tab stays for the next user, but with an empty badge.
        assertEquals("", badge(main.getCustomBottomNavigationView().getMenuItemAt(1)));
    }

    /** The account server lists the given mail servers (davidSiteId, endpoint, serverStatus) for the person; counts the lists asked for. */
    private AtomicInteger mailServers(Object... servers) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < servers.length; i += 3) {
            // The first entry opens the array with "[" and later ones start with ","; the closing
            // "]" is added when the route answers.
            list.append(list.length() == 0 ? "[" : ",").append(String.format("{\"davidSiteId\":\"%s\",\"endpoint\":\"%s\",\"serverStatus\":%s}",
                    servers[i], servers[i + 1], servers[i + 2]));
        }
        AtomicInteger asked = new AtomicInteger();
        server.route("/DavidAdministration/WebAccess/all", exchange -> {
            asked.incrementAndGet();
            BackendServer.answer(exchange, 200, "application/json", (list + "]").getBytes(StandardCharsets.UTF_8));
        });
        return asked;
    }

    @Test
    public void aMailServerCheckAsksForTheListOnceAndProbesTheServerOnce() throws Exception {
        AtomicInteger probes = new AtomicInteger();
        server.route("/mail/", exchange -> {
            // Only paths ending in /me count as probes; other requests under /mail/ still get a
            // 200 with an empty object.
            if (exchange.getRequestURI().getPath().endsWith("/me")) {
                probes.incrementAndGet();
            }
            BackendServer.answer(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        });
        AtomicInteger lists = mailServers("60021-11874", server.getUrl() + "/mail/", 1);
        launch();
        logIn("anna.berg@example.com", "Lindenweg-17");

        runUntil(() -> "60021-11874".equals(SlitteApp.Companion.getDefaultServer()));
        // One list request and one probe show that a single check does not repeat either step.
        assertEquals(1, lists.get());
        assertEquals(1, probes.get());
    }

    @Test
    public void aMailServerWhoseHandshakeFailsKeepsTheOtherKnownServers() throws Exception {
        // a mail server that closes each connection before the TLS handshake is done
        try (ServerSocket tls = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts each connection and closes it at once, so every TLS handshake fails. The
            // loop ends when try-with-resources closes the socket and accept throws.
            new Thread(() -> {
                try {
                    while (true) {
                        tls.accept().close();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            // (the app's map of known servers holds the second before the first)
            mailServers("60021-11873", "https://127.0.0.1:" + tls.getLocalPort() + "/", 3,
                    "60021-11874", server.getUrl() + "/david/60021-11874/", 1);
            launch();
            LoginManager loginManager = logIn("anna.berg@example.com", "Lindenweg-17");

            runUntil(() -> loginManager.getSmartClientStatus() == LoginManager.SmartClientStatus.ACTIVE);
            // Both servers are still in the map after the handshake failure.
            assertEquals(2, LoginManager.Companion.getServersMap().size());
        }
    }

    @Test
    public void aDefaultMailServerNoLongerListedIsPassedOverAfterARestart() throws Exception {
        // Only paths under /mail/on/ answer 200; every other mail path answers 503.
        server.route("/mail/", exchange -> BackendServer.answer(exchange,
                exchange.getRequestURI().getPath().startsWith("/mail/on/") ? 200 : 503, "application/json", "{}".getBytes(StandardCharsets.UTF_8)));
        mailServers("60021-11890", server.getUrl() + "/mail/on/", 1);
        logInWithPassword("lea.hoffmann@example.com", "Moorweg-9");
        runUntil(() -> "60021-11890".equals(SlitteApp.Companion.getDefaultServer()));
        // that mail server has gone from her list; the one left is offline
        mailServers("60021-11891", server.getUrl() + "/mail/off/", 1);

        LoginManager restarted = restart();

        // After the restart the unlisted default is passed over and the offline server leaves the
        // status INACTIVE.
        runUntil(() -> restarted.getSmartClientStatus() == LoginManager.SmartClientStatus.INACTIVE);
    }

    @Test
    public void withNoMailServerTheMailTabStaysOff() throws Exception {
        launch();
        LoginManager loginManager = logIn("jonas.kuehn@example.com", "Hafenstrasse-3");

        // (the state is set before the setting, on OkHttp's thread)
        runUntil(() -> loginManager.getSmartClientStatus() == LoginManager.SmartClientStatus.NO_SERVER
                && !Preferences.getPreference(RuntimeEnvironment.getApplication(), "PREF_DAVID3_AVAILABLE", true));
        // the status call's callback has returned: the bar's rebuild it posts runs in this test
        Field client = LoginManager.class.getDeclaredField("statusOkClient");
        client.setAccessible(true);
        runUntil(() -> {
            try {
                return ((OkHttpClient) client.get(loginManager)).dispatcher().runningCallsCount() == 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        int mailTapp = main.getResources().getInteger(R.integer.david3_tappid);
        // The rebuilt bar has no mail tab.
        assertTrue(main.getCurrentBottomTabs().stream().noneMatch(tab -> tab.getTappID() == mailTapp));
    }
}
