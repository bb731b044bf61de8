/*
 * Tests the page's BikeControl call from request to final answer. Each test sends a JSON request
 * through the page's JavaScript bridge, then runs the main looper until the page's callback gets
 * an answer containing a chosen marker, keeping every answer on the way. Setup launches a
 * logged-in app against a BackendServer and registers two bikes as in range with the
 * device-control library. Bike 01 gets a data object whose fields the tests read back after the
 * call. Each bike's key is read from the server's bikes.json; the last test re-registers bike 01
 * under a different key.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.Renrivo.android.stubs.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tobit.labs.deviceControlLibrary.DeviceControlApp;
import com.tobit.labs.deviceControlLibrary.ModuleType;
import com.tobit.labs.vanmoof.VanMoofResponse.VanMoofData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's bike control on the main screen of a logged-in user (Anna Berg, who may ride bike 01 of
 * bikes.json), with bikes 01 and 02 in range: bike 01 locked, its light off, power level 2.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeControlCallTest {

    /**
     * The addresses serve both as the keys into bikes.json and as the bikeId the page sends.
     */
    private static final String BIKE_01 = "F8:8A:5E:10:22:01";
    private static final String BIKE_02 = "F8:8A:5E:10:22:02";

    private BackendServer server;
    private ChaynsWebView page;
    private VanMoofData bike01;

    @Before
    public void start() throws Exception {
        LoginTestSupport.newProcess();
        server = AppRunner.startServer();
        page = PageCalls.pageOf(LoginTestSupport.launchLoggedIn(server));
        // Kept in a field because the tests check its unlocked flag after the call. The battery
        // and firmware values set here are the ones the first test expects back as batVal 81,
        // batState 1 and firmware 1.4.2.
        bike01 = new VanMoofData();
        bike01.unlocked = false;
        bike01.lightMode = 0;
        bike01.powerLevel = 2;
        bike01.motorBatVal = 81;
        bike01.motorBatState = 1;
        bike01.bikeFirmwareVersion = "1.4.2";
        DeviceControlApp.inRange(ModuleType.VanMoof, "City Bike 01", BIKE_01, key(BIKE_01), bike01);
        // Bike 02 gets an empty data object: it only has to be found by the nearby search and
        // refused by the online authorisation.
        DeviceControlApp.inRange(ModuleType.VanMoof, "City Bike 02", BIKE_02, key(BIKE_02), new VanMoofData());
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String key(String bike) throws Exception {
        // Follows bikes, then the bike's id, then key. An id missing from the file makes
        // getAsJsonObject return null, and the chained get then throws a NullPointerException.
        return BackendServer.data("bikes.json").getAsJsonObject("bikes").getAsJsonObject(bike).get("key").getAsString();
    }

    /** The page's bike control; each answer the page gets, until one with the given text. */
    private List<String> bikeControl(String value, String last) throws Exception {
        // The value is pasted raw into the request text, so it must itself be valid JSON. The
        // callback name "answer" is what the loop strips off each evaluated script.
        List<String> answers = new ArrayList<>();
        ((ChaynsCallBridge) shadowOf(page).getJavascriptInterface("chaynsNative"))
                .call("{\"call\": \"BikeControl\", \"value\": " + value + ", \"callback\": \"answer\"}");
        // The script evaluated before the call is remembered, so an earlier answer is not counted
        // as new.
        String seen = shadowOf(page).getLastEvaluatedJavascript();
        // The outer loop sleeps 20 ms between passes, so work posted to the main looper after it
        // went idle is still picked up. Only this 30-second deadline ends the wait without the
        // marker.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String js = shadowOf(page).getLastEvaluatedJavascript();
                // Compared by reference: an answer counts as new when the shadow hands back a
                // different String object from the one last seen.
                if (js != seen) {
                    seen = js;
                    // Cuts "answer(" and the last two characters, so answer({"a":1}); becomes
                    // {"a":1}. This expects every script to end in ");".
                    answers.add(js.substring("answer(".length(), js.length() - 2));
                    // The marker is searched for in the whole script, so it may match any part of
                    // it, such as the progressType value.
                    if (js.contains(last)) {
                        return answers;
                    }
                }
            }
            Thread.sleep(20);
        }
        // The message lists every answer received, to show how far the call got.
        throw new AssertionError("timed out: " + answers);
    }

    @Test
    public void theBikeIsAuthorisedOnlineUnlockedAndReadAndItsProgressReachesThePage() throws Exception {
        // Asks for online authorisation (authType 1), unlocking, reads of lock state, main battery
        // and firmware, and a disconnect at the end.
        List<String> answers = bikeControl("{\"authType\": 1, \"bikeId\": \"" + BIKE_01 + "\", \"unlock\": true,"
                + " \"getUnlocked\": true, \"getMainBatteryInfo\": true, \"getFirmwareInfo\": true, \"disconnect\": true}", "COMMAND_EXECUTED");
        List<String> steps = new ArrayList<>();
        for (String answer : answers) {
            steps.add(JsonParser.parseString(answer).getAsJsonObject().get("progressType").getAsString());
        }
        // One answer per progress step, with CONNECTED sent twice.
        assertEquals(List.of("SEARCHING", "FOUND", "CONNECTING", "CONNECTED", "CONNECTED", "COMMAND_EXECUTED"), steps);
        // The final answer holds only bike 01, with the values from setup. It reports connected as
        // false because of the disconnect request.
        assertEquals("{\"bikes\":[{\"bikeName\":\"City Bike 01\",\"bikeId\":\"" + BIKE_01 + "\",\"bleAuthOk\":true,\"unlocked\":true,"
                + "\"batVal\":81,\"batState\":1,\"firmware\":{\"bike\":\"1.4.2\"}}],\"connected\":false,\"progressType\":\"COMMAND_EXECUTED\"}",
                answers.get(answers.size() - 1));
        // The unlock reached the bike's own data object, not only the answer.
        assertTrue(bike01.unlocked);
    }

    @Test
    public void withoutABikeIdTheBikesNearbyAreReported() throws Exception {
        // With no bikeId, multiSearchBikeType makes the call report the bikes in range. The
        // assertions below expect them in the order setup registered them.
        List<String> answers = bikeControl("{\"authType\": 1, \"multiSearchBikeType\": 1}", "COMMAND_EXECUTED");
        JsonObject result = JsonParser.parseString(answers.get(answers.size() - 1)).getAsJsonObject();
        assertEquals(2, result.getAsJsonArray("bikes").size());
        assertEquals(BIKE_01, result.getAsJsonArray("bikes").get(0).getAsJsonObject().get("bikeId").getAsString());
        assertEquals("City Bike 02", result.getAsJsonArray("bikes").get(1).getAsJsonObject().get("bikeName").getAsString());
    }

    @Test
    public void anotherPersonsBikeAndAKeyTheBikeRefusesReachThePageAsErrors() throws Exception {
        // Bike 02 is refused online with code 403, and this ERROR answer is the only one the page
        // gets.
        assertEquals(List.of("{\"bikes\":[],\"progressType\":\"ERROR\",\"exception\":{\"code\":403,\"message\":\"online auth refused\"}}"),
                bikeControl("{\"authType\": 1, \"bikeId\": \"" + BIKE_02 + "\", \"unlock\": true}", "ERROR"));

        // Re-registers bike 01 under a key that differs from bikes.json.
        DeviceControlApp.inRange(ModuleType.VanMoof, "City Bike 01", BIKE_01, "an old key", bike01);
        List<String> answers = bikeControl("{\"authType\": 1, \"bikeId\": \"" + BIKE_01 + "\", \"unlock\": true}", "ERROR");
        // Checked with endsWith only, because the fields before progressType are not fixed by this
        // test.
        assertTrue(answers.get(answers.size() - 1), answers.get(answers.size() - 1).endsWith(
                "\"progressType\":\"ERROR\",\"exception\":{\"code\":4,\"message\":\"the bike refused the key\"}}"));
        // The refused key leaves the bike locked.
        assertEquals(false, bike01.unlocked);
    }
}
