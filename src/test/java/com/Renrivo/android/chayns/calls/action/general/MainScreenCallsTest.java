/*
 * Tests calls from a page of the main screen: bottom tabs, code scanning, opening and closing
 * internal URLs, permission checks and requests, access states and colour-mode changes. Each test
 * sends a call through PageCalls.call and reads the page's last callback with PageCalls.answer. In
 * between, it drives the Android side through Robolectric shadows: activity results, permission
 * grants and a configuration change. Setup starts the activity from the app's own launch intent
 * against a BackendServer, runs started services and waits until the custom bottom navigation
 * exists, so the page is in place before any call.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static com.Renrivo.android.chayns.calls.action.general.PageCalls.answer;
import static com.Renrivo.android.chayns.calls.action.general.PageCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The calls a tapp page of the main screen makes, answered by the main screen's code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenCallsTest {

    private BackendServer server;
    /**
     * Kept so the colour-mode test can send a configuration change to the running activity.
     */
    private ActivityController<SlitteActivity> controller;
    private SlitteActivity activity;
    private ChaynsWebView page;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The package's own launch intent, so the activity starts as it would from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(SlitteActivity.class, launch).setup();
        activity = controller.get();
        AppRunner.runStartedServices();
        // Runs the main looper until the custom bottom view exists, since the tests use the bottom
        // views at once.
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        page = PageCalls.pageOf(activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pageSetsTheBottomTappsInItsIconStyle() {
        // The icon assertions below show that iconStyle 2 draws the light style, not the solid
        // one.
        call(page, "{\"call\":\"SetBottomTapps\",\"value\":{\"iconStyle\":2,\"tapps\":["
                + "{\"tappID\":31,\"text\":\"News\",\"icon\":\"fa-newspaper\"},{\"tappID\":32,\"text\":\"Map\",\"icon\":\"fa-map\"}]}}");

        assertEquals(View.VISIBLE, activity.getBottomNavigationView().getVisibility());
        // With tapps set, the standard bottom navigation is shown and the rlBottomNavigationView
        // layout hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rlBottomNavigationView).getVisibility());
        Menu menu = activity.getBottomNavigationView().getMenu();
        assertEquals(2, menu.size());
        assertEquals("News", menu.getItem(0).getTitle().toString());
        assertEquals("Map", menu.getItem(1).getTitle().toString());
        // The tab icon is compared pixel by pixel with the activity's own rendering of fa-map in
        // each style.
        Bitmap icon = ((BitmapDrawable) menu.getItem(1).getIcon()).getBitmap();
        assertTrue(icon.sameAs(activity.iconAsBitmap("fa-map", false, false, Iconify.FAIconStyle.LIGHT)));
        assertFalse(icon.sameAs(activity.iconAsBitmap("fa-map", false, false, Iconify.FAIconStyle.SOLID)));

        // a second call's tapps replace the first's
        call(page, "{\"call\":\"SetBottomTapps\",\"value\":{\"tapps\":[{\"tappID\":32,\"text\":\"Map\"},{\"tappID\":33,\"text\":\"Team\"}]}}");
        assertEquals(2, menu.size());
        assertEquals("Map", menu.getItem(0).getTitle().toString());
        assertEquals("Team", menu.getItem(1).getTitle().toString());
    }

    @Test
    public void pageScansACodeWithTheCameraAndACancelledScanAnswersNoCode() {
        // The scan starts the camera activity for a result, checked by its request code.
        call(page, "{\"call\":\"QRScan\",\"value\":{\"codeType\":0},\"callback\":\"onScan\"}");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.REQUEST_IMAGE_CAPTURE, scan.requestCode);
        // The code in the result's extras reaches the page as qrCode.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(CameraActivity.INTENT_QR_CODE_RESULT, "https://example.org/code/8"));
        assertEquals("onScan({\"qrCode\":\"https://example.org/code/8\"});", answer(page));

        call(page, "{\"call\":\"QRScan\",\"value\":{\"codeType\":0},\"callback\":\"onScan\"}");
        // A cancelled scan with no data answers an empty object.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("onScan({});", answer(page));
    }

    @Test
    public void pageOpensAUrlThenATappInTheirOwnScreenAndGetsTheDataTheyCloseWith() throws Exception {
        // The url value is loaded as given. The closing data is passed to the callback unchanged,
        // whether an object or a string.
        assertEquals("https://example.org/form", openAndClose("{\"url\":\"https://example.org/form\"}", "{\"chosen\":7}"));
        assertEquals("onClosed({\"chosen\":7});", answer(page));
        // A tappId instead of a url resolves to a page of the site configured by the backend.
        assertEquals("https://site.example/events", openAndClose("{\"tappId\":3}", "\"done\""));
        assertEquals("onClosed(\"done\");", answer(page));

        call(page, "{\"call\":\"OpenInternalURL\",\"value\":{}}");
        // With neither url nor tappId, the screen started finishes itself during create.
        assertTrue(Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).create().get().isFinishing());
    }

    /** The page opens a screen with the call's value, whose page closes it with data; gives the URL that screen loaded. */
    private String openAndClose(String value, String data) throws Exception {
        // The value is pasted raw into the call, so it must be valid JSON.
        call(page, "{\"call\":\"OpenInternalURL\",\"value\":" + value + ",\"callback\":\"onClosed\"}");
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT, opened.requestCode);
        // A real WebActivity is built from the started intent so that its own page can send
        // CloseInternalURL.
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, opened.intent).setup().get();
        ChaynsWebView screenPage = PageCalls.pageOf(screen);
        call(screenPage, "{\"call\":\"CloseInternalURL\",\"value\":{\"data\":" + data + "}}");
        // The screen's result code and intent are handed back to the main activity, as the system
        // would on return.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return shadowOf(screenPage).getLastLoadedUrl();
    }

    @Test
    public void pageAsksWhetherLocationIsGranted() {
        // Type 0 asks about location. Only the start of the answer is checked, since more fields
        // follow granted.
        call(page, "{\"call\":\"IsPermissionGranted\",\"value\":{\"type\":0},\"callback\":\"onGranted\"}");
        assertTrue(answer(page), answer(page).startsWith("onGranted({\"granted\":false,"));

        // Both location permissions are granted for the second check.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        call(page, "{\"call\":\"IsPermissionGranted\",\"value\":{\"type\":0},\"callback\":\"onGranted\"}");
        assertTrue(answer(page), answer(page).startsWith("onGranted({\"granted\":true,"));
    }

    @Test
    public void pageRequestsAPermissionTheUserRefusesThenOneAlreadyGranted() {
        call(page, "{\"call\":\"RequestPermission\",\"value\":{\"permission\":3},\"callback\":\"onPermission\"}");
        // Advances the main looper by 300 ms before the request is looked up; the BLE request
        // below waits the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Permission 3 asks for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Both requested permissions come back denied, and the page gets false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("onPermission(false);", answer(page));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera already granted, permission 9 answers true without any result being
        // delivered.
        call(page, "{\"call\":\"RequestPermission\",\"value\":{\"permission\":9},\"callback\":\"onPermission\"}");
        assertEquals("onPermission(true);", answer(page));

        // the BLE set-up asks for location, whatever the install granted
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Permission 10 still asks for coarse location although internet and Bluetooth are
        // granted.
        call(page, "{\"call\":\"RequestPermission\",\"value\":{\"permission\":10},\"callback\":\"onPermission\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pageAsksForTheAccessStates() {
        // refused once (the system would ask again) for coarse, never asked for fine location
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // With no fields given the answer has both keys: ble 0 with Bluetooth granted, and
        // location 2 for a permission refused once.
        call(page, "{\"call\":\"GetAccessState\",\"value\":{},\"callback\":\"onStates\"}");
        assertEquals("onStates({\"ble\":0,\"location\":2});", answer(page));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // fields limits the answer to the keys listed; granted location gives 1.
        call(page, "{\"call\":\"GetAccessState\",\"value\":{\"fields\":[\"location\"]},\"callback\":\"onStates\"}");
        assertEquals("onStates({\"location\":1});", answer(page));
    }

    @Test
    public void pageIsToldWhenTheColourModeChanges() {
        // Registers the callback; nothing is answered until the mode changes.
        call(page, "{\"call\":\"DesignSettingsChanged\",\"value\":{},\"callback\":\"onDesign\"}");

        RuntimeEnvironment.setQualifiers("+night");
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Sets only the night bits of uiMode and keeps the rest, so the change is a colour-mode
        // change alone.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
        controller.configurationChange(night);
        // Idling delivers the page's answer, colorMode 1 for night.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("onDesign({\"colorMode\":1});", answer(page));
    }
}
