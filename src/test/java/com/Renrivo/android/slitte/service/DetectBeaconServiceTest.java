/*
 * Checks the beacon search a page starts with its DetectBeacons call. The app starts
 * DetectBeaconService, which subscribes through the Nearby messages client, reports found beacons
 * to the backend server's visit counter and shows a notification for a matched beacon. The search
 * ends on cancel, on its timeout, when Bluetooth goes off, and on logout. Setup resets the
 * singletons as for a new process, launches the main activity logged in, grants location, turns
 * Bluetooth on and mocks Play services as present. Robolectric does not run started services by
 * itself, so startedSearch builds and starts the service from its intent and waits for its
 * subscription.
 */
package com.Renrivo.android.slitte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.PageCalls;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.stubs.BackendServer;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * A page's beacon search, from the page's call DetectBeacons on the main screen of a logged-in
 * user (Anna Berg), with location granted, Bluetooth on and Play services present.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectBeaconServiceTest {

    private BackendServer server;
    private SlitteActivity main;
    private MockedStatic<GoogleApiAvailability> playServices;

    @Before
    public void start() throws Exception {
        // The reset must come before the launch so the launched activity builds fresh singletons
        // and an empty Nearby listener list.
        BeaconTestSupport.newProcess();
        server = AppRunner.startServer();
        main = LoginTestSupport.launchLoggedIn(server);
        AppRunner.runStartedServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The static mock applies to this thread until it is closed; stop closes it so it does not
        // affect later tests.
        playServices = BeaconTestSupport.playServicesPresent();
    }

    @After
    public void stop() {
        playServices.close();
        server.stop();
    }

    private void page(String value) throws InterruptedException {
        PageCalls.call(PageCalls.pageOf(main), "{\"call\": \"DetectBeacons\", \"value\": " + value + "}");
    }

    /** The search's service, started as the system starts what the app asked for. */
    private ServiceController<DetectBeaconService> startedSearch() throws Exception {
        // A one-element array because the lambda can only capture effectively final locals.
        Intent[] started = new Intent[1];
        AppRunner.idleUntil(() -> {
            Intent intent;
            // Drains every started-service intent and keeps the last one for DetectBeaconService,
            // skipping other services started alongside it.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DetectBeaconService.class.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        // Builds the service from the app's own intent and runs onCreate and onStartCommand with
        // flags 0 and start id 1.
        ServiceController<DetectBeaconService> search = Robolectric.buildService(DetectBeaconService.class, started[0]).create().startCommand(0, 1);
        // Lists the service as running in ActivityManager, as the system would for a started
        // service.
        BeaconTestSupport.running(DetectBeaconService.class);
        MessagesClient nearby = Nearby.getMessagesClient(RuntimeEnvironment.getApplication(), null);
        // Waits for the service's subscription so that messages fed in later have a listener to
        // reach.
        AppRunner.idleUntil(() -> nearby.getSubscriptionCount() > 0);
        return search;
    }

    private int visits(String beaconId) throws Exception {
        // Asks the server over HTTP how many visits it recorded for one beacon id and reads the
        // "visits" number from the JSON reply.
        try (InputStream in = new URL(server.getUrl() + "/BeaconAdministration/v1/visits?beaconId=" + beaconId).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("visits").getAsInt();
        }
    }

    private static Notification shown(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Matches on the title extra and returns the first notification with that title, or
            // null if there is none.
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    private static void inRange(String... beaconIds) {
        MessagesClient nearby = Nearby.getMessagesClient(RuntimeEnvironment.getApplication(), null);
        for (String id : beaconIds) {
            // Each id's UTF-8 bytes become the content of a found message, with namespace
            // "beacons" and type "ios".
            nearby.found(new Message(id.getBytes(StandardCharsets.UTF_8), "beacons", "ios"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchPostsTheBeaconsFoundAndRunsTheirActionsUntilCancelled() throws Exception {
        page("{\"beaconIds\": [\"harbour-entrance\", \"harbour-counter\", \"museum-hall\"], \"timeout\": 600,"
                + " \"notificationTitle\": \"Looking for the café\", \"notificationText\": \"Walk up to the counter\"}");
        ServiceController<DetectBeaconService> search = startedSearch();
        assertEquals("Looking for the café", shadowOf(search.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        // The ids include one not in the search's list and one the server does not know, so the
        // later checks show that only matching beacons lead to a visit and a notification.
        inRange("harbour-entrance", "harbour-counter", "museum-hall", "unknown-beacon");
        // nothing is sent before the collecting second is over
        assertEquals(0, visits("harbour-counter"));
        // After the collecting second, the visit post and the notification come later, so runUntil
        // polls until both have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LoginTestSupport.runUntil(() -> {
            try {
                return shown("Welcome to the Harbour Café") != null && visits("harbour-counter") == 1;
            } catch (Exception e) {
                // visits throws checked exceptions, which the predicate cannot pass on, so they
                // are wrapped in an error that fails the test.
                throw new AssertionError(e);
            }
        });
        // the site a beacon names is not opened for a page's search
        assertFalse(main.isChaynsSiteViewCreated());

        page("{\"cancel\": true}");
        // Cancelling stops the service through the app, which shows up as the next stopped
        // service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(DetectBeaconService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void searchEndsAtItsTimeoutWhenBluetoothGoesOffAndOnLogout() throws Exception {
        page("{\"beaconIds\": [\"harbour-counter\"], \"timeout\": 30}");
        ServiceController<DetectBeaconService> search = startedSearch();
        // 31 s of clock passes the 30 s timeout, and the service ends by stopping itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(search.get()).isStoppedBySelf());

        page("{\"beaconIds\": [\"harbour-counter\"], \"timeout\": 600}");
        startedSearch();
        // A STATE_OFF broadcast ends the running search, recorded as a stopped
        // DetectBeaconService.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DetectBeaconService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Once Bluetooth is back on, a new search is started to test the logout case.
        shadowOf(Looper.getMainLooper()).idle();
        startedSearch();
        LoginManager.Companion.getInstance().logout(false);
        // Polls because other services may be stopped before the search; each stopped intent is
        // taken until it is DetectBeaconService.
        AppRunner.idleUntil(() -> {
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(DetectBeaconService.class.getName());
        });
    }
}
