/*
 * Exercises the WebChromeClient of a site page opened from the main screen, and the touch handling
 * of the scanner panel's map cover. Setup starts the server and the app, runs the started
 * services, waits for the bottom navigation, moves the main clock two seconds on, opens a site
 * through SiteViewTest and takes the chrome client from the web view's shadow. Tests call the
 * client's callbacks directly with small recording implementations of the callback types, then
 * check the answers, the activity started for a result, or the thread the answer ran on.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The browser features of an opened site's page, and the scanner panel's map cover. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsWebChromeClientTest {

    private BackendServer server;
    private SlitteActivity activity;
    private ChaynsWebView webView;
    private WebChromeClient client;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        // idleFor advances the main looper's clock by two seconds, running whatever was posted
        // with a delay up to then, before the site is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        webView = SiteViewTest.open(activity, SiteViewTest.site("60021-08989", 0)).getWebView();
        client = shadowOf(webView).getWebChromeClient();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Records the page's prompt answers. */
    private static class Prompt implements GeolocationPermissions.Callback {
        /**
         * Each invoke adds one array of origin, allow and retain, in call order.
         */
        final List<Object[]> answers = new ArrayList<>();

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            answers.add(new Object[]{origin, allow, retain});
        }
    }

    /**
     * With the permission already granted the prompt is answered at once, for the same origin,
     * with allow and retain both true.
     */
    @Test
    public void theGeolocationPromptIsAnsweredAllowedAndRememberedWithTheLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Prompt prompt = new Prompt();
        client.onGeolocationPermissionsShowPrompt("https://chayns.net", prompt);
        assertArrayEquals(new Object[]{"https://chayns.net", true, true}, prompt.answers.get(0));
    }

    @Test
    public void withoutThePermissionThePromptAsksForItAndARefusalIsNotRemembered() {
        Prompt prompt = new Prompt();
        client.onGeolocationPermissionsShowPrompt("https://chayns.net", prompt);
        assertTrue(prompt.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Without the permission nothing is answered at first; 400 ms of main-looper time later
        // the activity has asked for ACCESS_FINE_LOCATION, and an answer has arrived with retain
        // false.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // no grant came back: the page is answered, and asks again next time
        assertEquals(false, prompt.answers.get(0)[2]);
    }

    /** The picker's parameters as the page gives them. */
    private static class Params extends WebChromeClient.FileChooserParams {
        /**
         * Only createIntent shapes the started picker; the other values describe a single open of
         * an image, as the page would pass them.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        }
    }

    /**
     * onShowFileChooser returns true, telling the web view the app will answer through the
     * callback. A picked file with RESULT_OK arrives as a one-element array, while a cancel with a
     * null intent arrives as null, so the page learns that nothing was chosen.
     */
    @Test
    public void theFileChooserOpensThePickerAndTheChosenFileOrNoneReachesThePage() {
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(client.onShowFileChooser(webView, chosen::add, new Params()));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // FILE_CHOOSER_REQUEST is the request code the activity starts the picker with.
        assertEquals(SlitteActivity.FILE_CHOOSER_REQUEST, picker.requestCode);

        Uri file = Uri.parse("content://media/images/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen.get(0));

        client.onShowFileChooser(webView, chosen::add, new Params());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
    }

    /** Records on which thread the page's request was granted. */
    private static class Request extends PermissionRequest {
        /**
         * Both stay null until grant runs; deny records nothing.
         */
        Thread grantedOn;
        String[] granted;

        @Override public Uri getOrigin() { return Uri.parse("https://chayns.net"); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { grantedOn = Thread.currentThread(); granted = resources; }
        @Override public void deny() { }
    }

    /**
     * onPermissionRequest is called on a separate thread; right after join nothing is granted yet,
     * so the grant was posted, and idling the main looper runs it on the main thread with every
     * requested resource.
     */
    @Test
    public void theCameraAndMicrophoneRequestIsAnsweredOnTheUiThread() throws Exception {
        Request request = new Request();
        Thread webThread = new Thread(() -> client.onPermissionRequest(request));
        webThread.start();
        webThread.join();
        assertNull(request.granted);
        AppRunner.idleUntil(() -> request.granted != null);
        assertSame(Looper.getMainLooper().getThread(), request.grantedOn);
        assertArrayEquals(request.getResources(), request.granted);
    }

    /**
     * An event at down and event time 0 with the given action and point and no meta state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * The panel is expanded first, because a collapsed panel leaves the cover's touches alone. The
     * tests pin the drag bound between the moves used: 12 px on one axis counts as a drag, while 9
     * and 3 px counts as a tap.
     */
    @Test
    public void aTapOnTheMapCoverThatThePanelTakesOverHidesTheKeyboardAndClosesThePanel() {
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        View cover = activity.findViewById(R.id.vMapCover);
        SlidingUpPanelLayout panel = activity.getSlidingQRScannerLayout();
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        // moved 12 px: a drag, the keyboard stays
        keyboard.showSoftInput(cover, 0);
        // A drag is consumed: down and cancel both return true and the keyboard stays visible.
        assertTrue(cover.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
        assertTrue(cover.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 62, 50)));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // moved 9 and 3 px: a tap
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        // A tap is not consumed and hides the keyboard at once, whether it ends in a cancel or a
        // lift.
        assertFalse(cover.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 59, 53)));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // The panel collapses only after 150 ms of main-looper time, not within the touch itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());

        // a tap that ends with the finger lifted
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        keyboard.showSoftInput(cover, 0);
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        assertFalse(cover.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 52, 51)));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());

        // a closed panel leaves the touches alone
        assertFalse(cover.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
    }
}
