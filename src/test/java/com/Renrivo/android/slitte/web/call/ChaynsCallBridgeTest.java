/*
 * Checks the rules of the bridge between the page of the main screen's first tapp and the app. A
 * call with an unknown name, an IsPermissionGranted call for location, and text that is not JSON
 * all get no answer. A call without a callback runs but registers nothing. For QRScan, only the
 * latest callback is kept, and it is cleared once answered. Each check compares the page's last
 * evaluated JavaScript before and after the calls, since any answer is evaluated on the page.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.Renrivo.android.chayns.calls.action.general.PageCalls;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the page bridge, on the page of the main screen's first tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsCallBridgeTest {

    private BackendServer server;
    private ChaynsWebView page;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        SlitteActivity activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        // Setup waits for the bottom bar so the first tapp's page exists before pageOf picks it.
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        page = PageCalls.pageOf(activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void call(String json) {
        PageCalls.call(page, json);
    }

    @Test
    public void unknownOrUnreadableCallsAreNotAnswered() {
        String before = shadowOf(page).getLastEvaluatedJavascript();
        call("{\"call\":\"NoSuchCall\",\"value\":{},\"callback\":\"onAnswer\"}");
        call("{\"call\":\"IsPermissionGranted\",\"value\":{\"type\":\"location\"},\"callback\":\"onAnswer\"}");
        call("not json");
        // An unchanged last script means none of the three calls evaluated anything on the page.
        assertEquals(before, shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void callWithoutCallbackRunsButIsNotAnsweredNorKept() {
        call("{\"call\":\"DesignSettingsChanged\"}");
        // With no callback name, DesignSettingsChanged leaves no callback under
        // DESIGN_SETTING_CHANGE.
        assertFalse(page.getChaynsCalls().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE));

        String before = shadowOf(page).getLastEvaluatedJavascript();
        call("{\"call\":\"GetAccessState\",\"value\":{\"fields\":[\"ble\"]}}");
        // GetAccessState runs without a callback, and nothing is evaluated on the page.
        assertEquals(before, shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void aKeptCallbackAnswersAResultOnceAndALaterCallReplacesIt() {
        call("{\"call\":\"QRScan\",\"value\":{},\"callback\":\"first\"}");
        call("{\"call\":\"QRScan\",\"value\":{},\"callback\":\"second\"}");
        page.fireQRCodeResult(null, null);
        // fireQRCodeResult answers only the kept callback, which is "second" because the later
        // call replaced "first". A null result is answered as an empty object.
        assertEquals("second({});", shadowOf(page).getLastEvaluatedJavascript());
        // The callback is removed once answered, so a later result has no callback to answer.
        assertNull(page.getChaynsCalls().getCallback(ChaynsWebViewCallback.QR_CODE_SCAN));
    }
}
