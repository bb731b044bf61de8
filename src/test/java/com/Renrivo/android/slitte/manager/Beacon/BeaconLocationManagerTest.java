/*
 * Runs the app under Robolectric with location allowed and checks what it does when beacons are
 * seen. Each test starts with fresh singletons and a new stub backend, grants both location
 * permissions and sets the nearby flag before the logged-in main screen launches. Tests report
 * beacons found or lost through BleManager, then broadcast screen-on so the app acts on them. They
 * check the result through the main activity's site view, the notifications posted and the stub
 * server's visit counter. shownPushes reads LocalPushManager's private list so a push's lost time
 * can be moved back.
 */
package com.Renrivo.android.slitte.manager.Beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.PageCalls;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.BeaconAction.LocalPush;
import com.Renrivo.android.slitte.manager.IWeechBookingManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.service.BeaconTestSupport;
import com.Renrivo.android.stubs.BackendServer;
import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonParser;
import com.tobit.android.utilities.ble.BleManager;
import com.tobit.android.utilities.ble.models.AirdentifyBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Background beacon location on the main screen of a logged-in user (Anna Berg) who allowed it:
 * location granted, nearby access granted once, the setting on (its default).
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconLocationManagerTest {

    /**
     * Title the tests expect on the notification raised for the harbour-entrance beacon; shown()
     * matches it exactly.
     */
    private static final String WELCOME = "Welcome to the Harbour Café";

    /**
     * Started anew in start() and stopped in stop(), so no routes or counts carry over between
     * tests.
     */
    private BackendServer server;
    private SlitteActivity main;

    @Before
    public void start() throws Exception {
        // Singletons are reset before the server starts and the activity launches, so nothing from
        // an earlier test's session is reused.
        BeaconTestSupport.newProcess();
        server = AppRunner.startServer();
        // Permissions and the nearby flag are set before the launch, so the app already has them
        // when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        IWeechBookingManager.getInstance(RuntimeEnvironment.getApplication()).saveNearbyPermissionGrantedOnceSecure(true);
        main = LoginTestSupport.launchLoggedIn(server);
        // The first test asserts that scanning is running once this setup returns.
        AppRunner.runStartedServices();
        // the main screen has shown its first tapp before a beacon is seen: while it preloads
        // the others, the last preloaded counts as selected and no site opens
        PageCalls.pageOf(main);
    }

    @After
    public void stop() {
        // Stopping here lets the next test's startServer begin with a new server.
        server.stop();
    }

    /**
     * Broadcasts ACTION_SCREEN_ON and runs the tasks queued on the main looper. It then moves the
     * looper's clock on one second, so tasks posted with a delay while the broadcast is handled
     * also run.
     */
    private static void screenOn() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Robolectric's shadow of this manager keeps every notification posted, and shown() searches
     * that record.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Scans the posted notifications in order and returns the first whose EXTRA_TITLE equals the
     * title. It returns null when none matches, which the tests take to mean the push was not
     * shown.
     */
    private static Notification shown(String title) {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Reads the stub server's visit count for the beacon with a plain GET and takes the JSON field
     * "visits" as an int. Any failure, such as no connection or no such field, becomes an
     * AssertionError, so the method can be called inside idleUntil conditions without handling
     * checked exceptions.
     */
    private int visits(String beaconId) {
        try (InputStream in = new URL(server.getUrl() + "/BeaconAdministration/v1/visits?beaconId=" + beaconId).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("visits").getAsInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void screenOnSendsTheBeaconsSeenAndOpensTheSiteOverTheTapps() throws Exception {
        // Shows that the services run in setup have already started scanning.
        assertTrue(BleManager.isScanning());
        BleManager.discovered("museum-hall", "museum", AirdentifyBase.Type.Beacon);
        screenOn();
        LoginTestSupport.runUntil(main::isChaynsSiteViewCreated);

        // a tapp tapped closes the site; the beacon seen again opens it anew
        main.getCustomBottomNavigationView().getMenuItemAt(0).performClick();
        // Waits until the navigation manager no longer holds the fragment with id -200 after the
        // first tab is clicked.
        LoginTestSupport.runUntil(() -> main.getNavigationManager().getFragmentById(-200) == null);
        // No new discovery comes before this second screen-on. The beacon seen earlier is enough
        // to open the site again.
        screenOn();
        LoginTestSupport.runUntil(main::isChaynsSiteViewCreated);
    }

    @Test
    public void tappingABeaconPushRunsItsOtherActions() throws Exception {
        BleManager.discovered("harbour-entrance", "harbour", AirdentifyBase.Type.Beacon);
        screenOn();
        AppRunner.idleUntil(() -> shown(WELCOME) != null);
        // The push is on screen, but its other actions have not run yet, so no visit is counted.
        assertEquals(0, visits("harbour-entrance"));

        // The shadow gives back the Intent that the PendingIntent wraps, so launching the activity
        // with it acts like tapping the notification.
        Intent tapped = shadowOf(shown(WELCOME).contentIntent).getSavedIntent();
        Robolectric.buildActivity(SlitteActivity.class, tapped).setup();
        AppRunner.idleUntil(() -> visits("harbour-entrance") == 1);
        // each sending's request queue stops once done: none of its threads stay
        AppRunner.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NetworkDispatcher));

        // a push without actions shows as well
        BeaconActionManager.getInstance().handleAction(JsonParser.parseString("{\"type\": 3, \"title\": \"Hello\", \"text\": \"Just text\"}"), "museum-hall");
        // A type 3 action with only a title and text still posts a notification.
        AppRunner.idleUntil(() -> shown("Hello") != null);
    }

    @Test
    public void aBeaconPushIsShownAgainOnlyAfterTheBeaconWasLostLongEnough() throws Exception {
        BleManager.discovered("harbour-entrance", "harbour", AirdentifyBase.Type.Beacon);
        screenOn();
        AppRunner.idleUntil(() -> shown(WELCOME) != null);
        // Clears the first notification, so shown() can only find a notification posted later.
        notifications().cancelAll();

        screenOn();
        BleManager.lost("harbour-entrance", AirdentifyBase.Type.Beacon);
        BleManager.discovered("harbour-entrance", "harbour", AirdentifyBase.Type.Beacon);
        screenOn();
        // idleFor only moves the looper's clock; the real sleep gives work on other threads time
        // to finish before the final idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the beacon and finding it again at once does not raise the push a second time.
        assertEquals(null, shown(WELCOME));

        // the beacon was lost five minutes ago
        BleManager.lost("harbour-entrance", AirdentifyBase.Type.Beacon);
        for (LocalPush push : shownPushes()) {
            // Sets each stored push's lost time to MIN_LOST_DURATION seconds, converted to
            // milliseconds, plus one more second before now. If the minimum were 300 s, the time
            // would be now − 301 000 ms. This happens after the beacon is reported lost and before
            // it is found again.
            push.setLostBeaconTs(System.currentTimeMillis() - LocalPushManager.MIN_LOST_DURATION * 1000L - 1000);
        }
        BleManager.discovered("harbour-entrance", "harbour", AirdentifyBase.Type.Beacon);
        screenOn();
        AppRunner.idleUntil(() -> shown(WELCOME) != null);
    }

    @SuppressWarnings("unchecked")
    private static List<LocalPush> shownPushes() throws Exception {
        // Field.get returns the list object the manager's field holds, so changes to its pushes
        // reach the manager's own objects.
        Field field = LocalPushManager.class.getDeclaredField("localPushes");
        field.setAccessible(true);
        return (List<LocalPush>) field.get(LocalPushManager.getInstance());
    }
}
