/*
 * Tests BeaconCollector, BeaconResponseCache and DetectBeaconService directly, without the main
 * screen. The collector tests feed found and lost events and move timestamps back by hand instead
 * of waiting. They also advance the paused main looper so that delayed losses and the send
 * countdown fire. The cache test builds answers with Gson at chosen ages. The service test writes
 * a saved search into shared preferences and checks when the service stops itself.
 */
package com.Renrivo.android.slitte.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon;
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon.EventType;
import com.Renrivo.android.slitte.service.BeaconTestSupport;
import com.Renrivo.android.slitte.service.DetectBeaconService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tobit.android.utilities.ble.models.AirdentifyBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the beacon jobs rest on: collecting, cache validity, remaining search time. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {

    private static final AirdentifyBase.Type BEACON = AirdentifyBase.Type.Beacon;

    @Test
    public void collectingFiltersFlickerSwitchesToRangeAndCancelsALossWhenFoundAgain() {
        BeaconCollector collector = new BeaconCollector(15000);
        // A found event of the Airdentify type gives null instead of a Beacon.
        assertNull(collector.onFoundBeacon("a", EventType.ENTER, AirdentifyBase.Type.Airdentify, -1.0, true));

        // The returned Beacon is the collector's own object: later calls for "a" change it, and
        // the assertions read those changes through this reference.
        Beacon a = collector.onFoundBeacon("a", EventType.ENTER, BEACON, 1.23456, true);
        // a range update within 2 s of entering stays an enter
        collector.onFoundBeacon("a", EventType.RANGE, BEACON, 2.0, true);
        assertEquals(EventType.ENTER.getValue(), a.getEventType());
        // Putting the enter time 3 s back passes the 2 s window, so the next update turns the
        // event into RANGE without the test sleeping.
        a.setEnterTimestamp(System.currentTimeMillis() - 3000);
        collector.onFoundBeacon("a", EventType.ENTER, BEACON, 2.0, true);
        assertEquals(EventType.RANGE.getValue(), a.getEventType());
        // a beacon first seen in range enters with its next update, and ranges from 2 s after that
        Beacon b = collector.onFoundBeacon("b", EventType.RANGE, BEACON, 2.0, true);
        collector.onFoundBeacon("b", EventType.RANGE, BEACON, 2.0, true);
        b.setEnterTimestamp(b.getEnterTimestamp() - 3000);
        // The timeline for b is RANGE first, then ENTER on the second update, then RANGE once its
        // enter time lies 3 s back.
        collector.onFoundBeacon("b", EventType.RANGE, BEACON, 2.0, true);
        assertEquals(EventType.RANGE.getValue(), b.getEventType());

        // a loss is taken only when the beacon isn't found again within the delay
        List<Beacon> lost = new ArrayList<>();
        // The loss is due after 2500 ms; the find on the next line comes before that, and idling 3
        // s (past 2500) would have fired it if it had not been cancelled.
        collector.onLostBeaconDelayed("a", BEACON, 2500, lost::add);
        collector.onFoundBeacon("a", EventType.RANGE, BEACON, 2.0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(lost.isEmpty());
        // With no find before the delay runs out, the loss fires and hands over the beacon with
        // its type set to EXIT.
        collector.onLostBeaconDelayed("a", BEACON, 2500, lost::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(EventType.EXIT.getValue(), lost.get(0).getEventType());
    }

    @Test
    public void collectingSendsOnceAfterTheCountdownOnlyTheBeaconsUpdatedSinceItsStart() throws Exception {
        BeaconCollector collector = new BeaconCollector(15000);
        collector.onFoundBeacon("old", EventType.ENTER, BEACON, -1.0, true);
        // The 5 ms sleep gives "new" a later updated time than "old". Using that time as the
        // countdown's start, "old" (t) falls before it and "new" (t + 5) does not.
        Thread.sleep(5);
        Beacon fresh = collector.onFoundBeacon("new", EventType.ENTER, BEACON, -1.0, true);
        List<Beacon[]> sent = new ArrayList<>();
        collector.startCallbackCountdown(1000, fresh.getUpdatedTimestamp(), sent::add);
        // This second countdown, with start 0, would send "old" too if it ran. The single
        // one-beacon send below shows that only the first countdown runs.
        collector.startCallbackCountdown(1000, 0, sent::add);
        // At 900 ms the 1000 ms countdown is still running; the next 200 ms (1100 in all) passes
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(sent.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).length);
        assertEquals("new", sent.get(0)[0].getBeaconId());
    }

    private static BeaconLocationResponse response(String beaconId, int cacheDuration, long age) {
        JsonObject json = new JsonObject();
        json.addProperty("beaconId", beaconId);
        json.addProperty("cacheDuration", cacheDuration);
        // The answer's timestamp lies age ms in the past. cacheDuration counts seconds here: b's
        // 60 s against 61000 ms of age makes it out of date.
        json.addProperty("timestamp", System.currentTimeMillis() - age);
        json.add("action", JsonParser.parseString("{\"type\": 2, \"url\": \"https://webapi.vendor.example/x\"}"));
        return new Gson().fromJson(json, BeaconLocationResponse.class);
    }

    @Test
    public void aCachedAnswerServesOnlyTheSameBeaconsAndEventsWhileValid() {
        BeaconResponseCache cache = new BeaconResponseCache();
        cache.addResponse(response("a", 300, 0));
        cache.addResponse(response("b", 60, 61000));
        Beacon enterA = new Beacon("a", EventType.ENTER, -1.0, System.currentTimeMillis(), -1);

        // Every beacon asked for has a valid cached answer for its event, so the cached answers
        // come back, one per beacon.
        assertEquals(1, cache.checkAllBeaconsAreCached(new Beacon[]{enterA}).length);
        // the event type set on an answer taken from the cache leaves the cached one as it was
        cache.checkAllBeaconsAreCached(new Beacon[]{enterA})[0].setEventTypeByBeaconsFound(new Beacon[]{new Beacon("a", EventType.EXIT, -1.0, 0, -1)});
        assertEquals(1, cache.checkAllBeaconsAreCached(new Beacon[]{enterA}).length);
        // The same beacon with EXIT gives null: a cached answer only serves the event it was
        // stored for.
        assertNull(cache.checkAllBeaconsAreCached(new Beacon[]{new Beacon("a", EventType.EXIT, -1.0, 0, -1)}));
        // b's answer is older than its cache time
        assertNull(cache.checkAllBeaconsAreCached(new Beacon[]{enterA, new Beacon("b", EventType.ENTER, -1.0, 0, -1)}));
        // After these checks only a's answer counts among the cached beacons.
        assertEquals(1, cache.getCachedBeacons().size());
    }

    private static void savedSearch(int timeout, long savedAgo) {
        DetectBeaconsCall call = new Gson().fromJson("{\"beaconIds\": [\"harbour-counter\"], \"timeout\": " + timeout + "}", DetectBeaconsCall.class);
        // commit() writes synchronously, so the saved search is in place before the service is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("beacon_search_name", Context.MODE_PRIVATE).edit()
                .putString("beacon_search_key", new Gson().toJson(new DetectBeaconsCallWrapper(call, System.currentTimeMillis() - savedAgo)))
                .commit();
    }

    @Test
    public void theSearchRunsForTheTimeLeftSinceItWasSaved() throws Exception {
        BeaconTestSupport.newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Timeout 60 s, saved 61 s ago: no time is left, so the service is expected to stop itself
        // right after it starts.
        savedSearch(60, 61000);
        ServiceController<DetectBeaconService> over = Robolectric.buildService(DetectBeaconService.class).create().startCommand(0, 1);
        AppRunner.idleUntil(() -> shadowOf(over.get()).isStoppedBySelf());

        // Timeout 60 s, saved 20 s ago leaves about 40 s: the service is still running after 38 s
        // and has stopped by 41 s.
        savedSearch(60, 20000);
        // the system starts the search again after it killed it: with no intent
        ServiceController<DetectBeaconService> running = Robolectric.buildService(DetectBeaconService.class).create();
        // onStartCommand is called directly so that the intent is null; the remaining time has to
        // come from the saved search alone.
        running.get().onStartCommand(null, 0, 1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(38));
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
    }
}
