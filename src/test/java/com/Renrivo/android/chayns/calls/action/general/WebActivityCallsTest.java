/*
 * Checks calls made by a page shown in a WebActivity, and how the results of the screens those
 * calls start flow back into the page. Setup starts the server and the app, runs the started
 * services, waits until TabManager holds a tapp at index 2 and opens a WebActivity for it;
 * PageCalls then finds its web view. Each test sends a call, catches the activity start it caused,
 * feeds a result back through receiveResult and compares the script the app last ran in the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static com.Renrivo.android.chayns.calls.action.general.PageCalls.answer;
import static com.Renrivo.android.chayns.calls.action.general.PageCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The calls of a page shown in its own screen (WebActivity), with the results other screens give. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityCallsTest {

    private BackendServer server;
    private WebActivity activity;
    private ChaynsWebView page;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        AppRunner.launch();
        AppRunner.runStartedServices();
        // The tapp has to exist before it can be put into the intent; idleUntil runs the main
        // looper until getTapp(2) is non-null, failing after thirty seconds.
        AppRunner.idleUntil(() -> TabManager.getINSTANCE().getTapp(2) != null);
        activity = open(new Intent().putExtra(WebActivity.INTENT_EXTRA_TAPP, TabManager.getINSTANCE().getTapp(2)));
        page = PageCalls.pageOf(activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The intent's component is forced to WebActivity, and setup drives the activity through its
     * lifecycle up to resumed, so its fragment and web view exist when pageOf looks for them.
     */
    private static WebActivity open(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), WebActivity.class)).setup().get();
    }

    @Test
    public void pageScansACodeWithTheCamera() {
        // QRScan must start CameraActivity for a result with REQUEST_IMAGE_CAPTURE as request
        // code; the callback name onScan is kept until that result returns.
        call(page, "{\"call\":\"QRScan\",\"value\":{\"codeType\":0,\"geoLocation\":true},\"callback\":\"onScan\"}");

        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(CameraActivity.REQUEST_IMAGE_CAPTURE, scan.requestCode);
        // The faked result carries a code and a GeoLocation of 52.1, 7.0 with speed 0f; the app
        // turns both into one JSON argument for onScan.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra(CameraActivity.INTENT_QR_CODE_RESULT, "https://example.org/code/7")
                .putExtra(QRScannerActivity.INTENT_QR_GEO_RESULT, new RequestGeoLocationCall.GeoLocation(52.1, 7.0, 0f)));

        // The float speed 0f appears as 0.0, and the location's fields are named latitude,
        // longitude and speed in the answer.
        assertEquals("onScan({\"qrCode\":\"https://example.org/code/7\",\"geoLocation\":{\"latitude\":52.1,\"longitude\":7.0,\"speed\":0.0}});", answer(page));
    }

    @Test
    public void pageClosesTheInternalUrlViewItIsShownIn() throws Exception {
        // The opener's page waits for the view it opened (its open call keeps this callback).
        page.getChaynsCalls().addCallback(ChaynsWebViewCallback.CLOSE_INTERNAL_URL, "onClosed");
        // A second WebActivity is opened for an external URL with INTERNAL_URL_CLOSE_RESULT as
        // request code, which is what routes its result to the CLOSE_INTERNAL_URL callback
        // registered above.
        activity.startActivityForResult(new Intent(activity, WebActivity.class).putExtra("INTENT_EXTRA_URL_EXTERN", "https://example.org/form"),
                ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        WebActivity view = open(opened.intent);

        // CloseInternalURL from the opened view's own page must finish that view and put the
        // value's data object into its result.
        call(PageCalls.pageOf(view), "{\"call\":\"CloseInternalURL\",\"value\":{\"data\":{\"chosen\":7}}}");

        assertTrue(view.isFinishing());
        // The finished view's result code and intent are handed to the opener by hand, as the
        // system would on return; the opener's page then receives the data object as the argument
        // of onClosed.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        assertEquals("onClosed({\"chosen\":7});", answer(page));
    }
}
