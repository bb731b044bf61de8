/*
 * Drives the scanner that a page's TransparencyBarcodeScan call opens on a site view shown over
 * the tapps, and checks what the page receives through its onScan callback. Setup clears the
 * dialog's static instance by reflection, makes sure ML Kit's context exists, registers a
 * back-facing camera with Robolectric, launches the activity, opens the site view and takes its
 * web view as the page. Tests send calls with pageCalls and bring the preview surface up to start
 * the camera. They take the camera source by reflection, hand detected codes straight to it, and
 * read answers back from the last JavaScript evaluated on the page.
 */
package com.Renrivo.android.slitte.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.chayns.calls.action.general.PageCalls;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * A page of a site opened over the tapps scans codes with the camera preview behind it
 * (TransparencyBarcodeScan through the page bridge). Robolectric's camera stands for the camera;
 * the test gives the codes ML Kit's detector would report for a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TransparencyBarcodeScannerDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private SlitteActivity activity;
    private ChaynsWebView page;

    @Before
    public void openSite() throws Exception {
        // a fresh process: no scanner yet; ML Kit set up by its provider as at process start
        Field instance = TransparencyBarcodeScannerDialog.class.getDeclaredField("instance");
        // Setting the static field to null means the dialog under test is built during this test.
        instance.setAccessible(true);
        instance.set(null, null);
        // MlKitContext.getInstance throws IllegalStateException while no context exists; only then
        // does the catch run the init provider, and an existing context is left alone.
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.Renrivo.android.slitte.mlkitinitprovider");
        }
        // Camera id 0 is registered as back-facing with a sensor orientation of 90 degrees. stop
        // clears the list, so each test registers it again from empty.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        server = AppRunner.startServer();
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // a site of the stand-in server opened over the tapps, as a link or a scanned code opens it
        Bundle site = new Bundle();
        site.putString("INTENT_SITEID", "60021-08989");
        site.putString("INTENT_EXTRA_URL_EXTERN", "https://chayns.net/60021-08989");
        activity.createChaynsSiteView(site);
        // Setup waits until the site's location fragment exists and is visible, then idles one
        // more second before taking its web view.
        AppRunner.idleUntil(() -> activity.getNavigationManager().getChaynsLocationFragment() != null
                && activity.getNavigationManager().getChaynsLocationFragment().isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // page is the site view's web view, not a tapp's, so the scan calls and their answers go
        // through the site opened over the tapps.
        page = activity.getNavigationManager().getChaynsLocationFragment().getWebView();
    }

    @After
    public void stop() {
        server.stop();
        // ShadowCamera keeps its camera list in static state, so clearing it here stops the next
        // test from finding this camera already registered.
        ShadowCamera.clearCameraInfo();
    }

    private void pageCalls(String value) {
        // value is spliced in as raw JSON, so callers pass an object literal. The callback name
        // onScan is the prefix that lastAnswer looks for.
        String json = "{\"call\": \"TransparencyBarcodeScan\", \"value\": " + value + ", \"callback\": \"onScan\"}";
        PageCalls.call(page, json);
    }

    /** The value of the page's last onScan call, or null when there was none. */
    private JsonObject lastAnswer() {
        String script = shadowOf(page).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith("onScan(")) {
            return null;
        }
        // Cuts off the "onScan(" prefix and the last two characters, the closing parenthesis and
        // the semicolon; for example onScan({"value":"C"}); becomes {"value":"C"}.
        return JsonParser.parseString(script.substring("onScan(".length(), script.length() - 2)).getAsJsonObject();
    }

    private View previewContainer() {
        return activity.getNavigationManager().getChaynsLocationFragment().getVChaynsSite().findViewById(R.id.transparency_flCameraPreview);
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static Barcode code(String value) {
        Barcode barcode = mock(Barcode.class);
        when(barcode.getRawValue()).thenReturn(value);
        return barcode;
    }

    /** The surface of the camera preview comes up, as it would on screen. */
    private CameraSource surfaceCreated() throws Exception {
        // The preview is the container's first child and its SurfaceView is the preview's first
        // child. The shadow's fake holder keeps the callbacks the preview registered, and calling
        // surfaceCreated on each of them stands in for the surface appearing on screen.
        CameraSourcePreview preview = (CameraSourcePreview) ((ViewGroup) previewContainer()).getChildAt(0);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Read by reflection from the dialog's current instance so the test can hand it detections
        // directly.
        return (CameraSource) field(TransparencyBarcodeScannerDialog.getInstance(), "mCameraSource");
    }

    @Test
    public void codesReachThePageWithTheLocationOncePerCooldownUntilStopped() throws Exception {
        // The camera permission and an enabled GPS provider with a fine-location grant are both
        // needed, because the call below asks for the location.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // geoLocation true asks for the location in each answer. The simulated fix is delivered
        // and idled before any code, so the first answer already carries latitude 52.1.
        pageCalls("{\"codeType\": 0, \"geoLocation\": true, \"cameraType\": 0}");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.1);
        here.setLongitude(7.2);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, previewContainer().getVisibility());
        CameraSource source = surfaceCreated();
        Camera camera = (Camera) field(source, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // the first frame makes the page transparent, so the preview shows behind it
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is width*height*3/2 bytes, the size of an NV21 frame; for example, a 640x480
        // preview needs 460800 bytes. Its content does not matter, only that a frame arrives.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.TRANSPARENT, shadowOf(page).getBackgroundColor());

        // Two codes in one detection: only the first, A-1, reaches the page, with resultStatus 0.
        source.onBarcodesDetected(List.of(code("A-1"), code("A-2")));
        JsonObject answer = lastAnswer();
        assertEquals("A-1", answer.get("value").getAsString());
        assertEquals(0, answer.get("resultStatus").getAsInt());
        assertEquals(52.1, answer.getAsJsonObject("geoLocation").get("latitude").getAsDouble(), 0);

        // within the second after a code, codes are dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        source.onBarcodesDetected(List.of(code("B")));
        assertEquals("A-1", lastAnswer().get("value").getAsString());
        // 200 ms more puts the clock 1100 ms after A-1, past the window, so C is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        source.onBarcodesDetected(List.of(code("C")));
        assertEquals("C", lastAnswer().get("value").getAsString());

        // Dismissing releases the camera, hides the preview container and clears the dialog's
        // camera-started flag.
        pageCalls("{\"dismiss\": true}");
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.GONE, previewContainer().getVisibility());
        assertFalse(TransparencyBarcodeScannerDialog.getInstance().isCameraStarted());
    }

    @Test
    public void withoutTheCameraPermissionThePageIsToldSo() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);

        pageCalls("{\"codeType\": 0, \"cameraType\": 0}");
        // The scan call makes the activity ask for the camera permission, and the page gets no
        // answer while the request is open.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(lastAnswer());
        // The denial is fed back with the request code the activity used, so the result reaches
        // the scanner's request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // A denied permission answers resultStatus 1 with no value, and the preview is never
        // shown.
        JsonObject answer = lastAnswer();
        assertEquals(1, answer.get("resultStatus").getAsInt());
        assertFalse(answer.has("value"));
        assertEquals(View.GONE, previewContainer().getVisibility());
    }
}
